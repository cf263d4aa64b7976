/*
 * Renders a CSQLType as PostgreSQL type text. getTypeString maps a few JDBC type codes to
 * PostgreSQL names and hands the rest to the inherited mapping; compose then appends a size
 * suffix. Precision takes priority over length, and a type written as TEXT never gets a suffix.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import java.sql.Types;

import com.selveria.c3d.core.sql.CSQLType;

public class CSQLTypeHelper extends selveria.c3d.core.database.sqlcomposer.helpers.CSQLTypeHelper
{

    public void compose(StringBuffer bufExpression, CSQLType sqlType) throws Exception
    {
        String str = getTypeString(sqlType);
        // When no type name is known nothing is written, not even a size.
        if (str == null)
        {
            return;
        }
        bufExpression.append(str);

        int length = sqlType.getLength();
        int precision = sqlType.getPrecision();
        int scale = sqlType.getScale();
        // Precision 10 with scale 2 gives "(10,2)"; precision 10 with scale -1 gives "(10)".
        if ((precision != -1) && !str.equals("TEXT"))
        {
            bufExpression.append('(');
            bufExpression.append(String.valueOf(precision));

            if (scale != -1)
            {
                bufExpression.append("," + String.valueOf(scale));
            }
            bufExpression.append(')');

        }
        // Length is used only when precision is -1, and a set scale is appended here too. Length
        // 20 with scale 3 gives "(20,3)"; length 50 alone gives "(50)".
        if ((precision == -1) && (length != -1) && (!str.equals("TEXT")))
        {
            bufExpression.append('(');
            bufExpression.append(String.valueOf(length));

            if (scale != -1)
            {
                bufExpression.append("," + String.valueOf(scale));
            }
            bufExpression.append(')');

        }
    }

    protected String getTypeString(CSQLType sqlType)
    {
        int type = sqlType.getType();
        switch (type)
        {
            case Types.BIT:
                return "boolean";
            case Types.BLOB:
                return "bytea";
            case Types.CLOB:
                return "TEXT";
            // DATE, TIME and TIMESTAMP all map to timestamp, so a time-only type is written as a
            // full timestamp.
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.VARCHAR:
                // A VARCHAR longer than 2000000000 becomes TEXT, which also suppresses the size
                // suffix in compose. A shorter VARCHAR falls through to the inherited mapping.
                if (sqlType.getLength() > 2000000000){
                    return "TEXT";
                }
                break;
        }
        return super.getTypeString(type);
    }
}
