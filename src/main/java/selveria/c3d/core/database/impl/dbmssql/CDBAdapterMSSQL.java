/*
 * Adapts the engine's database layer to Microsoft SQL Server. preInit reads a driver class name
 * and a url from this object's configuration section. The two getConnection overloads load that
 * driver, build the url from server, port and an optional catalog, and open a JDBC connection
 * through DriverManager. The remaining methods give callers the dialect details: quoting of string
 * literals and field names, mapping between JDBC type codes and Java classes, and fixed capability
 * flags and limits. preInit must run before any connection is requested, because driver and url
 * stay null until then.
 */
package selveria.c3d.core.database.impl.dbmssql;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

public class CDBAdapterMSSQL extends CAppObject implements IDBAdapter  {
    /**
     * Fully qualified JDBC driver class name, read from the 'driver' attribute in preInit and
     * non-null after a successful preInit.
     */
    private String driver;
    /**
     * Url read from the 'url' attribute; getURL combines it with server, port and, when given,
     * catalog.
     */
    private String url;
    /**
     * Property keys under which the timeout overload of getConnection passes the login name and
     * password.
     */
    private static String USER = "user";
    private static String PASSWORD = "password";
    /**
     * Single quote that quoteString uses to wrap literals and, doubled, to escape quotes inside
     * them.
     */
    private static String STRING_DELIMITER = "'";
    /**
     * Opening and closing brackets that quoteFieldName puts around identifiers.
     */
    private static String FIELD_DELIMITER1 = "[";
    private static String FIELD_DELIMITER2 = "]";
    private static String NAME = "MSSQL Server";

    private static String USE_LOBS = "useLOBs";

    public void preInit(IContextManager cm) throws Exception {

        super.preInit (cm);
        // The adapter needs its own configuration section, and a missing section or attribute
        // aborts initialization with a localized CInitializationException.
        CReaderObject reader = this.getCurrentReaderObject ();
        if (reader == null) {
            CInitializationException e = new CInitializationException ();
            e.setMessage (CI18n.getString("Missing dbadaptermssql section in the initialization file"));
            throw e;
        }
        this.driver = reader.getAttribute ("driver");
        this.url = reader.getAttribute ("url");
        if (this.driver == null || this.url == null) {
            CInitializationException e = new CInitializationException ();
            e.setMessage (CI18n.getString("Missing url or driver"));
            throw e;
        }
    }

    public String getName() {
        return NAME;
    }
  
    public String getDriver() {
		return driver;
	}
    
    /**
     * Passes server and port, plus catalog only when it is non-null, as an array of two or three
     * values to CStringUtilities.getString together with the configured url.
     */
    private String getURL(String server, String port, String catalog) {
        Object[] params = null;
        if (catalog != null) {
        	params = new Object[3];
        	params[0] = server;
        	params[1] = port;
        	params[2] = catalog;
        }
        else {
        	params = new Object[2];
        	params[0] = server;
        	params[1] = port;
        }
        return CStringUtilities.getString(this.url, params);
    }

    public Connection getConnection(String server, String port, String user, String password, String catalog) throws Exception
    {
        // Loading the driver class lets it register with DriverManager under the usual JDBC driver
        // convention; a wrong class name surfaces here as ClassNotFoundException.
        Class.forName(getDriver()).newInstance();
        String s = getURL(server, port, catalog);        
        Connection connection = DriverManager.getConnection(s, user, password);
        // The catalog is set on the connection as well as passed into the url, so the session uses
        // it whatever the url does with it.
        if (catalog != null)
            connection.setCatalog(catalog);
        return connection;	 
    }

    /**
     * Works like the other overload, but the credentials travel in a Properties object together
     * with the 'prop.sotimeout' key holding the timeout; how that key is handled is up to the
     * driver.
     */
    public Connection getConnection(String server, String port, String user, String password, String catalog, long timeout) throws Exception
    {
        Class.forName(getDriver()).newInstance();
        String s = getURL(server, port, catalog);        
        // Create the properties object
        Properties properties = new Properties();
        // Set the sotimeout property
        properties.setProperty("prop.sotimeout", "" + timeout);
        // Set the login name
        properties.setProperty(USER, user);
        // Set the password
        properties.setProperty(PASSWORD, password);
        
        Connection connection = DriverManager.getConnection(s, properties);
        if (catalog != null)
            connection.setCatalog(catalog);
        return connection;	 
    }


