/*
 * Names the snippet properties holding an SQL snippet's update type, field lists, table and class.
 */
package selveria.c3d.core.snippet.sql.base;

public interface ISQLSnippetPropertyTypes
{
    public static final String SQL_UPDATE_TYPE = "SQL_UPDATE_TYPE";
    public static final String SQL_UPDATE_SET_FIELD_NAMES = "SQL_UPDATE_SET_FIELD_NAMES";
    public static final String SQL_UPDATE_WHERE_FIELD_NAMES = "SQL_UPDATE_WHERE_FIELD_NAMES";
    /**
     * This key holds a space, not an underscore like the others.
     */
    public static final String TABLE_NAME = "TABLE NAME";
    public static final String CLASS_NAME = "CLASS_NAME";
}
