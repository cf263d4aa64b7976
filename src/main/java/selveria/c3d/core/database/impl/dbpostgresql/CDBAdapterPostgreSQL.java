/*
 * Supplies PostgreSQL specifics to the database engine. preInit reads a driver class name and a
 * url pattern from configuration. The getConnection overloads load that driver and open JDBC
 * connections through DriverManager, using a url filled in by getURL. The remaining methods quote
 * strings and identifiers and map between JDBC type codes and Java classes. preInit must run
 * before any connection is opened, since driver and url stay null until then.
 */
package selveria.c3d.core.database.impl.dbpostgresql;

import selveria.c3d.core.common.utils.CStringUtilities;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Types;
import java.util.Properties;

public class CDBAdapterPostgreSQL extends CAppObject implements IDBAdapter {
    /**
     * Shared static field returned by getName.
     */
    public static String NAME = "PostgreSQL Server";

    private static String STRING_DELIMITER = "'";
    private static String FIELD_DELIMITER = "\"";
    private static String USER            = "user";
    private static String PASSWORD        = "password";

    /**
     * The driver
     *
     */
    private String driver;

    /**
     * The url
     *
     */
    private String url;

  /**
   * @see com.selveria.c3d.core.context.IContextObject#preInit(com.selveria.c3d.core.context.IContextManager)
   */
  public void preInit(IContextManager cm) throws Exception {

    super.preInit(cm);
    CReaderObject rd = getCurrentReaderObject();
    // Without a configuration section for this adapter, initialization fails rather than leaving
    // driver and url unset.
    if (rd == null) {
      // There is no configuration
      CInitializationException ie = new CInitializationException();
      ie.setMessage("Missing dbadapterpostgresql section in the initialization file");
      throw ie;
    }
    driver = rd.getAttribute("driver");
    url    = rd.getAttribute("url");
    // Both attributes are required; either one missing aborts initialization with the same
    // message.
    if (driver == null || url == null) {
      // lack of url or driver
      CInitializationException ie = new CInitializationException();
      ie.setMessage("Missing url or driver");
      throw ie;
    }

  }

  /**
   * @see com.selveria.c3d.core.database.dbengine.IDBAdapter#getName()
   */
  public String getName(){
    return NAME;
  }


    public String getDriver() {

    return driver;

  }

  /**
   * Fills the configured url pattern with host, port and, if given, the database
   */

  private String getURL (String host, String port, String db) {

    String newUrl = null;

    // The configured url is filled through CStringUtilities.getString with host and port, plus the
    // database name as a third parameter when db is not null.
    if (db != null) {
      Object[] params = new Object[3];
      params[0] = host; params[1] = port; params[2] = db;
      newUrl = CStringUtilities.getString(url, params);
    } else {
      Object[] params = new Object[2];
      params[0] = host; params[1] = port;
      newUrl = CStringUtilities.getString(url, params);
    }
    return newUrl;

  }


  /**
   * Opens a connection with user and password
   */
  public Connection getConnection (String host, String port, String user, String password, String db) throws Exception {
    // Loading the driver class by name lets DriverManager find it for the url below; this needs
    // preInit to have set driver.
    Class.forName(getDriver()).newInstance();
    Connection con = DriverManager.getConnection(getURL(host, port, db), user, password);
    // When a database is named it is also set as the connection's catalog.
    if (db != null)
      con.setCatalog(db);
    return con;
  }

  /**
   * Opens a connection with user, password and socket timeout
   */
  public Connection getConnection (String host, String port, String user, String password, String db, long requestTimeout) throws Exception {

    Class.forName(getDriver()).newInstance();

    String newURL = getURL(host, port, db);
    Properties properties = new Properties();
    // The timeout goes to the driver as a string property alongside the credentials; Properties
    // rejects null values, so unlike the other overload this one needs a non-null user and
    // password.
    properties.setProperty("prop.sotimeout","" +  requestTimeout);
    properties.setProperty(USER,user);
    properties.setProperty(PASSWORD,password);

    Connection con = DriverManager.getConnection(newURL, properties);
    if (db != null)
      con.setCatalog(db);
    return con;
  }

