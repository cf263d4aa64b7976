/*
 * Writes a column type declaration such as "decimal(10,2)" from a CSQLType. It maps the
 * java.sql.Types code to a lowercase name and then appends size parameters; a type with no mapping
 * appends nothing, not even parameters.
 */
package selveria.c3d.core.database.sqlcomposer.helpers;

import java.sql.Types;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLType;

public class CSQLTypeHelper extends CAppObject implements ISQLTypeHelper {
    @Override
    public void compose(StringBuffer nullStr, CSQLType type) throws Exception {
        String typeStr = getTypeString(type.getType());
        if (typeStr == null)
            return;

        nullStr.append(typeStr);

        int length = type.getLength();
        int precision = type.getPrecision();
        int scale = type.getScale();
        // -1 marks an unused type parameter
        if (precision != -1) {
            nullStr.append('(').append(String.valueOf(precision));
            if (scale != -1)
                nullStr.append("," + String.valueOf(scale));
            nullStr.append(')');
        }
        // Length is used only when precision is unset. Precision 10 with scale 2 gives "(10,2)";
        // precision -1 with length 50 gives "(50)", as in "varchar(50)". A scale set with neither
        // precision nor length is dropped.
        if (precision == -1 && length != -1) {
            nullStr.append('(').append(String.valueOf(length));
            if (scale != -1)
                nullStr.append("," + String.valueOf(scale));
            nullStr.append(')');
        }
    }

    /**
     * FLOAT and DOUBLE both map to "float". Any other code, for example DATE or TIMESTAMP, returns
     * null, and compose then writes nothing.
     */
    protected String getTypeString(int type) {
        switch (type) {
        case Types.BIT:
            return "bit";
        case Types.TINYINT:
            return "tinyint";
        case Types.SMALLINT:
            return "smallint";
        case Types.NUMERIC:
            return "numeric";
        case Types.DECIMAL:
            return "decimal";
        case Types.INTEGER:
            return "integer";
        case Types.REAL:
            return "real";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "float";
        case Types.CHAR:
            return "char";
        case Types.VARCHAR:
            return "varchar";
        case Types.BIGINT:
            return "bigint";
        case Types.BINARY:
            return "binary";
        case Types.BOOLEAN:
            return "boolean";
        default:
            return null;
        }
    }
}
