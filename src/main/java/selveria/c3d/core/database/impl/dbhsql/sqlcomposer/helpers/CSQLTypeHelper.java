package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTypeHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLType;

/**
 * The class <code>CSQLTypeHelper</code> is a implementation of <code>ISQLTypeHelper</code>
 * interface that converts any <code>CSQLType</code> object to corresponding segment of SQL statement.
 * 
 */
public class CSQLTypeHelper extends CAppObject implements ISQLTypeHelper {

	/**
	 * This method is called to get a segment of table column definition statement converted 
	 * from a CSQLType object.
	 * 
	 * @param buffer the StringBuffer object
	 * @param type the CSQLType object
	 */
	public void compose(StringBuffer buffer, CSQLType type) throws Exception {
		// An unmatched type code appends no type name, but it can still receive a size suffix
		// below.
		int primeType = type.getType();
		// floating point types get no length/scale suffix
		boolean buffered = false;
		switch (primeType) {
		case java.sql.Types.CHAR:
			buffer.append("char");
			break;
		case java.sql.Types.VARCHAR:
			buffer.append("varchar");
			break;
		case java.sql.Types.FLOAT:
			buffer.append("float");
			buffered = true;
			break;
		case java.sql.Types.DECIMAL:
			buffer.append("decimal");
			break;
		case java.sql.Types.DOUBLE:
			buffer.append("double");
			buffered = true;
			break;
		case java.sql.Types.TINYINT:
			buffer.append("tinyint");
			break;
		case java.sql.Types.SMALLINT:
			buffer.append("smallint");
			break;
		case java.sql.Types.INTEGER:
			buffer.append("integer");
			break;
		case java.sql.Types.BIGINT:
			buffer.append("bigint");
			break;
		// REAL is written as float, the same as FLOAT, and it also skips the size suffix.
		case java.sql.Types.REAL:
			buffer.append("float");
			buffered = true;
			break;
		case java.sql.Types.NUMERIC:
			buffer.append("NUMERIC");
			break;
		case java.sql.Types.TIMESTAMP:
			buffer.append("timestamp");
			break;
		case java.sql.Types.DATE:
			buffer.append("DATE");
			break;
		case java.sql.Types.TIME:
			buffer.append("time");
			break;
		// Large objects map to LONGVARCHAR and LONGVARBINARY.
		case java.sql.Types.CLOB:
			buffer.append("LONGVARCHAR");
			break;
		case java.sql.Types.BLOB:
			buffer.append("LONGVARBINARY");
			break;
		// BIT and BOOLEAN produce identical text, including a NULL default.
		case java.sql.Types.BIT:
			buffer.append("boolean default NULL");
			break;
		case java.sql.Types.BOOLEAN:
			buffer.append("boolean default NULL");
			break;
		}
		if (!buffered) {
			int length = type.getLength();
			int precision = type.getPrecision();
			int scale = type.getScale();
			// A value of -1 means unset. When precision is set, it is written, so precision 12,
			// scale 2 gives "(12,2)".
			if (precision != -1) {
				buffer.append('(');
				buffer.append(String.valueOf(precision));
				if(scale != -1){
					buffer.append("," + String.valueOf(scale));
				}
				buffer.append(')');
			}
			// A length with no precision gives the same suffix, so VARCHAR with length 255 and no
			// scale becomes "varchar(255)".
			if (precision == -1 && length != -1) {
				buffer.append('(');
				buffer.append(String.valueOf(length));
				if(scale != -1){
					buffer.append("," + String.valueOf(scale));
				}
				buffer.append(')');
			}
		}
	}
}
