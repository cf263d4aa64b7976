/*
 * Provides an Android SQLite database adapter that registers itself in the shared context as
 * "DB_ADAPTER", works out a database file path from a dbType and catalog, and opens that file as a
 * read-write SQLiteDatabase. preInit must run before setRootDbDir or any connection call, because
 * it stores the resource manager that those methods use. init then picks up an optional project
 * path resolver. getURL picks one of three ways to build the path: a direct file path, a folder
 * tree under a root directory, or a project folder from the resolver. The other methods quote
 * strings and field names for SQL text and map between java.sql.Types codes and Java classes.
 */
package selveria.c3d.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import selveria.c3d.core.common.utils.CStringUtilities;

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

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Types;

public class CDBAdapterSQLite extends CAppObject implements IDBAdapter, IDBAndroidAdapter {
	/**
	 * getURL's template: %1 is the database file path, which SQLiteDatabase.openDatabase takes as it is
	 */
	private String url = "%1";

	private String driver;

	/**
	 * Returned by getName.
	 */
	public static String NAME = "SQLLite Server";

	/**
	 * holds the old adapter configured before  
	 */
	private IContextObject oldAdapter;

	/**
	 * Stored by preInit, which throws when it is missing; setRootDbDir and getURL call getObject
	 * on it, so they fail if preInit has not run.
	 */
	private IContextObject resourceManager;

	/**
	 * May stay null when the context has no "PROJECT_PATH_RESOLVER"; getURL then skips the
	 * resolver branch.
	 */
	private IContextObject projectPathResolver;

	/**
	 * delimitator for string 
	 */
	private static String STRING_DELIMITER = "'";

	/**
	 * delimitator for fields
	 */
	private static String FIELD_DELIMITER = "\"";

	/**
	 * Both fields are replaced on every getLiteConnection call and hold only the most recent
	 * helper and database.
	 */
	private SQLiteDatabase db;
	private SQliteHelper dbHelper;
	/**
	 * Set by setAndroidContext and passed to each SQliteHelper; it should be set before
	 * getLiteConnection runs.
	 */
	private Context context;

	/**
	 * Read from the configuration in preInit and put directly in front of the resolver's project
	 * path, with no separator added.
	 */
	private String pathPrefix;

	/**
	 * When set, this takes priority over the project path resolver in getURL.
	 */
	private IFile rootDBDir;

	public CDBAdapterSQLite() {
		// set the file encoding to "UTF-8"
		System.setProperty("sqlfile.charset", "UTF-8");
	}

	@Override
	public void setRootDbDir(String string) {
		IResourceManager rm = (IResourceManager)resourceManager.getObject();
		rootDBDir = rm.getFile(string);
	}

	@Override
	public void preInit(IContextManager	contextManager) throws Exception{
		super.preInit(contextManager);
		// The current entry is read before this object replaces it, so the adapter configured
		// earlier is kept in oldAdapter.
		oldAdapter = getContextObject("DB_ADAPTER");	
		getContext().setObject("DB_ADAPTER", this);
		
		if(getCurrentReaderObject() == null){
			CInitializationException e = new CInitializationException();
			e.setMessage("Missing dbadaptermysql section in the initialization file");
			throw e;
		}
		CSystemChecker.isMobileArch();
		resourceManager = getContextObject("RESOURCE_MANAGER");
		if(resourceManager == null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Resource Manager");
			throw e;
		}
		//get the path prefix
		pathPrefix = getCurrentReaderObject().getAttribute("pathPrefix");
	}

