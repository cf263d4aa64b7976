/*
 * Overrides table-source aliasing so an alias is written double-quoted after AS; alias t becomes
 * AS "t".
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

public class CSQLTableSourceHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTableSourceHelper
{
    protected void addAlias(StringBuffer bufExpression, String strAlias, boolean isTablePrefix)
    {
        bufExpression.append(" AS \"" + strAlias + "\"");
    }
}
