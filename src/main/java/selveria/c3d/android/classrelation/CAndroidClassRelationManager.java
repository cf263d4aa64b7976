package selveria.c3d.android.classrelation;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CAndroidClassRelationManager manages relations between Classes and their database tables, and also between classes.
 * 
 * @see IMobileClassRelationsManager
 * @see IProjectManager
 *
 */
public class CAndroidClassRelationManager extends CAppObject implements IMobileClassRelationsManager {

	private IContextObject dbEngine;

	private IContextObject projectManager;

	private boolean active = false; // If false, means the project is not open so this shouldn't be used

	private HashMap<String, ArrayList<String>> classtables = new HashMap<String, ArrayList<String>>(); // Mapping of class names to
	// database names

	private HashMap<String, ArrayList<CMobileClassRelation>> c3dRelationsTables = new HashMap<String, ArrayList<CMobileClassRelation>>();

	private HashMap<String, String> tablesRelatedClass = new HashMap<String, String>(); // Map table names to one of the classes that relates to this table
	private HashMap<String, String> tableKeys = new HashMap<String, String>(); // to reserve connected table keys

	private HashMap<String, String> relatedTableKeys = new HashMap<String, String>(); // to reserve related table keys

	/**
	 * Looks up the DB engine, throwing CObjectMissingException if it is absent, then listens for
	 * project events: type 1 loads the maps and type 11 clears them.
	 */
	@Override
	public void init() throws Exception {

		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Engine");
			throw e;
		}

