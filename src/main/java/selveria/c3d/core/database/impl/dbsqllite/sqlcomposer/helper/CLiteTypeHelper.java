/*
 * Maps the JDBC type code inside a CSQLType to an SQLite column affinity name in two steps.
 * getTypeString turns the java.sql.Types constant into a lowercase name. composeAffinity tests
 * that name against its rules in order and returns the first match, falling back to BLOB. For
 * example, Types.BIGINT gives "bigint", which contains "int", so the result is INTEGER.
 */
package selveria.c3d.core.database.impl.dbsqllite.sqlcomposer.helper;

import java.sql.Types;

import com.selveria.c3d.core.sql.CSQLType;

public class CLiteTypeHelper {
    public String composeAffinity(CSQLType type) {
        int typeID = type.getType();
        String typeStr = getTypeString(typeID);

        // Rules are tried top to bottom. "bit" and every name holding "int" become INTEGER, and
        // "char"/"varchar" become TEXT, as does "timestamp".
        if (typeStr.contains("INT") || typeStr.contains("int") || typeStr.equalsIgnoreCase("bit")) {
            return "INTEGER";
        }
        if (typeStr.contains("CHAR") || typeStr.contains("char") || typeStr.equalsIgnoreCase("TEXT")
                || typeStr.equalsIgnoreCase("CLOB") || typeStr.equalsIgnoreCase("TIMESTAMP")) {
            return "TEXT";
        }
        // Types.DOUBLE is named "float" by getTypeString, so both it and Types.FLOAT land here as
        // REAL.
        if (typeStr.equalsIgnoreCase("REAL") || typeStr.equalsIgnoreCase("DOUBLE")
                || typeStr.equalsIgnoreCase("DOUBLE PRECISION") || typeStr.equalsIgnoreCase("FLOAT")) {
            return "REAL";
        }
        if (typeStr.equalsIgnoreCase("NUMERIC") || typeStr.contains("DECIMAL") || typeStr.contains("decimal")
                || typeStr.equalsIgnoreCase("BOOLEAN")) {
            return "NUMERIC";
        }
        // Both "time" and "date" give DATE.
        if (typeStr.equalsIgnoreCase("TIME")) {
            return "DATE";
        }
        if (typeStr.equalsIgnoreCase("DATE")) {
            return "DATE";
        }

        // Names no rule matches, such as "binary" or "blob", fall through to BLOB.
        return "BLOB";
    }

    /**
     * Returns a lowercase name for each listed java.sql.Types constant and null for any other
     * code.
     */
    protected String getTypeString(final int typeID) {
        switch (typeID) {
            case Types.BIT:
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "bigint";
            case Types.FLOAT:
                return "float";
            case Types.REAL:
                return "real";
            case Types.DOUBLE:
                return "float";
            case Types.NUMERIC:
                return "numeric";
            case Types.DECIMAL:
                return "decimal";
            case Types.CHAR:
                return "char";
            case Types.VARCHAR:
                return "varchar";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
                return "binary";
            case Types.BLOB:
                return "blob";
            case Types.CLOB:
                return "clob";
            default:
                return null;
        }
    }
}