	@Override
	public void init() throws Exception{

		projectPathResolver = getContextObject("PROJECT_PATH_RESOLVER");

	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getMaxFieldSize() {
		return -1;
	}

	/**
	 * Returns null when no branch applies, including when a dbType containing ":" names a
	 * directory.
	 */
	private String getURL(String dbType, String serverAddress, String catalog) throws Exception {
		// Stays null unless a branch below fills it, which is how the cases that cannot be
		// resolved reach the final return.
		String url = null;

		//a dbType containing ":" is the path of the database file itself
		if(dbType.contains(":")){
			IResourceManager rm = (IResourceManager)resourceManager.getObject();
			IFile dbFile = rm.getFile(dbType);
			// A null file or a directory falls through to the final return with null; the else
			// branch below is never tried for a dbType containing ":".
			if(dbFile != null){
				if(!dbFile.isDirectory()){
					String path = dbFile.getCanonicalPath();
					if(path.startsWith("file:///"))
						path = path.substring("file:///".length());

					url = CStringUtilities.getString(this.url,new String[]{path});
					return url;
				}
			}
		}	

		//In the case the developer specifies the root database directory
		//the databases are located under it:
		//<root>/sqlitedb/<dbType>/<catalog>/<catalog>.db
		else{
			if(rootDBDir != null){
				IResourceManager rm = (IResourceManager)resourceManager.getObject();

				// The sqlitedb, dbType and catalog folders in the returned path are created here.
				IFile sqliteDir = rm.getFile(rootDBDir,"sqlitedb");

				// Each level is created before its child is looked up, from parent to child, so
				// the returned path's folders all exist.
				if(!sqliteDir.exists()){
					sqliteDir.mkDir(); //Create Folder <root>/sqlitedb
				}

				IFile serverDir = rm.getFile(sqliteDir,dbType);
				if(!serverDir.exists()){
					serverDir.mkDir(); //Create Folder <root>/sqlitedb/<dbType>
				}

				String rootDBDirPath = rootDBDir.getCanonicalPath().toString();
				if(rootDBDirPath.startsWith("file:///")){
					rootDBDirPath = rootDBDirPath.substring("file:///".length());
				}

				// The default must come before catalogDir is resolved; a null catalog would
				// otherwise name both the folder and the file.
				if(catalog == null) catalog = dbType;

				IFile catalogDir = rm.getFile(serverDir,catalog);
				if(!catalogDir.exists()){
					catalogDir.mkDir(); //Create Folder <root>/sqlitedb/<dbType>/<catalog>
				}

				return rootDBDirPath + "/sqlitedb/"+dbType+ "/"+catalog+"/"+catalog+".db";
			}
			else if(projectPathResolver != null) // Use the resolver if this configuration exists 
			{

				// Example: pathPrefix "/data/" and project path "proj1" give the folder
				// "/data/proj1", a "db" subfolder inside it, and a path of ".../db/<catalog>" with
				// no ".db" extension.
				String projectDir = ((IProjectPathResolver)this.projectPathResolver.getObject()).getProjectPath(dbType,catalog);
				IResourceManager rm = (IResourceManager)resourceManager.getObject();
				IFile serverDir = rm.getFile(this.pathPrefix + projectDir);
				if(!serverDir.exists()){
					serverDir.mkDir();
				}
				IFile dbDir = rm.getFile(serverDir,"db");
				if(!dbDir.exists()){
					dbDir.mkDir();
				}

				String path = dbDir.getCanonicalPath().toString();
				if(path.startsWith("file:///"))
					path = path.substring("file:///".length());
				catalog = catalog != null ? catalog : dbType;
				url = CStringUtilities.getString(this.url,new String[]{path + "/"+catalog}); 

				return url;
			}
		}


		return url;
	}
	/**
	 * createDatabase opens the path directly instead of using getWritableDatabase, so onCreate and
	 * onUpgrade never run through it. The file is created if it does not exist.
	 */
	class SQliteHelper extends SQLiteOpenHelper{

		/**
		 * The path given to openDatabase; the name passed to the superclass (the catalog) plays no
		 * part in opening.
		 */
		String url ;
		public SQliteHelper(Context context,String url,
				String name, int version) { 
			super(context, name, null, version); 
			this.url=url;
		} 

		public SQLiteDatabase createDatabase() 
		{ 
			// READWRITE together with CREATE_IF_NECESSARY means a missing file becomes a new empty
			// database and does not cause an error.
			return SQLiteDatabase.openDatabase(url, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY); 
		} 

		@Override 
		public void onCreate(SQLiteDatabase db) { 
		}
		@Override 
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) { 
		}
	}


	@Override
	public void setAndroidContext(Context context){
		this.context = context;
	}

	@Override
	public SQLiteDatabase getLiteConnection(String dbType,
			String serverAddress, String username, String password, String catalog) throws Exception{
		// Only dbType and catalog shape the path: serverAddress is passed to getURL, which does
		// not read it, and the credentials are never used. Each call builds a new helper and opens
		// the file again.
		String url = getURL(dbType, serverAddress, catalog);
		dbHelper = new SQliteHelper(context,url,catalog,1);
		db = dbHelper.createDatabase();
		return db;
	};