  /* (non-Javadoc)
   * @see com.selveria.c3d.core.database.dbengine.IDBAdapter#quoteString(java.lang.String)
   */
  public String quoteString(String str){

    StringBuffer sb = new StringBuffer();
    sb.append(STRING_DELIMITER);
    // replace all STRING_DELIMITER w STRING_DELIMITER STRING_DELIMITER
    // iterate through the string
    int j = 0;
    // Each delimiter in str is doubled and the whole is wrapped in delimiters, so O'Brien becomes
    // 'O''Brien'; a null str throws NullPointerException at indexOf.
    while (true) {
      int i = str.indexOf(STRING_DELIMITER, j);
      if (i == -1) {
        // Emit the rest of the string
        sb.append(str.substring(j));
        sb.append(STRING_DELIMITER);
        break;
      }
      // Emit and skip the char init
      sb.append(str.substring(j, i));
      sb.append(STRING_DELIMITER + STRING_DELIMITER);
      // The delimiter is one character, so stepping past i resumes the search right after the
      // quote just doubled.
      j = i + 1;
    }
    return sb.toString();
  }

  /* (non-Javadoc)
   * @see com.selveria.c3d.core.database.dbengine.IDBAdapter#quoteFieldName(java.lang.String)
   */
  public String quoteFieldName(String fieldName){
    // Only the first character is checked: a name starting with a double quote is returned as is,
    // and any other name, such as col, becomes "col".
    if (fieldName.startsWith(FIELD_DELIMITER))
      return fieldName; // This is already delimited
    else
      return new StringBuffer()
        .append(FIELD_DELIMITER)
          .append(fieldName)
          .append(FIELD_DELIMITER).toString();

  }

	public boolean canCreateFromSelect() {
		return true;
	}

  public Class getJavaClass(int sqlType) {
	  
    // Returns null for codes not listed, which the connection manager's insert conversion treats
    // as no conversion needed.
    switch (sqlType) {
      case Types.BLOB:
        return (Byte[].class);
      case Types.BINARY:
      case Types.VARBINARY:
        return (Object.class);
      case Types.BIT:
      case Types.BOOLEAN:
        return (Boolean.class);
      case Types.CHAR:
        return (Character.class);
      case Types.DECIMAL:
      case Types.NUMERIC:
        return (BigDecimal.class);
     case Types.TINYINT:
        return (Byte.class);
      case Types.SMALLINT:
        return (Short.class);
      case Types.INTEGER:
        return (Integer.class);
      case Types.BIGINT:
        return (Long.class);
      case Types.REAL:
        return (Float.class);
      case Types.DOUBLE:
        return (Double.class);
      case Types.DATE:
        return (Date.class);
      case Types.TIME:
        return (Time.class);
      case Types.TIMESTAMP:
        return (java.util.Date.class);
      case Types.VARCHAR:
        return (String.class);
      default:
        return null;
    }
  }

  public int getSQLType(Class javaClass) {

    // Roughly inverts getJavaClass, but not exactly: BIT maps to Boolean and Boolean maps back to
    // BOOLEAN, DECIMAL goes to BigDecimal and back to NUMERIC, and BINARY goes to Object and back
    // to VARBINARY. Unknown classes give 0, and a null javaClass throws at the first equals call.
    if (javaClass.equals(Character.class))
      return Types.CHAR;
    else if (javaClass.equals(Boolean.class ))
        return Types.BOOLEAN;
    else if (javaClass.equals(Byte.class ))
        return Types.TINYINT;
    else if (javaClass.equals(Short.class ))
        return Types.SMALLINT;
    else if (javaClass.equals(Integer.class ))
        return Types.INTEGER;
    else if (javaClass.equals(Long.class ))
        return Types.BIGINT;
    else if (javaClass.equals(Float.class ))
        return Types.REAL;
    else if (javaClass.equals(Double.class ))
        return Types.DOUBLE;
    else if (javaClass.equals(String.class ))
        return Types.VARCHAR;
    else if (javaClass.equals(java.util.Date.class ))
        return Types.TIMESTAMP;
    else if (javaClass.equals(java.sql.Date.class ))
        return Types.DATE;
    else if (javaClass.equals(java.sql.Time.class))
        return Types.TIME;
    else if (javaClass.equals(java.math.BigDecimal.class ))
        return Types.NUMERIC;
    else if (javaClass.equals(java.lang.Object.class ))
        return Types.VARBINARY;
    else if (javaClass.equals(java.lang.Byte[].class ))
        return Types.BLOB;
    else
      return 0;
  }

  /* (non-Javadoc)
   * @see com.selveria.c3d.core.database.dbengine.IDBAdapter#getMaxFieldSize()
   */
  public int getMaxFieldSize()
  {
    return 0;
  }


  public int getMaxRowByte() {
    return 1100;
  }

  @Override
  public boolean doBatchManipulation() {
    return(false);
  }

  @Override
  public void setRootDbDir(String rootDbDir) {

  }

}
