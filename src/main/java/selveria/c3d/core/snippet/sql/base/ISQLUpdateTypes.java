/*
 * Names the three kinds of change an SQL snippet can make.
 */
package selveria.c3d.core.snippet.sql.base;

public interface ISQLUpdateTypes
{
    public static final String INSERT = "INSERT";
    public static final String UPDATE = "UPDATE";
    public static final String DELETE = "DELETE";
}
