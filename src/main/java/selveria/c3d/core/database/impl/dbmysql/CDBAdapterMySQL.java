/*
 * Supplies MySQL-specific connection and quoting rules to the database layer. preInit reads a
 * driver class and a URL pattern from the current reader object and fails if either is missing.
 * getConnection then loads that driver, builds the URL from the pattern with server address, port
 * and database name, and opens a JDBC connection. quoteString and quoteFieldName format literals
 * and identifiers, while getJavaClass and getSQLType translate between java.sql.Types codes and
 * Java classes.
 */
package selveria.c3d.core.database.impl.dbmysql;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class CDBAdapterMySQL extends CAppObject implements IDBAdapter {

	/**
	 * These are the literal and identifier delimiters; quoteString uses the literal delimiter's
	 * length to step past each match.
	 */
	private static String STRING_DELIMITER = "'";
	private static String FIELD_DELIMITER = "`";
	
	private static String NAME = "MySQL Server";

	private String driver;
	private String url;

	public void setRootDbDir(String absoluteRootDbDir) {
	}

	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);
		final CReaderObject ro = getCurrentReaderObject();
		// With no reader object, the configuration has no section for this adapter, so
		// initialization stops.
		if (ro == null) {
			final CInitializationException exception = new CInitializationException();
			exception.setMessage(CI18n.getString(
					"Missing dbadaptermysql section in the initialization file"));
			throw exception;
		}
		driver = ro.getAttribute("driver");
		url = ro.getAttribute("url");
		if (driver == null || url == null) {
			final CInitializationException exception = new CInitializationException();
			exception.setMessage(CI18n.getString("Missing url or driver"));
			throw exception;
		}
	}

	public String getName() {
		return NAME;
	}

	public String getDriver() {
		return driver;
	}

	private String getURL(String serverAddress, String port, String databaseName) {
		return CStringUtilities.getString(url, new Object[]{serverAddress, port, databaseName});
	}

	public Connection getConnection(String serverAddress, String port, String loginUsername,
			String loginPassword, String databaseName)
			throws Exception {
		// Loading the driver class by reflection lets it register with DriverManager before the
		// connection is requested.
		Class.forName(getDriver()).newInstance();
		final Connection connection = DriverManager.getConnection(getURL(serverAddress, port, databaseName),
				loginUsername, loginPassword);
		// A non-null database name is also set as the connection's catalog; with null, the
		// connection keeps whatever catalog the URL selects.
		if (databaseName != null) {
			connection.setCatalog(databaseName);
		}
		return connection;
	}

	public Connection getConnection(String serverAddress, String port, 
			String loginUsername,
			String loginPassword, String databaseName, long timeOut)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wraps the string in single quotes and doubles each embedded quote and backslash, so it's becomes 'it''s'
	 * and an empty string becomes ''. A null string throws NullPointerException.
	 */
	public String quoteString(String string) {
		final StringBuffer sb = new StringBuffer();
		final int strDelimSize = STRING_DELIMITER.length();
		// Backslashes are doubled before quotes are handled, because MySQL treats backslash as an
		// escape inside string literals: a\b becomes 'a\\b'.
		string = string.replace("\\", "\\\\");
		int i = 0;
		sb.append(STRING_DELIMITER);

		int auxCursor;
		// Each quote found copies the text before it plus two quotes, then resumes after it. For
		// it's, the quote is found at 2, so "it" and '' are appended, i becomes 3, and the tail
		// "s" follows.
		while ((auxCursor = string.indexOf(STRING_DELIMITER,i)) != -1) {
			sb.append(string.substring(i, auxCursor));
			sb.append(STRING_DELIMITER+STRING_DELIMITER);
			i = auxCursor + strDelimSize;
		}
		sb.append(string.substring(i));
		sb.append(STRING_DELIMITER);
		return sb.toString();
	}

	public String quoteFieldName(String fieldName) {
		return FIELD_DELIMITER + fieldName + FIELD_DELIMITER;
	}

	/**
	 * Codes not listed return null. NUMERIC and DECIMAL map to Long, which getSQLType turns into
	 * BIGINT.
	 */
	public Class getJavaClass(int sqlType) {
		switch (sqlType) {
		case Types.VARCHAR:
			return String.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		case Types.TIME:
			return Time.class;
		case Types.DATE:
			return Date.class;
		case Types.FLOAT:
	         return Float.class;
		case Types.BIGINT:
	         return Long.class;
		case Types.NUMERIC:
		case Types.DECIMAL:
	         return Long.class;
		case Types.TINYINT:
	         return Boolean.class;
		case Types.DOUBLE:
	         return Double.class;
	     case Types.INTEGER:
	    	 return Integer.class;
	     case Types.SMALLINT:
	    	 return Short.class;
		case Types.CHAR:
			 return Character.class;
		case Types.BLOB:
			return Object.class;
		}
		return null;
	}

	/**
	 * Matches exact classes only. An unlisted class, including java.util.Date, returns 0, and a
	 * null argument throws NullPointerException at the first equals call.
	 */
	public int getSQLType(Class className) {
		if (className.equals(Float.class))
			return Types.FLOAT;
		else if (className.equals(Double.class))
			return Types.DOUBLE;
		else if (className.equals(Boolean.class))
			return Types.TINYINT;
		else if (className.equals(Object.class))
			return Types.BLOB;
		else if (className.equals(Integer.class))
			return Types.INTEGER;
		else if (className.equals(Short.class))
			return Types.SMALLINT;
		else if (className.equals(Timestamp.class))
			return Types.TIMESTAMP;
		else if (className.equals(Character.class))
			return Types.CHAR;
		else if (className.equals(Long.class))
			return Types.BIGINT;
		else if (className.equals(String.class))
			return Types.VARCHAR;
		else if (className.equals(Date.class))
			return Types.DATE;
		else if (className.equals(Time.class))
			return Types.TIME;
		return 0;
	}

	public boolean doBatchManipulation() {
		// These are capability flags for callers: batch manipulation is off, and creating a table
		// from a select is allowed.
		return false;
	}

	public boolean canCreateFromSelect() {
		return true;
	}

	/** Returns the maximun size of field.
	 *  @return maximun size of field.
	 */
	public int getMaxFieldSize() {
		return 255;
	}

	/** Returns the maximun size of a row.
	 *  @return maximun size of a row.
	 */
	public int getMaxRowByte() {
		return 1100;
	}

}