	@Override
	public Connection getConnection(String dbType,
			String serverAddress, String username, String password, String catalog,
			long connectionTimeout) throws Exception {
		// The timeout overload has no SQLite support and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public Connection getConnection(String dbType,
			String serverAddress, String username, String password, String catalog) throws Exception {

		Class.forName(getDriver()).newInstance();

		// The supplied username and password are replaced by the fixed user "SA" and an empty
		// password.
		return DriverManager.getConnection(getURL(dbType, serverAddress, catalog), "SA", "");
	}

	@Override
	public boolean canCreateFromSelect() {
		return true;
	}

	@Override
	public String quoteString(String column) {

		// Wraps the value in single quotes and doubles each embedded quote. Example: O'Brien gives
		// 'O, then '', then Brien', which makes 'O''Brien'.
		StringBuffer newName = new StringBuffer();
		newName.append(STRING_DELIMITER);
		int last = 0;
		int current = column.indexOf(STRING_DELIMITER, last);
		while(current != -1){
			newName.append(column.substring(last,current));
			newName.append(STRING_DELIMITER + STRING_DELIMITER);
			last = current + 1;
			current = column.indexOf(STRING_DELIMITER, last);
		}
		newName.append(column.substring(last)).append(STRING_DELIMITER);

		return newName.toString();
	} 

	@Override
	public String quoteFieldName(String columnName) {
		// A name that starts with a double quote is taken as already quoted and returned
		// unchanged; any other name is wrapped, so id becomes "id". Embedded double quotes are not
		// doubled.
		if(columnName.startsWith(FIELD_DELIMITER)) return columnName;

		return new StringBuffer().append(FIELD_DELIMITER).append(columnName).append(FIELD_DELIMITER).toString();
	}

	@Override
	public Class getJavaClass(int sqlType) {
		// Any type code without a case, such as BLOB or LONGVARCHAR, returns null.
		Class retVal = null;
		switch(sqlType) {
		case Types.BIT:
			retVal = Boolean.class;
			break;
		case Types.SMALLINT:
			retVal = Byte.class;
			break;
		case Types.INTEGER:
			retVal = Integer.class;
			break;
		case Types.BIGINT:
			retVal = Long.class;
			break;
		case Types.REAL:
			retVal = Float.class;
			break;
		case Types.DOUBLE:
			retVal = Double.class;
			break;

		case Types.NUMERIC:
			retVal = BigDecimal.class;
			break;
		case Types.DECIMAL:
			retVal = BigDecimal.class;
			break;
		case Types.CHAR:
			retVal = Character.class;
			break;
		case Types.VARCHAR:
			retVal = String.class;
			break;

		case Types.DATE:
			retVal = Date.class;
			break;
		case Types.TIME:
			retVal = Time.class;
			break;
		case Types.TIMESTAMP:
			retVal = java.util.Date.class;
			break;
		case Types.VARBINARY:
			retVal = Object.class;
			break;

		default:
			break;
		};
		return retVal;
	}

	@Override
	public int getSQLType(Class cls) {
		// The reverse of getJavaClass, except that BigDecimal always maps to DECIMAL, so a NUMERIC
		// column comes back as DECIMAL. Classes not listed give Types.NULL.
		if(cls.equals(Byte.class)) {
			return Types.SMALLINT;
		} else if(cls.equals(java.util.Date.class)) {
			return Types.TIMESTAMP;
		} else if(cls.equals(Boolean.class)) {
			return Types.BIT;
		} else if(cls.equals(Integer.class)) {
			return Types.INTEGER;
		} else if(cls.equals(Object.class)) {
			return Types.VARBINARY;
		} else if(cls.equals(Character.class)) {
			return Types.CHAR;
		} else if(cls.equals(String.class)) {
			return Types.VARCHAR;
		} else if(cls.equals(Date.class)) {
			return Types.DATE;
		} else if(cls.equals(Time.class)) {
			return Types.TIME;
		} else if(cls.equals(Float.class)) {
			return Types.REAL;
		} else if(cls.equals(Long.class)) {
			return Types.BIGINT;
		} else if(cls.equals(Double.class)) {
			return Types.DOUBLE;
		} else if(cls.equals(BigDecimal.class)) {
			return Types.DECIMAL;
		} else return Types.NULL;

	}

	@Override
	public boolean doBatchManipulation() {
		return false;
	}

	@Override
	public int getMaxRowByte() {
		return 1000;
	}

	@Override
	public String getDriver() {
		return null;
	}
}
