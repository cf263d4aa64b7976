/*
 * Describes an HSQL database to the framework: JDBC driver, connection URL, quoting rules and the
 * mapping between SQL type codes and Java classes. preInit reads driver, url (mobileUrl on mobile
 * architectures) and pathPrefix from the config section and requires the resource manager. Both
 * setRootDbDir and getURL depend on that resource manager, so preInit must come first.
 * getConnection loads the driver and asks getURL for a URL. getURL derives a file location from
 * the server address, database name and either the root directory or the project path resolver,
 * creating missing directories along the way.
 */
package selveria.c3d.core.database.impl.dbhsql;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;

public class CDBAdapterHsql extends CAppObject implements IDBAdapter {

	/**
	 * Double quotes delimit field names, and single quotes delimit string literals.
	 */
	private static String FIELD_DELIMITER = "\"";
	private static String STRING_DELIMITER = "'";

	public static String NAME = "HSQL Server";

	private String driver;
	private String url;
	private IContextObject resourceManager;
	private IFile rootDBDir;
	private IContextObject projectPathResolver;
	private String pathPrefix;

	/**
	 * Sets sqlfile.charset as a JVM-wide system property when the adapter is constructed, so it
	 * affects every reader of that property in the process.
	 */
	public CDBAdapterHsql() {
		System.setProperty("sqlfile.charset", "UTF-8");	
	}

	@Override
	public void setRootDbDir(String rootDBDir) {
		// Uses the resource manager looked up in preInit; calling this before preInit leaves
		// resourceManager null.
		this.rootDBDir = ((IResourceManager)resourceManager.getObject()).getFile(rootDBDir);
	}
	
