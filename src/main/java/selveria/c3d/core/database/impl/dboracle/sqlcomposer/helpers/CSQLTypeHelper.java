/*
 * Writes an Oracle column type name for a JDBC type code, then a size suffix built from precision,
 * scale or length, each of which counts as absent when it is -1.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLType;

import java.sql.Types;

public class CSQLTypeHelper extends CAppObject implements
		ISQLTypeHelper {
	public CSQLTypeHelper() {
	}

	public void compose(StringBuffer sql, CSQLType type) throws Exception {
		switch (type.getType()) {
		case Types.CHAR:
			sql.append("char");
			break;
		// DECIMAL, INTEGER, SMALLINT, BIGINT and TINYINT all collapse to Oracle's generic number type.
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
			sql.append("number");
			break;
		case Types.VARCHAR:
			sql.append("varchar");
			break;
		case Types.FLOAT:
			sql.append("float");
			break;
		case Types.BIT:
			sql.append("bit");
			break;
		case Types.BIGINT:
			sql.append("number");
			break;
		case Types.BLOB:
			sql.append("BLOB");
			break;
		case Types.CLOB:
			sql.append("CLOB");
		break;
		case Types.TINYINT:
			sql.append("number");
		break;
		// Unlisted codes emit no type name, yet the size suffix below is still appended.
		default:
			// User specified a type that can not be recognised
			;
		}
		int length = type.getLength();
		int precision = type.getPrecision();
		int scale = type.getScale();
		// Precision wins over length, so DECIMAL with precision 10 and scale 2 gives number(10,2).
		if (precision != -1) {
			sql.append('(');
			sql.append(String.valueOf(precision));
			if (scale != -1)
				sql.append("," + String.valueOf(scale));
			sql.append(')');
		}

		// Length is used only when precision is absent, so VARCHAR with length 20 gives
		// varchar(20); with both absent no parentheses appear.
		if (precision == -1 && length != -1) {
			sql.append('(');
			sql.append(String.valueOf(length));
			if (scale != -1)
				sql.append("," + String.valueOf(scale));
			sql.append(')');
		}
	}
}