    /**
     * Wraps value in single quotes and doubles every quote inside it, scanning with indexOf from
     * just past the previous match. Example: O'Neil gives 'O''Neil', and an empty string gives ''.
     * A null value throws NullPointerException at the first indexOf.
     */
    public String quoteString(String value) {
        int position1 = 0;
        int position2 = 0;
        StringBuffer buffer = new StringBuffer ();
        buffer.append (STRING_DELIMITER);
        while (true) {
            position2 = value.indexOf (STRING_DELIMITER, position1);
            if (position2 == -1)
                break;
            buffer.append (value.substring (position1, position2));
            buffer.append (STRING_DELIMITER + STRING_DELIMITER);
            // Resuming one past the quote just copied keeps the same quote from being found again.
            position1 = position2 + 1;
        }
        buffer.append (value.substring (position1));
        buffer.append (STRING_DELIMITER);
        return buffer.toString ();
    }

    /**
     * The root directory setting has no effect on this adapter.
     */
    public void setRootDbDir(String rootDbDir) {
    }

    /**
     * Adds brackets only when value does not already start with '[': name becomes [name], while
     * [name] is returned unchanged.
     */
    public String quoteFieldName(String value) {
        if (value.startsWith (FIELD_DELIMITER1))
            return value;
        else
            return new StringBuffer ().append (FIELD_DELIMITER1).append (value).append (FIELD_DELIMITER2).toString ();
    }

    /**
     * Maps a JDBC type code to the Java class used for its values. DECIMAL and NUMERIC map to
     * Double, and binary types map to Object. Any code not listed, for example NVARCHAR, returns
     * null.
     */
    public Class getJavaClass(int jdbcType) {
        switch (jdbcType) {
            case Types.BIT:
            return Boolean.class;
            case Types.BOOLEAN:
            return Boolean.class;
            case Types.TINYINT:
            return Byte.class;
            case Types.SMALLINT:
            return Short.class;
            case Types.INTEGER:
            return Integer.class;
            case Types.BIGINT:
            return Long.class;
            case Types.FLOAT:
            return Float.class;
            case Types.REAL:
            return Float.class;
            case Types.DOUBLE:
            return Double.class;
            case Types.CHAR:
            return String.class;
            case Types.VARCHAR:
            return String.class;
            case Types.LONGVARCHAR:
            return String.class;
            case Types.BINARY:
            return Object.class;
            case Types.LONGVARBINARY:
            return Object.class;
            case Types.DATE:
            return Date.class;
            case Types.TIME:
            return Time.class;
            case Types.TIMESTAMP:
            return Timestamp.class;
            case Types.DECIMAL:
            return Double.class;
            case Types.NUMERIC:
            return Double.class;
            case Types.JAVA_OBJECT:
            return Object.class;
            case Types.CLOB:
            return java.sql.Clob.class;
        }
        return null;
    }

    /**
     * Checks exact class equality, so subclasses fall through to Types.NULL, and a null javaClass
     * throws NullPointerException. This is not the exact reverse of getJavaClass: BigDecimal gives
     * DECIMAL although DECIMAL maps back to Double, and Long has no entry and gives Types.NULL.
     */
    public int getSQLType(Class javaClass) {
        if (javaClass.equals (Float.class))
            return Types.FLOAT;
        if (javaClass.equals (Boolean.class))
            return Types.BIT;
        if (javaClass.equals (Date.class))
            return Types.DATE;
        if (javaClass.equals (Time.class))
            return Types.TIME;
        if (javaClass.equals (Timestamp.class))
            return Types.TIMESTAMP;
        if (javaClass.equals (Byte.class))
            return Types.TINYINT;
        if (javaClass.equals (Object.class))
            return Types.JAVA_OBJECT;
        if (javaClass.equals (String.class))
            return Types.VARCHAR;
        if (javaClass.equals (BigDecimal.class))
            return Types.DECIMAL;
        if (javaClass.equals (Double.class))
            return Types.DOUBLE;
        if (javaClass.equals (Short.class))
            return Types.SMALLINT;
        if (javaClass.equals (Character.class))
            return Types.CHAR;
        if (javaClass.equals (Integer.class))
            return Types.INTEGER;
        return Types.NULL;
    }

    /**
     * The capability answers are fixed: create-from-select is supported and batch manipulation is
     * not; getMaxFieldSize returns 0 and getMaxRowByte returns 1100.
     */
    public boolean canCreateFromSelect() {
        return true;
    }

    public boolean doBatchManipulation() {
        return false;
    }

    public int getMaxFieldSize() {
        return 0;
    }

    public int getMaxRowByte() {
        return 1100;
    }

}