	@Override
	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);

		CReaderObject ro = this.getCurrentReaderObject();
		if (ro == null) {
			CInitializationException eobj = new CInitializationException();
			eobj.setMessage(CI18n.getString("Missing dbadaptermysql section in the initialization file"));
			throw eobj;
		}

		driver = ro.getAttribute("driver");
		// On a mobile architecture only mobileUrl is read, and the url attribute is ignored.
		if (CSystemChecker.isMobileArch())
			url = ro.getAttribute("mobileUrl");
		else
			url = ro.getAttribute("url");

		if (driver == null || url == null) {
			CInitializationException eobj = new CInitializationException();
			eobj.setMessage(CI18n.getString("Missing url or driver"));
			throw eobj;
		}

		resourceManager = getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException eobj = new CObjectMissingException();
			eobj.setObjectName("Resource Manager");
			throw eobj;
		}
		// Read with a second getCurrentReaderObject call; a missing attribute leaves pathPrefix
		// null, which later concatenates as the text "null".
		pathPrefix = this.getCurrentReaderObject().getAttribute("pathPrefix");
	}
	
	@Override
	public void init() throws Exception {				
		// Optional; when absent, getURL's project-path branch is skipped and it returns null.
		projectPathResolver = getContextObject("PROJECT_PATH_RESOLVER");
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDriver() {
		return driver;
	}

	/**
	 * Picks one of three layouts. A server address containing ':' is treated as a path. Otherwise
	 * the root directory is used if setRootDbDir was called, and the project path resolver if not.
	 * The chosen path is passed as the single argument to CStringUtilities.getString together with
	 * the configured url.
	 */
	private String getURL(String serverAddress, String serverPort, String databaseName) throws Exception {
		
		// In this branch a URL is returned only under the condition below; in every other case
		// control falls through to return null.
		if (serverAddress.contains(":")){
			//hsql path mode
			IFile catalogDir = ((IResourceManager)resourceManager.getObject()).getFile(serverAddress);
			if (catalogDir != null && !catalogDir.exists() && ! catalogDir.isDirectory())  {
				String catalogDirPath = catalogDir.getCanonicalPath();
				if (catalogDirPath.startsWith("file:///"))
					catalogDirPath = catalogDirPath.substring(8);
				return CStringUtilities.getString(url, new String[]{catalogDirPath});
			}
		} else if (rootDBDir != null) {
			//root dir mode
			IFile rootDbDir = ((IResourceManager)resourceManager.getObject()).getFile(rootDBDir, "hsqldbs");
			if (!rootDbDir.exists()) {
				rootDbDir.mkDir();
			}
			IFile serverAddressDir = ((IResourceManager)resourceManager.getObject()).getFile(rootDbDir, serverAddress);
			if (!serverAddressDir.exists()) {
				serverAddressDir.mkDir();
			}
			String dbRootDir = rootDBDir.getCanonicalPath().toString();
			if (dbRootDir.startsWith("file:///"))
				dbRootDir = dbRootDir.substring(8);
			// Without a database name, the server address doubles as the database name.
			String dbName = databaseName!=null ? databaseName : serverAddress;
			// Example: canonical root "/data", serverAddress "local", databaseName null gives
			// "/data/hsqldbs/local/local/local".
			return CStringUtilities.getString(url, new String[]{dbRootDir+"/hsqldbs/"+serverAddress +"/"+ dbName +"/"+dbName});
		} else {
			//path db mode
			IContextObject ppr = projectPathResolver;
			if (ppr != null) {
				String projectPath = ((IProjectPathResolver) ppr.getObject()).getProjectPath(
						serverAddress, databaseName);
				
				// pathPrefix is prepended directly, with no separator, so any slash must already
				// be part of the configured prefix or the project path.
				IFile projectDir = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix+projectPath);
				if (!projectDir.exists()) {
					projectDir.mkDir();
				}
				IFile catalogDir = ((IResourceManager) resourceManager.getObject()).getFile(projectDir, "db");
				if (!catalogDir.exists()) {
					catalogDir.mkDir();
				}
				String catalogDirPath = catalogDir.getCanonicalPath().toString();
				if (catalogDirPath.startsWith("file:///"))
					catalogDirPath = catalogDirPath.substring(8);
				String dbName = databaseName!=null ? databaseName : serverAddress;
				// Example: catalog dir "/p/db" and databaseName "sales" give "/p/db/sales".
				String databaseDir = catalogDirPath +"/" + dbName ;
				return CStringUtilities.getString(url, new String[]{databaseDir});
			}
		}
		
		return null;
	}

	@Override
	public Connection getConnection(String serverAddress, String serverPort,
			String catalog, String userName, String password) throws Exception {
		// Loads and instantiates the configured driver class so that DriverManager can find it.
		Class.forName(getDriver()).newInstance();
		// Always logs in as "SA" with an empty password; userName and the password argument are
		// not used for credentials.
		return DriverManager.getConnection(getURL(serverAddress, serverPort, password), "SA", "");
	}

	@Override
	public Connection getConnection(String serverAddress, String serverPort,
			String catalog, String userName, String password, long timeout)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Doubles every embedded single quote and wraps the result in single quotes, so "O'Hara"
	 * becomes 'O''Hara'. A null s throws NullPointerException.
	 */
	@Override
	public String quoteString(String s) {
		StringBuffer result = new StringBuffer();
		result.append(STRING_DELIMITER);
		int pos = 0;
		while (true) {
			int index = s.indexOf(STRING_DELIMITER, pos);
			if (index == -1) {
				result.append(s.substring(pos)).append(STRING_DELIMITER);
				break;
			} else {
				result.append(s.substring(pos, index));
				result.append(STRING_DELIMITER + STRING_DELIMITER );
				pos = index + 1;
			}
		}
		return result.toString();
	}

	@Override
	public String quoteFieldName(String fieldName) {
		// A name that already starts with a double quote is returned as is, so quoting twice has
		// no further effect.
		if (fieldName.startsWith(FIELD_DELIMITER ))
			return fieldName;
		return new StringBuffer().append(FIELD_DELIMITER).append(fieldName)
				.append(FIELD_DELIMITER).toString();
	}

	@Override
	public Class getJavaClass(int sqlType) {
		// Type codes with no mapped class, including ARRAY, BLOB, CLOB and any code not listed,
		// yield null.
		switch (sqlType)
		{
		case java.sql.Types.ARRAY: // --- Array
			return null;

		case java.sql.Types.BIGINT: // --- Long
			return java.lang.Long.class;

		case java.sql.Types.BINARY: // --- byte[]
			return null;

		case java.sql.Types.BIT: // --- Boolean
			return java.lang.Boolean.class;

		case java.sql.Types.BLOB:
			return null;

		case java.sql.Types.CHAR: // --- java.lang.Character
			return java.lang.Character.class;

		case java.sql.Types.CLOB: // --- java.sql.CLOB
			return null;

		case java.sql.Types.DATE: // --- java.sql.Date
			return java.sql.Date.class;

		case java.sql.Types.DECIMAL: // --- BigDecimal
		case java.sql.Types.NUMERIC:
			return java.math.BigDecimal.class;

		case java.sql.Types.DISTINCT:
		case java.sql.Types.JAVA_OBJECT:
			return null;

		case java.sql.Types.DOUBLE: // --- Double
			return java.lang.Double.class;

		case java.sql.Types.REAL: // --- Float
			return java.lang.Float.class;

		case java.sql.Types.INTEGER: // --- Integer
			return java.lang.Integer.class;

		case java.sql.Types.NULL: // --- null
			return null;

		case java.sql.Types.OTHER:
			return null;

		case java.sql.Types.REF:
			return null;

		// SMALLINT maps to Byte rather than Short, and getSQLType maps Byte back to SMALLINT, so
		// the two stay symmetric.
		case java.sql.Types.SMALLINT: // --- Byte
			return java.lang.Byte.class;

		case java.sql.Types.STRUCT:
			return null;

		case java.sql.Types.VARBINARY: // --- Object
			return java.lang.Object.class;

		case java.sql.Types.VARCHAR: // --- String
			return java.lang.String.class;

		case java.sql.Types.TIME: // --- java.sql.Time
			return java.sql.Time.class;

		// TIMESTAMP corresponds to java.util.Date in both directions.
		case java.sql.Types.TIMESTAMP: // --- java.util.Date
			return java.util.Date.class;
		}
		return null;
	}

	/**
	 * Inverse of getJavaClass for the classes it returns, except that BigDecimal always maps to
	 * DECIMAL, never NUMERIC. Unlisted classes give Types.NULL, and a null argument throws
	 * NullPointerException.
	 */
	@Override
	public int getSQLType(Class javaClass) {
		if (javaClass.equals(java.lang.Byte.class))
			return java.sql.Types.SMALLINT;
		if (javaClass.equals(java.util.Date.class))
			return java.sql.Types.TIMESTAMP;
		if (javaClass.equals(java.lang.Boolean.class))
			return java.sql.Types.BIT;
		if (javaClass.equals(java.lang.Integer.class))
			return java.sql.Types.INTEGER;
		if (javaClass.equals(java.lang.Object.class))
			return java.sql.Types.VARBINARY;
		if (javaClass.equals(java.lang.String.class))
			return java.sql.Types.VARCHAR;
		if (javaClass.equals(java.lang.Character.class))
			return java.sql.Types.CHAR;
		if (javaClass.equals(java.sql.Date.class))
			return java.sql.Types.DATE;
		if (javaClass.equals(java.sql.Time.class))
			return java.sql.Types.TIME;
		if (javaClass.equals(java.lang.Float.class))
			return java.sql.Types.REAL;
		if (javaClass.equals(java.lang.Long.class))
			return java.sql.Types.BIGINT;
		if (javaClass.equals(java.lang.Double.class))
			return java.sql.Types.DOUBLE;
		if (javaClass.equals(java.math.BigDecimal.class))
			return java.sql.Types.DECIMAL;
		return java.sql.Types.NULL;
	}

	@Override
	public boolean doBatchManipulation() {
		return false;
	}

	@Override
	public boolean canCreateFromSelect() {
		return true;
	}

	@Override
	public int getMaxFieldSize() {
		return -1;
	}

	@Override
	public int getMaxRowByte() {
		return 1100;
	}

}