		projectManager = getContextObject("PROJECT_MANAGER");
		((IProjectManager) projectManager.getObject()).addProjectManagerListener(new IProjectManagerListener() {
			@Override
			public void projectEventFired(CProjectManagerEvent evt) {
				if (evt.getType() == CProjectManagerEvent.PROJECT_OPENED) {
					// loadData must run before loadRelations. active becomes true only if both
					// finish without an exception; after a failure it stays false.
					try {
						CAndroidClassRelationManager.this.loadData();
						CAndroidClassRelationManager.this.loadRelations();
						CAndroidClassRelationManager.this.active = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (evt.getType() == CProjectManagerEvent.PROJECT_CLOSED) {
					// active is cleared before the maps are emptied, so getClassRelatedTableNames
					// returns null instead of reading half-cleared data.
					CAndroidClassRelationManager.this.active = false;
					CAndroidClassRelationManager.this.reset();
				}

			}
		});
	}

	/**
	 * Clear all data
	 */
	private void reset() {
		classtables.clear();
		tablesRelatedClass.clear();
		tableKeys.clear();
		relatedTableKeys.clear();
		c3dRelationsTables.clear();
	}

	/**
	 * Returns null for a class with no relations. Keys keep the case of column 1 and are not
	 * lowercased as in classtables.
	 */
	@Override
	public ArrayList<CMobileClassRelation> getRelations(String className) {
		return c3dRelationsTables.get(className);
	}

	/**
	 * Load relation information from database
	 * 
	 * 
	 */
	private void loadRelations() {
		try {


			CSQLTableSourceString tablesrc = new CSQLTableSourceString(new CSQLTableName("project_c3d_relation", false));
			CSQLSelect stmt = new CSQLSelect();
			stmt.addFrom(tablesrc);

			String c3dObject;
			IResultSet res = ((IDBEngine) dbEngine.getObject()).executeQuery(stmt);
			while (res.next()) {
				c3dObject = res.getString(1);

				// The constructor takes the relation name first. The columns map as 5 name, 1
				// source class, 3 destination class, 6 table, 2 source key, 4 destination key.
				CMobileClassRelation relation = new CMobileClassRelation(res.getString(5), // setRelationName
						res.getString(1), // setClassNameSrc
						res.getString(3), // setClassNameDest
						res.getString(6), // setTableName
						res.getString(2), // setSrcKey
						res.getString(4)); // DestKey

				ArrayList<CMobileClassRelation> relations = c3dRelationsTables.get(c3dObject);

				if (relations == null) {
					ArrayList<CMobileClassRelation> newrelations = new ArrayList<CMobileClassRelation>();
					newrelations.add(relation);
					c3dRelationsTables.put(c3dObject, newrelations);
				} else {
					relations.add(relation);
					c3dRelationsTables.put(c3dObject, relations);
				}

			}
			res.close();
			System.out.println("We are done!");

		} catch (CDBEngineException | SQLException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Load data between class and database tables.
	 * 
	 * @throws java.lang.Exception
	 */
	private void loadData() throws Exception {

		// Load the non composite tables first
		boolean linkedtable = false;
		String classname;
		String linkageType;
		String linkedelement;
		String keyid;
		ArrayList<String> classtablenames;
		CSQLTableSourceString tablesrc = new CSQLTableSourceString(new CSQLTableName("project_class_relations", false));
		CSQLSelect stmt = new CSQLSelect();
		stmt.addFrom(tablesrc);

		String c3dObject;
		IResultSet res = ((IDBEngine) dbEngine.getObject()).executeQuery(stmt);
		ArrayList<String> parentclasses = new ArrayList();
		// This is the first of two passes. 'table' rows are stored at once. 'relates' rows are
		// held back because the related class's tables may come later in the result set.
		while (res.next()) {
			// Class names are lowercased here, and getClassRelatedTableNames lowercases its
			// argument to match.
			c3dObject = res.getString(1).toLowerCase();
			linkageType = res.getString(2); // linkage
			linkedelement = res.getString(3);
			keyid = res.getString(4);
			if (linkageType.equalsIgnoreCase("table")) {
				classtablenames = classtables.get(c3dObject);
				if (classtablenames == null) {
					classtablenames = new ArrayList<String>(2);
					classtables.put(c3dObject, classtablenames);// linkedelement
				}
				classtablenames.add(linkedelement);

				// Keyed by table name alone, so if several rows name the same table, the last
				// row's key wins.
				tableKeys.put(linkedelement, keyid);

			}
			if (linkageType.equalsIgnoreCase("relates")) {

				// Each held-back row is stored as four entries: class, linkage, related class,
				// key. The loop below steps by 4 to match.
				parentclasses.add(c3dObject);
				parentclasses.add(linkageType);
				parentclasses.add(linkedelement);
				parentclasses.add(keyid);
				linkedtable = true;// there are linked tables will be searched for in the second step

			}

		}
		if (linkedtable) {
			String relatedclassname;
			int i;
			for (i = 0; i < parentclasses.size(); i = i + 4) {
				classname = parentclasses.get(i).toLowerCase();
				linkageType = parentclasses.get(i + 1);
				relatedclassname = parentclasses.get(i + 2);
				keyid = parentclasses.get(i + 3);

				classtablenames = classtables.get(classname);
				if (classtablenames == null) {
					classtablenames = new ArrayList<String>(2);
					classtables.put(classname, classtablenames);

				}

				// The related class's list can already hold tables appended by earlier 'relates'
				// rows, so the result depends on row order. If no list exists, the class is left
				// with an empty list.
				ArrayList<String> relatedclasstables = classtables.get(relatedclassname.toLowerCase());

				if (relatedclasstables != null) {
					for (String table : relatedclasstables) {

						// The related class name keeps its original case. A table reached from
						// several rows keeps the last name.
						tablesRelatedClass.put(table, relatedclassname);

						classtablenames.add(table);
						relatedTableKeys.put(table, keyid);

					}
				}
			}
		}

		// Runs after both passes, so it replaces any "component" list loaded from the database.
		classtablenames = new ArrayList<String>(2);
		classtablenames.add("Component_Properties");
		classtablenames.add("Component_quantities");
		classtables.put("component", classtablenames);
		res.close();
	}

	/**
	 * Returns the name of the primary key of the table
	 * 
	 * @param className
	 *            Name of class
	 * @param tableName
	 *            Name of table
	 * @return The name of the key for the table
	 */
	@Override
	public String getObjectTableId(String className, String tableName) {
		// Component uses a fixed rule, ignoring case: the "Components" table is keyed by
		// component_id and every other table by _component_id.
		if (className.equalsIgnoreCase("Component")) {
			if (tableName.equalsIgnoreCase("Components"))
				return "component_id";
			else
				return "_component_id";
		}

		return tableKeys.get(tableName);
	}

	@Override
	public String getRelatedTableId(String className, String tableName) {
		if (className.equalsIgnoreCase("Component")) {
			if (tableName.equalsIgnoreCase("Components"))
				return "component_id";
			else
				return "_component_id";
		}

		return relatedTableKeys.get(tableName);
	}

	/**
	 * Get a list of table names associated with a class
	 * 
	 * @param className
	 *            Name of class
	 * @return An array of table names
	 */
	@Override
	public String[] getClassRelatedTableNames(String className) {
		// Returns null while no project is open or after loading failed.
		if (!active)
			return null;

		ArrayList<String> tables = classtables.get(className.toLowerCase());
		if (tables == null)
			return null;
		return tables.toArray(new String[tables.size()]);
	}

	/**
	 * Return the original class name from the table name. This is suitable for tables that are linked to more than one class so the actual class is not in the table
	 * name
	 * 
	 * @param tableName
	 *            The table name
	 * @return Original class name
	 */
	@Override
	public String getTableOriginalClass(String tableName) {
		return tablesRelatedClass.get(tableName);
	}



}
