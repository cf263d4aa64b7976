/*
 * Keeps calculated-field definitions per class in two parallel maps, one of CClassCalculatedField
 * objects keyed by CClass and one of persisted CClassCalculatedFieldData records keyed by class
 * name. postInit resolves the class, table and DAO managers and registers this object as a DAO
 * handler. The DAO then feeds records back through load and delete. start registers a data-object
 * Controller and drops both map entries when the class manager reports a class removal. Setters
 * and the Controller write to both maps and forward to the DAO manager. Listeners hear about each
 * setClassCalculatedField call.
 */
package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.classcalculatedfield.base.CClassCalculatedFieldData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerEvent;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.cclass.IClassManagerListener;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedField;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedFieldManagerException;
import com.selveria.c3d.core.classcalculatedfield.IClassCalculatedFieldManager;
import com.selveria.c3d.core.classcalculatedfield.IClassCalculatedFieldManagerListener;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CClassCalculatedFieldManager extends CAppObject implements IClassCalculatedFieldManager, IClassCalculatedFieldDAOHandler {

	/**
	 * These context handles stay null until postInit, and most lookups dereference them without a
	 * check, so postInit must run before those methods are called.
	 */
	private IContextObject classManager = null;
	private IContextObject classCalculatedFieldDAOManager = null;
	private IContextObject tableManager = null;
	private ArrayList<IClassCalculatedFieldManagerListener> listeners = new ArrayList<IClassCalculatedFieldManagerListener>();
	/**
	 * Holds the in-memory field objects per class. Entries are appended and never de-duplicated
	 * here, so two fields with the same name can sit in one class's list; the lookup methods
	 * return the first case-insensitive match.
	 */
	private HashMap<CClass, ArrayList<CClassCalculatedField>> keysMap = new HashMap<CClass, ArrayList<CClassCalculatedField>>();
	/**
	 * Holds the persisted records per class name. Its entries are added and dropped alongside
	 * keysMap's, but its lists come from the DAO and need not hold the same entries.
	 */
	private HashMap<String, ArrayList<CClassCalculatedFieldData>> classCalculatedFieldMap = new HashMap<String, ArrayList<CClassCalculatedFieldData>>();

	public CClassCalculatedFieldManager() {
	}

	/**
	 * Fails with CObjectMissingException naming the first missing dependency, checked in this
	 * order: class manager, table manager, DAO manager.
	 */
	public void postInit() throws Exception {
		super.postInit();

		classManager = getContextObject("CLASS_MANAGER");
		if (classManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Class Manager");
			throw exception;
		}

		tableManager = getContextObject("TABLE_MANAGER");
		if (tableManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Table Manager");
			throw exception;
		}

		// The DAO manager's context name is read from the "dao" attribute of the current
		// configuration element, so without that element or attribute startup fails below.
		CReaderObject ro = getCurrentReaderObject();
		if (ro != null) {
			String attrb = ro.getAttribute("dao");
			if (attrb != null) {
				classCalculatedFieldDAOManager = getContextObject(attrb);
			}
		}

		// Once found, the DAO manager is given this object as a handler, which is how it reaches
		// load, delete and reset.
		if (classCalculatedFieldDAOManager == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Class Calculated Field DAO Manager");
			throw exception;
		}

		((IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager.getObject()).addDAOHandler(this);

	}

	/**
	 * The Controller registers itself in its constructor, so nothing here keeps a reference to it.
	 */
	public void start() throws Exception {
		super.start();

		addController();

		if (classManager != null) {
			((IClassManager) classManager.getObject()).addClassListener(new IClassManagerListener() {

				public void classChanged(CClassManagerEvent e) {
					// A removed class loses its entries in both maps. The DAO is not told, so
					// persisted records are left as they are.
					if (e.getEventType() == CClassManagerEvent.CLASS_REMOVED) {
						CClass eventClass = e.getEventClass();
						classCalculatedFieldMap.remove(eventClass.getName());
						keysMap.remove(eventClass);
					}
				}

			});
		}
	}

	private void addController() {
		new Controller();
	}

	/**
	 * Returns null, not an empty array, both when the class is unknown and when it has no fields.
	 * The result is a new array, so changing it does not touch keysMap.
	 */
	public CClassCalculatedField[] getClassCalculatedFields(String className) {

		IClassManager classMgr = (IClassManager) classManager.getObject();
		CClass cc = classMgr.getClass(className);

		if (cc == null) {
			return null;
		}

		ArrayList list = (ArrayList) keysMap.get(cc);

		if (list == null) {
			return null;
		}

		return (CClassCalculatedField[]) list.toArray(new CClassCalculatedField[list.size()]);

	}

	public CClassCalculatedField[] getClassCalculatedFields(CClass cc) {

		if (cc == null) {
			return null;
		}

		ArrayList list = (ArrayList) keysMap.get(cc);

		if (list == null) {
			return null;
		}

		return (CClassCalculatedField[]) list.toArray(new CClassCalculatedField[list.size()]);

	}

	/**
	 * Flattens every class's list into one array. The order follows HashMap iteration and so is
	 * not the insertion order.
	 */
	public CClassCalculatedField[] getClassCalculatedFields() {
		ArrayList list = new ArrayList();
		Iterator iterator = keysMap.values().iterator();
		while (iterator.hasNext()) {
			ArrayList list2 = (ArrayList) iterator.next();
			Iterator iterator2 = list2.iterator();
			while (iterator2.hasNext()) {
				list.add(iterator2.next());
			}
		}
		return (CClassCalculatedField[]) list.toArray(new CClassCalculatedField[list.size()]);
	}

	/**
	 * Always appends a new field object to the class's list, even if a field of that name already
	 * exists, then brings the persisted records in line and notifies listeners.
	 */
	public CClassCalculatedField setClassCalculatedField(CClass cc, ITable table, String name, String expression, String javaScript) {
		CClassCalculatedField ccf = new ClassCalculatedField(cc.getName(), table, name, expression, javaScript);
		ArrayList list = (ArrayList) keysMap.get(cc);
		if (list == null) {
			list = new ArrayList();
		} else {
			keysMap.remove(cc);
		}
		list.add(ccf);
		keysMap.put(cc, list);

		// Takes this branch when records already exist for the class name.
		if (classCalculatedFieldMap.get(cc.getName()) != null) {
			ArrayList<CClassCalculatedFieldData> calcFields = (ArrayList) classCalculatedFieldMap.get(cc.getName());
			boolean exists = false;
			for (CClassCalculatedFieldData ccfd : calcFields) {
				// Expressions are compared ignoring case. For example, an existing record "A+B"
				// blocks persisting a new field "a+b", though the field object was still appended
				// above.
				if (ccfd.getExpression().equalsIgnoreCase(ccf.getExpression())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				IClassCalculatedFieldDAOManager dao = (IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager.getObject();
				try {
					ArrayList<CClassCalculatedFieldData> list2 = classCalculatedFieldMap.get(cc.getName());
					if ((list2) == null) {
						list2 = new ArrayList();
					} else {
						classCalculatedFieldMap.remove(cc.getName());
					}
					// The DAO's returned list replaces the class's records wholesale rather than
					// being merged with the old list.
					ArrayList<CClassCalculatedFieldData> daoList = dao.updateClassCalculatedFieldData(ccf);
					classCalculatedFieldMap.put(cc.getName(), daoList);

				} catch (CClassCalculatedFieldManagerException e) {
					// On a DAO failure the previous record list is put back, so the map is
					// unchanged.
					classCalculatedFieldMap.put(cc.getName(), calcFields);
				}
			}
		} else {
			IClassCalculatedFieldDAOManager dao = (IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager.getObject();
			CClassCalculatedFieldData classCalcField = null;
			try {
				// A failed create is swallowed and leaves classCalcField null.
				classCalcField = dao.createClassCalculatedFieldData(ccf);
			} catch (CClassCalculatedFieldManagerException e) {
			}
			ArrayList<CClassCalculatedFieldData> list2 = classCalculatedFieldMap.get(cc.getName());
			if (list2 == null) {
				list2 = new ArrayList();
			} else {
				classCalculatedFieldMap.remove(cc.getName());
			}
			// With no record created, no map entry is written, and the class stays absent from
			// classCalculatedFieldMap.
			if (classCalcField != null) {
				list2.add(classCalcField);
				classCalculatedFieldMap.put(cc.getName(), list2);
			}
		}

		// Listeners are notified whether or not persistence succeeded.
		Iterator<IClassCalculatedFieldManagerListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			IClassCalculatedFieldManagerListener l = iterator.next();
			l.classCalculatedFieldChanged(cc, ccf);
		}
		return ccf;
	}

	/**
	 * Deletes each persisted record through the DAO, stopping silently at the first failure, then
	 * always drops the class's field objects.
	 */
	public void dropClassCalculatedField(CClass cc) {
        ArrayList<CClassCalculatedFieldData> list = classCalculatedFieldMap.get(cc.getName());
        if (list != null) {
            try {
                Iterator<CClassCalculatedFieldData> iterator = list.iterator();
                while (iterator.hasNext()) {
                    ((IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager.getObject()).
                            deleteClassCalculatedFieldData(iterator.next());
                    // The map entry goes after the first successful delete. If that first delete
                    // throws, the entry stays, yet keysMap is cleared below anyway.
                    classCalculatedFieldMap.remove(cc.getName());
                }
            } catch (CClassCalculatedFieldManagerException e) {
            }
        }
        keysMap.remove(cc);
    }

	public void dropClassCalculatedField(String className) {
		 ArrayList<CClassCalculatedFieldData> list = classCalculatedFieldMap.get(className);
	        if (list != null) {
	            try {
	                Iterator<CClassCalculatedFieldData> iterator = list.iterator();
	                while (iterator.hasNext()) {
	                    ((IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager.getObject()).
	                            deleteClassCalculatedFieldData(iterator.next());
	                    classCalculatedFieldMap.remove(className);
	                }
	            } catch (CClassCalculatedFieldManagerException e) {
	            }
	        }
	        // If the name no longer resolves, cc is null and nothing is removed from keysMap.
	        IClassManager classMgr = (IClassManager) classManager.getObject();
			CClass cc = classMgr.getClass(className);
			keysMap.remove(cc);
	}

	public void addClassCalculatedFieldManagerListener(IClassCalculatedFieldManagerListener l) {
		listeners.add(l);
	}

	public void removeClassCalculatedFieldManagerListener(IClassCalculatedFieldManagerListener l) {
		listeners.remove(l);
	}

	/**
	 * Field names match ignoring case. A null class, a null name or a class with no list gives
	 * false.
	 */
	public boolean isCalculatedField(CClass cc, String fieldName) {
		boolean isCalcField = false;
		if (cc != null && fieldName != null) {
			ArrayList list = (ArrayList) keysMap.get(cc);
			if (list == null) {
				return false;
			}
			Iterator<CClassCalculatedField> iterator = list.iterator();
			while (iterator.hasNext()) {
				CClassCalculatedField ccf = iterator.next();
				if (fieldName.equalsIgnoreCase(ccf.getField())) {
					isCalcField = true;
					break;
				}
			}
		}
		return isCalcField;
	}

	public boolean isCalculatedField(String className, String fieldName) {
		IClassManager classMgr = (IClassManager) classManager.getObject();
		CClass cc = classMgr.getClass(className);
		boolean isCalcField = false;
		if (cc != null && fieldName != null) {
			ArrayList list = (ArrayList) keysMap.get(cc);
			if (list == null) {
				return false;
			}
			Iterator<CClassCalculatedField> iterator = list.iterator();
			while (iterator.hasNext()) {
				CClassCalculatedField ccf = iterator.next();
				if (fieldName.equalsIgnoreCase(ccf.getField())) {
					isCalcField = true;
					break;
				}
			}
		}
		return isCalcField;
	}

	/**
	 * Returns the expression of the first field whose name matches ignoring case, or null if none
	 * matches.
	 */
	public String getCalculatedFieldExpression(CClass cc, String fieldName) {
		if (cc != null && fieldName != null) {
			ArrayList<CClassCalculatedField> list = keysMap.get(cc);
			if (list == null) {
				return null;
			}
			Iterator<CClassCalculatedField> iterator = list.iterator();
			while (iterator.hasNext()) {
				CClassCalculatedField ccf = iterator.next();
				if (fieldName.equalsIgnoreCase(ccf.getField())) {
					return ccf.getExpression();
				}
			}
		}
		return null;
	}

	public String getCalculatedFieldJavaScript(CClass cc, String fieldName) {
		if (cc != null && fieldName != null) {
			ArrayList list = (ArrayList) keysMap.get(cc);
			if (list == null) {
				return null;
			}
			Iterator<CClassCalculatedField> iterator = list.iterator();
			while (iterator.hasNext()) {
				CClassCalculatedField ccf = iterator.next();
				if (fieldName.equalsIgnoreCase(ccf.getField())) {
					return ccf.getJavaScript();
				}
			}
		}
		return null;
	}

	/**
	 * Appends each record to both maps under the resolved class. A record with a null class name,
	 * or a class the class manager does not know, is skipped without error.
	 */
	public void load(CClassCalculatedFieldData[] ccfd) throws Exception {
		Exception ex = null;
		boolean exceptionThrown = false;
		for (int i = 0, n = ccfd.length; i < n; i++) {
			try {
				CClassCalculatedFieldData classCalcField = ccfd[i];
				String className = classCalcField.getClassName();
				if (className != null) {
					IClassManager classMgr = (IClassManager) classManager.getObject();
					CClass cc = classMgr.getClass(className);
					if (cc != null) {
						ArrayList<CClassCalculatedFieldData> list = (ArrayList) classCalculatedFieldMap.get(cc.getName());
						if (list == null) {
							list = new ArrayList();
							classCalculatedFieldMap.remove(cc.getName());
						}
						list.add(classCalcField);
						classCalculatedFieldMap.put(cc.getName(), list);
						ITableManager tableMgr = (ITableManager) tableManager.getObject();
						// The table is looked up by its stored name, so the new field object may
						// hold whatever findTable gives for a missing table.
						ITable table = tableMgr.findTable(classCalcField.getTableName());
						CClassCalculatedField ccf = new ClassCalculatedField(classCalcField.getClassName(), table, classCalcField.getField(), classCalcField.getExpression(), classCalcField.getJavaScript());
						ArrayList<CClassCalculatedField> ccfList = keysMap.get(cc);
						if (ccfList == null) {
							ccfList = new ArrayList<CClassCalculatedField>();
							keysMap.remove(cc);
						}
						ccfList.add(ccf);
						keysMap.put(cc, ccfList);
					} else {
						continue;
					}
				}
			} catch (Exception e) {
				ex = e;
				exceptionThrown = true;
			}

			// The check runs inside the loop, so the first failing record stops the load. Earlier
			// records stay in the maps and later ones are never read.
			if (exceptionThrown) {
			    CClassCalculatedFieldManagerException exception = new CClassCalculatedFieldManagerException();
                exception.setMessage(CI18n.getString("Some or All Calculated Fields were not propertly loaded"));
                exception.setPreviousException(ex);
                throw exception;
            }
		}
	}

	/**
	 * DAO callback. It drops every entry for the record's class in both maps, not just the one
	 * record.
	 */
	public void delete(CClassCalculatedFieldData ccf) throws Exception {
		classCalculatedFieldMap.remove(ccf.getClassName());
		String className = ccf.getClassName();
		IClassManager classMgr = (IClassManager) classManager.getObject();
		CClass cc = classMgr.getClass(className);
		keysMap.remove(cc);
	}

	/**
	 * Empties both maps, for example when the DAO's catalog is freed.
	 */
	public void reset() {
		keysMap.clear();
		classCalculatedFieldMap.clear();
	}

	/**
	 * Plugs calculated fields into the central data-object manager, which hands over objects it
	 * has checked with handles.
	 */
	class Controller implements IDataObjectController {

		/**
		 * Resolved when the Controller is built in start. If absent, the Controller never
		 * registers and is unused.
		 */
		private IContextObject dataObjectsCentralManager = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");

		Controller() {
			if (dataObjectsCentralManager != null) {
				((IDataObjectsCentralManager) dataObjectsCentralManager.getObject()).addDataObjectController(this);
			}
		}

		public boolean handles(Object object) {
			return (object instanceof CClassCalculatedField);
		}

		/**
		 * Answers true once the class has any field list at all; the field named in the object is
		 * not checked.
		 */
		public boolean isDataObjectDefined(Object name) throws CDataObjectException {
			CClassCalculatedField ccField = (CClassCalculatedField) name;
			if (ccField != null && ccField.getClassName() != null) {
				IClassManager classMgr = (IClassManager) classManager.getObject();
				CClass cc = classMgr.getClass(ccField.getClassName());
				if (cc == null) {
					return false;
				}
				boolean exists = false;
				ArrayList list = (ArrayList) keysMap.get(cc);
				if (list != null) {
					exists = true;
				}
				return exists;
			}
			return false;
		}

		/**
		 * Copies the given field into a new ClassCalculatedField and a data record, appends both
		 * to the maps, then persists through the DAO. The DAO result is returned.
		 */
		public Object saveDataObject(Object object) throws CDataObjectException {
			try {
				CClassCalculatedField cdo = (CClassCalculatedField) object;
				IClassManager classMgr = (IClassManager) classManager.getObject();
				CClass cc = classMgr.getClass(cdo.getClassName());
				CClassCalculatedField ccf = new ClassCalculatedField(cdo.getClassName(), cdo.getTable(), cdo.getField(), cdo.getExpression(), cdo.getJavaScript());
				// The table's name is read here, so a field with no table or an unknown class
				// fails and is reported as CDataObjectException.
				CClassCalculatedFieldData ccfd = new CClassCalculatedFieldData(ccf.getClassName(), ccf.getTable().getName(), ccf.getField(), ccf.getExpression(), ccf.getJavaScript());
				ArrayList<CClassCalculatedFieldData> list = classCalculatedFieldMap.get(cc.getName());
				ArrayList<CClassCalculatedField> ccfList = keysMap.get(cc);
				if (list != null) {
					list.add(ccfd);
				    classCalculatedFieldMap.remove(cc.getName());
				} else {
				    list = new ArrayList();
				    list.add(ccfd);
				}
				if (ccfList != null) {
					ccfList.add(ccf);
					keysMap.remove(cc);
				} else {
					ccfList = new ArrayList();
					ccfList.add(ccf);
				}
				// Both maps are updated before the DAO call, so a failing create still leaves the
				// new entries in memory.
				classCalculatedFieldMap.put(cc.getName(), list);
				keysMap.put(cc, ccfList);
				IClassCalculatedFieldDAOManager dao = (IClassCalculatedFieldDAOManager) classCalculatedFieldDAOManager
						.getObject();
				return dao.createClassCalculatedFieldData(ccf);

			} catch (Exception e) {
				// Any failure comes back as CDataObjectException carrying the original message and
				// cause.
				final CDataObjectException exc = new CDataObjectException();
				exc.setMessage(e.getMessage());
				exc.setPreviousException(e);
				throw exc;
			}
		}

		/**
		 * Saves in order; the first failure propagates, and objects saved before it stay saved.
		 */
		public Object[] saveDataObjects(Object[] objects) throws CDataObjectException {
			Object[] calculatedFieldObjs = new Object[objects.length];
			for (int i = 0; i < objects.length; i++) {
				calculatedFieldObjs[i] = saveDataObject(objects[i]);
			}
			return calculatedFieldObjs;
		}

		/**
		 * Calculated fields declare no dependencies; callers get null rather than an empty array.
		 */
		public Object[] getDependencies(Object object) throws CDataObjectException {
			return null;
		}

	}

	/**
	 * Mutable value holder for one calculated field, used for every field object this manager
	 * builds.
	 */
	class ClassCalculatedField extends CClassCalculatedField {

		private String className = null;
		private ITable table = null;
		private String fieldName = null;
		private String expression = null;
		private String javaScript = null;

		public ClassCalculatedField(String className, ITable table, String fieldName, String expression, String javaScript) {
			this.className = className;
			this.table = table;
			this.fieldName = fieldName;
			this.expression = expression;
			this.javaScript = javaScript;
		}

		public String getClassName() {
			return className;
		}

		public ITable getTable() {
			return table;
		}

		public String getField() {
			return fieldName;
		}

		public String getExpression() {
			return expression;
		}

		public String getJavaScript() {
			return javaScript;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public void setTable(ITable table) {
			this.table = table;
		}

		public void setFieldName(String name) {
			this.fieldName = name;
		}

		public void setExpression(String expression) {
			this.expression = expression;
		}

		public void setJavaScript(String js) {
			this.javaScript = js;
		}

	}

}
