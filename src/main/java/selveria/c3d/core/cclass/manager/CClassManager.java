/*
 * Keeps an in-memory registry of classes in two case-insensitive name maps: persisted classes
 * backed by a DAO, and system classes that live only in memory. init resolves the DAO named by the
 * "dao" config attribute and the collaborating managers, then registers this object as a DAO
 * handler so the DAO can push records through load and delete; start then registers a data-object
 * controller. Create and drop operations check both maps, write through the DAO, update a map and
 * then notify listeners with added or removed events. Each class object resolves its parent by
 * name through the "CLASS_MANAGER" context object, so hierarchy queries walk parent names back
 * into a name lookup.
 */
package selveria.c3d.core.cclass.manager;

import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerEvent;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.cclass.IClassManagerListener;
import com.selveria.c3d.core.cclass.IDAOHandler;
import com.selveria.c3d.core.cclass.IManagerDAO;
import com.selveria.c3d.core.classcalculatedfield.IClassCalculatedFieldManager;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.volumetricclass.CVolumetricClass;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CClassManager extends CAppObject implements IClassManager, IDAOHandler {
	/**
	 * Keys compare with String.CASE_INSENSITIVE_ORDER, so "Room" and "room" are one key. Both
	 * creation paths check both maps first, so a name they create lives in only one of them.
	 */
	private TreeMap<String, CClass> classTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * System classes are never handed to the DAO and hold no CClassData.
	 */
	private TreeMap<String, CClass> systemClassesTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private IClassViewManager classViewManager;
	private IClassRelationManager classRelationManager;
	/**
	 * Listeners are called synchronously in the order they were added; duplicates are allowed.
	 */
	private ArrayList<IClassManagerListener> listeners = new ArrayList<>(10);
	/**
	 * Context object wrapping the IManagerDAO; getObject is called again at each use rather than
	 * cached.
	 */
	private IContextObject classManagerDAO;
	private ISearchEngine searchEngine;
	/**
	 * The volumetric, calculated-field and defaults managers are looked up with getObjectNoError
	 * and are null-checked wherever they are used.
	 */
	private IVolumetricClassManager volumetricClassManager;
	private IClassCalculatedFieldManager classCalculateFieldManager;
	private IClassDefaultsManager classDefaultsManager;

	/**
	 * Must run before any create, drop or load call, because those dereference classManagerDAO
	 * without a null test.
	 */
	public void init() throws Exception {
		super.init();
		// we obtain the DAO to persist
		CReaderObject readerObject = getCurrentReaderObject();
		if (readerObject != null) {
			String dao = readerObject.getAttribute("dao");
			if (dao != null) {
				this.classManagerDAO = getContextObject(dao);
			}
		}
		// No config, no "dao" attribute or an unresolved name all end here with a
		// CObjectMissingException named "Class Manager DAO".
		if (this.classManagerDAO == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Class Manager DAO");
			throw exception;
		}
		// We here obtain All neccesary dependencies only to work
		this.classViewManager = getObject(IClassViewManager.class);
		this.classRelationManager = getObject(IClassRelationManager.class);
		this.searchEngine = getObjectNoError(ISearchEngine.class);
		this.classDefaultsManager = getObjectNoError(IClassDefaultsManager.class);
		this.volumetricClassManager = getObjectNoError(IVolumetricClassManager.class);
		this.classCalculateFieldManager = getObjectNoError(IClassCalculatedFieldManager.class);

		// We register this as a DAO handler
		((IManagerDAO) this.classManagerDAO.getObject()).addDAOHandler(this);
	}

	/**
	 * The controller is registered only after super.start, so a manager that is initialised but
	 * never started registers no controller.
	 */
	public void start() throws Exception {
		super.start();
		addController();
	}

	private void addController() {
		// The constructor registers itself with the central manager, and no reference is kept
		// here.
		new Controller();
	}

	public CClassData toData(CClass cclass) {
		return new CClassData(cclass);
	}

	/**
	 * Removes a system class from the class list. System classes are not persisted
	 * and are only available in memory.
	 * 
	 * @exception com.selveria.c3d.core.cclass.CClassManagerException
	 *                if the class still has dependencies
	 */
	public void unregisterSystemClass(String className) throws CClassManagerException {
		// An unknown name is ignored with no error and no event.
		CClassIMP cclass = (CClassIMP) this.systemClassesTable.get(className);
		if (cclass != null) {
			// Any non-null result from any of the checks below counts as a dependency; the first
			// match does not stop the other checks.
			boolean hasDependencies = false;
			// check for children classes.
			if (getChildrenClasses(cclass) != null)
				hasDependencies = true;
			// check for class views.
			if (this.classViewManager != null)
				if (this.classViewManager.getClassViews(cclass) != null)
					hasDependencies = true;
			// check fro relations
			if (this.classRelationManager != null) {
				// Only relations that start from this class are checked here.
				if (this.classRelationManager.findRelationsFromClass(null, cclass) != null) {
					hasDependencies = true;
				}
			}
			// check for containers
			if (this.searchEngine != null) {
				CContainer[] containers = this.searchEngine.getContainers(className);
				if (containers != null)
					hasDependencies = true;
			}
			if (hasDependencies) {
				CClassManagerException exception = new CClassManagerException();
				exception.setMessage(CI18n.getString("Can't unregister a parent class"));
				throw exception;
			}
			// Reached only when no dependency was found; on the throw above the map is left
			// unchanged.
			this.systemClassesTable.remove(className);
			fireClassListener(CClassManagerEvent.CLASS_REMOVED, cclass);
		}
	}

	/**
	 * System classes are not persisted and are only available in memory.
	 * 
	 * @exception com.selveria.c3d.core.cclass.CClassManagerException
	 *                if the class already exists or can't be created
	 */
	public CClass registerSystemClass(String className, CClass parentClass, String description)
			throws CClassManagerException {
		// We have two tables to check if a class exists or not
		if (this.classTable.get(className) != null || this.systemClassesTable.get(className) != null) {
			CClassManagerException exception = new CClassManagerException();
			exception.setMessage(CI18n.getString("Class already exists"));
			throw exception;
		}
		try {
			// Built from plain fields rather than CClassData, so getClassData returns null for
			// system classes.
			CClassIMP cclass = new CClassIMP();
			cclass.setName(className);
			if (parentClass != null)
				cclass.setParent(parentClass.getName());
			cclass.setDescription(description);
			// setSession can throw if the context lookup fails; that is wrapped as "Error Creating
			// Class" before anything is put in the map.
			cclass.setSession(this.context);
			this.systemClassesTable.put(className, cclass);
			fireClassListener(CClassManagerEvent.CLASS_ADDED, (CClass) cclass);
			return cclass;
		} catch (Exception exception) {
			CClassManagerException e = new CClassManagerException();
			e.setMessage(CI18n.getString("Error Creating Class"));
			e.setPreviousException(exception);
			throw e;
		}
	}

	public boolean isSystemClass(String className) {
		// Needed because the case-insensitive comparator throws NullPointerException on a null
		// key.
		if (className == null) {
			return false;
		}
		return this.systemClassesTable.containsKey(className);
	}

	public CClass createClass(String className, CClass parentClass, String description) throws CClassManagerException {
		// Delegates with imported set to false.
		return createClass(className, parentClass, description, false);
	}

	public CClass createClass(String className, CClass parentClass, String description, boolean imported)
			throws CClassManagerException {
		// We have two tables to check if a class exists or not
		if (this.classTable.get(className) != null || this.systemClassesTable.get(className) != null) {
			CClassManagerException exception = new CClassManagerException();
			exception.setMessage(CI18n.getString("Class already exists"));
			throw exception;
		}

		// Order matters: the DAO creates the record first, and only on success is the class put in
		// the map and the event fired. A DAO failure leaves the map unchanged and reuses the
		// cause's message.
		IManagerDAO classManagerDAOObject = (IManagerDAO) this.classManagerDAO.getObject();
		try {
			CClassData classData = null;
			if (parentClass != null)
				classData = classManagerDAOObject.createClassData(className, description, parentClass.getName(),
						imported);
			else
				classData = classManagerDAOObject.createClassData(className, description, null, imported);
			CClassIMP cclass = new CClassIMP();
			cclass.setClassData(classData);
			cclass.setSession(this.context);
			this.classTable.put(className, cclass);
			fireClassListener(CClassManagerEvent.CLASS_ADDED, (CClass) cclass);
			return cclass;
		} catch (Exception exception) {
			CClassManagerException e = new CClassManagerException();
			e.setMessage(exception.getMessage());
			e.setPreviousException(exception);
			throw e;
		}
	}

	/**
	 * Persisted classes come first in case-insensitive key order, then system classes in their key
	 * order; each call builds a new array.
	 */
	public CClass[] getClasses() {
		Iterator<String> keyIterator = this.classTable.keySet().iterator();
		ArrayList<CClass> list = new ArrayList<>(10);
		while (keyIterator.hasNext()) {
			Object key = keyIterator.next();
			CClass cclass = this.classTable.get(key);
			list.add(cclass);
		}
		for (Object key : this.systemClassesTable.keySet()) {
			CClass cclass = this.systemClassesTable.get(key);
			list.add(cclass);
		}
		CClass[] classList = new CClass[list.size()];
		list.toArray(classList);
		return classList;
	}

	/**
	 * Returns system classes first, then persisted classes sorted by name ignoring case.
	 */
	@Override
	public CClass[] getSortedClasses() {

		// First, we need to obtain all class in order to be sorted correctly
		Iterator<String> unSortedKeyIterator = this.classTable.keySet().iterator();
		ArrayList<CClass> unSortedListClasses = new ArrayList<>(10);
		while (unSortedKeyIterator.hasNext()) {
			Object key = unSortedKeyIterator.next();
			CClass cclass = this.classTable.get(key);
			unSortedListClasses.add(cclass);
		}

		// bubbling to ensure order by name
		boolean swapMade = true;
		// Each pass i shortens the scanned range by one, and the loop stops after a pass with no
		// swaps. Example: [b, A] compares "A" to "b", swaps to [A, b], and the next pass makes no
		// swap.
		for (int i = 1; swapMade; i++) {
			swapMade = false;
			for (int j = 0; j < unSortedListClasses.size() - i; j++) {
				// Positions holding a system-class name are never swapped from the left.
				if (isSystemClass(unSortedListClasses.get(j).getName()))
					continue;
				if (unSortedListClasses.get(j + 1).getName()
						.compareToIgnoreCase(unSortedListClasses.get(j).getName()) < 0) {
					CClass tempObject = unSortedListClasses.get(j);
					unSortedListClasses.set(j, unSortedListClasses.get(j + 1));
					unSortedListClasses.set((j + 1), tempObject);
					swapMade = true;
				}
			}
		}

		// Starts with system classes so they stay ahead of all persisted ones.
		ArrayList<CClass> sortedListSystemClasses = new ArrayList<>();

		for (Object key : this.systemClassesTable.keySet()) {
			sortedListSystemClasses.add(this.systemClassesTable.get(key));
		}

		for (int i = 0; i < unSortedListClasses.size(); i++) {
			sortedListSystemClasses.add(unSortedListClasses.get(i));
		}

		CClass[] classList = new CClass[sortedListSystemClasses.size()];
		sortedListSystemClasses.toArray(classList);

		return classList;
	}

	/**
	 * Returns the direct children of a class, or the root classes when the parent
	 * is null. Returns null if there are none.
	 * 
	 * @exception com.selveria.c3d.core.cclass.CClassManagerException
	 *                The exception description.
	 */
	public CClass[] getChildrenClasses(CClass parentClass) throws CClassManagerException {
		// Works over getClasses, so system classes are included. Parents match through
		// CClassIMP.equals, which compares names case-sensitively.
		CClass[] classes = getClasses();
		int len = classes.length;
		ArrayList<CClass> list = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			CClass cclass = classes[i];
			CClass pclass = cclass.getParentClass();
			if (pclass == null && parentClass == null)
				list.add(cclass);
			if (pclass != null && parentClass != null)
				if (pclass.equals(parentClass))
					list.add(cclass);
		}
		len = list.size();
		// Null rather than an empty array, which is what the dependency checks in this file test
		// for.
		if (len == 0)
			return null;
		CClass[] newClasses = new CClass[len];
		list.toArray(newClasses);
		return newClasses;
	}

	/**
	 * Returns true if 'subClass' is a subclass of 'parentClass'. When
	 * 'parentClass' is null, returns true if 'subClass' is a known class.
	 * 
	 * @exception CClassManagerException
	 *                if the classes can't be read
	 */
	public boolean isSubClassOf(CClass subClass, CClass parentClass) throws CClassManagerException {
		if (subClass == null)
			return false;
		if (parentClass == null) {
			// With no parent, a name lookup in both maps decides the result.
			if (getClass(subClass.getName()) != null)
				return true;
			else
				return false;
		} else {
			// The ancestor walk starts at the parent, so a class is never a subclass of itself.
			// Example: C under B under A, isSubClassOf(C, A) checks B, then A, and returns true.
			CClass[] classes = getClasses();
			for (CClass cc : classes) {
				if (cc.equals(subClass)) {
					CClass pclass = cc.getParentClass();
					while (pclass != null) {
						if (pclass.equals(parentClass))
							return true;
						pclass = pclass.getParentClass();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns all sub classes from a parent class
	 * 
	 * @exception CClassManagerException
	 *                if the classes can't be read
	 */
	public CClass[] getAllSubClasses(CClass parentClass) throws CClassManagerException {
		// A null parent returns every class, roots included.
		CClass[] classes = getClasses();
		if (parentClass == null)
			return classes;
		int len = classes.length;
		ArrayList<CClass> list = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			CClass cc = classes[i];
			CClass pclass = cc.getParentClass();
			// Each class is added once, at the ancestor that matches. Example: for parent A, C
			// under B under A is added when the walk reaches A.
			while (pclass != null) {
				if (pclass.equals(parentClass))
					list.add(cc);
				pclass = pclass.getParentClass();
			}
		}
		len = list.size();
		if (len == 0)
			return null;
		CClass[] newClasses = new CClass[len];
		list.toArray(newClasses);
		return newClasses;
	}

	/**
	 * Looks up a class by name, system classes first.
	 */
	public CClass getClass(String className) {
		if (className == null)
			return null;
		// System classes win, although the creation paths keep a name out of both maps at once.
		CClass cclass = this.systemClassesTable.get(className);
		if (cclass != null)
			return cclass;
		return this.classTable.get(className);
	}

	/**
	 * Drops a class after checking it has no dependencies.
	 * 
	 * @exception com.selveria.c3d.core.cclass.CClassManagerException
	 *                if the class has dependencies or can't be deleted
	 */
	public CClass dropClass(String className) throws CClassManagerException {

		// System class can't be dropped.
		if (this.systemClassesTable.get(className) != null) {
			CClassManagerException systemException = new CClassManagerException();
			systemException.setMessage(CI18n.getString("Can't drop a system class"));
			throw systemException;
		}

		// An unknown name returns null with no error and no event.
		CClassIMP cclass = (CClassIMP) this.classTable.get(className);
		if (cclass != null) {
			// check for dependencies because it an exception will be raised.
			boolean hasRelations = false;
			// Unlike unregisterSystemClass, relations in both directions count, and containers
			// count only when the array is non-empty.
			if (getChildrenClasses(cclass) != null)
				hasRelations = true;
			if (this.classViewManager != null)
				if (this.classViewManager.getClassViews(cclass) != null)
					hasRelations = true;
			if (this.classRelationManager != null)
				if (this.classRelationManager.findRelationsFromClass(null, cclass) != null
						|| this.classRelationManager.findRelationsToClass(null, cclass) != null) {
					hasRelations = true;
				}
			if (this.searchEngine != null) {
				CContainer[] containers = this.searchEngine.getContainers(className);
				if (containers != null && containers.length > 0)
					hasRelations = true;
			}
			if (hasRelations) {
				CClassManagerException exception = new CClassManagerException();
				exception.setMessage(CI18n.getString("Can't drop class: It has dependencies"));
				throw exception;
			}
			// Remove the data from DAO
			try {
				// The DAO delete runs before any in-memory change, so if it fails the class stays
				// registered and its calculated fields stay untouched.
				IManagerDAO classManagerDAOObject = (IManagerDAO) this.classManagerDAO.getObject();
				classManagerDAOObject.deleteClassData(cclass.getClassData());
			} catch (Exception exception) {
				CClassManagerException e = new CClassManagerException();
				e.setPreviousException(exception);
				e.setMessage(CI18n.getString("Can't Delete Class: {0}", exception.getMessage()));
				throw e;
			}
			if (this.classCalculateFieldManager != null)
				this.classCalculateFieldManager.dropClassCalculatedField(className);
			// Removal and the event come last, after the DAO and calculated-field cleanup.
			this.classTable.remove(className);
			fireClassListener(CClassManagerEvent.CLASS_REMOVED, (CClass) cclass);
		}
		return cclass;
	}

	/**
	 * Skips the system-class guard, the dependency checks and the calculated-field drop; a
	 * system-class name is not in classTable, so it returns null.
	 */
	public CClass dropClassWithoutDependencyCheck(String className) throws CClassManagerException {
		CClassIMP cclass = (CClassIMP) this.classTable.get(className);
		if (cclass != null) {
			// Remove the data from DAO
			try {
				IManagerDAO classManagerDAOObject = (IManagerDAO) this.classManagerDAO.getObject();
				classManagerDAOObject.deleteClassData(cclass.getClassData());
			} catch (Exception exception) {
				CClassManagerException e = new CClassManagerException();
				e.setPreviousException(exception);
				e.setMessage(CI18n.getString("Can't Delete Class: {0}", exception.getMessage()));
				throw e;
			}
			this.classTable.remove(className);
			fireClassListener(CClassManagerEvent.CLASS_REMOVED, (CClass) cclass);
		}
		return cclass;
	}

	/**
	 * Not supported; always throws.
	 * 
	 * @exception CClassManagerException
	 *                always
	 */
	public void modifyClass(String className, String newDescription) throws CClassManagerException {
		CClassManagerException exception = new CClassManagerException();
		exception.setMessage(CI18n.getString("Method not supported"));
		throw exception;
	}

	/**
	 * The same listener may be added twice and is then notified twice; remove drops only one
	 * occurrence.
	 */
	public void addClassListener(IClassManagerListener L) {
		this.listeners.add(L);
	}

	public void removeClassListener(IClassManagerListener L) {
		this.listeners.remove(L);
	}

	/**
	 * The listener count is read once before the loop. An exception from a listener stops the
	 * remaining ones and reaches the caller of the mutating method.
	 */
	private void fireClassListener(int type, CClass cclass) {
		CClassManagerEvent event = new CClassManagerEvent(type, cclass);
		int len = this.listeners.size();
		for (int i = 0; i < len; i++) {
			IClassManagerListener L = this.listeners.get(i);
			L.classChanged(event);
		}
	}

	public void reset() {
		// A snapshot is taken before clearing so removal events can still name each class;
		// listeners already see empty maps. The DAO is not called.
		CClass[] classes = getClasses();
		this.classTable.clear();
		this.systemClassesTable.clear();
		for (CClass cc : classes) {
			fireClassListener(CClassManagerEvent.CLASS_REMOVED, cc);
		}
	}

	/**
	 * Load Method. This method is called for initialization propourses.
	 */
	public void load(CClassData[] cclassDatas) throws Exception {
		// First phase: root records are added at once; records with a parent name wait for the
		// second phase.
		int len = cclassDatas.length;
		ArrayList<CClassData> incompletedList = new ArrayList<>(len);
		Exception exceptionToThrow = null;
		for (int i = 0; i < len; i++) {
			try {
				CClassData classData = cclassDatas[i];
				if (classData.getParentName() == null) {
					// A root whose name matches a system class is skipped silently.
					if (this.systemClassesTable.get(classData.getName()) == null) {
						CClassIMP cclass = new CClassIMP();
						cclass.setClassData(classData);
						cclass.setSession(this.context);
						String className = classData.getName();
						this.classTable.put(className, cclass);
						fireClassListener(CClassManagerEvent.CLASS_ADDED, (CClass) cclass);
					}
				} else
					incompletedList.add(classData);
			} catch (Exception exception) {
				// The failure is recorded and the loop continues; only the last exception is kept.
				exceptionToThrow = exception;
			}
		}
		int i = 0;
		// This phase attaches children once their parent resolves by name. After a removal, the
		// scan restarts at 0. Example: A is loaded and the list is [C (parent B), B
		// (parent A)]. C misses, so i=1. B is added and removed, so i=0. C now finds B and is
		// added. An entry whose parent never resolves is left out without setting an exception.
		while (incompletedList.size() > 0 && i < incompletedList.size()) {
			try {
				CClassData classData = incompletedList.get(i);
				// Found parent in classTable
				if (getClass(classData.getParentName()) != null) {
					CClassIMP cclass = new CClassIMP();
					cclass.setClassData(classData);
					cclass.setSession(this.context);
					String className = classData.getName();
					this.classTable.put(className, cclass);
					fireClassListener(CClassManagerEvent.CLASS_ADDED, (CClass) cclass);
					incompletedList.remove(classData);
					i = 0;
				} else
					i++;
			} catch (Exception exc) {
				exceptionToThrow = exc;
				// A failing entry is dropped so the loop cannot retry it forever.
				incompletedList.remove(i);
				i = 0;
			}
		}
		// Thrown only after both phases, so records that loaded successfully stay registered.
		if (exceptionToThrow != null) {
			CClassManagerException exception = new CClassManagerException();
			exception.setMessage(CI18n.getString("Some or All Classes were not propertly loaded"));
			exception.setPreviousException(exceptionToThrow);
			throw exception;
		}
	}

	/**
	 * DAO-driven removal. The event fires while the class is still in the map, and carries null
	 * when the name is not in classTable.
	 */
	public void delete(CClassData cclassData) {
		String className = cclassData.getName();
		fireClassListener(CClassManagerEvent.CLASS_REMOVED, this.classTable.get(className));
		this.classTable.remove(className);
	}

	// ///////////////////////////////
	// Inner Class
	// //////////////////////////////
	class CClassIMP extends CClass {
		/**
		 * Null for system classes, which are built from plain fields.
		 */
		private CClassData classData;
		/**
		 * Context object rather than the manager, unwrapped at each getParentClass call.
		 */
		private IContextObject classManager;
		protected String name = null;
		protected String description = null;
		protected String parent = null;
		protected boolean imported = false;

		public CClassIMP() {
		}

		public void setSession(IContextManager session) throws Exception {
			// Can throw if the context lookup fails; callers wrap or record that exception.
			this.classManager = session.getContextObject("CLASS_MANAGER");
		}

		public CClassData getClassData() {
			return this.classData;
		}

		/**
		 * Copies values out of the data object, so later changes to it are not reflected in these
		 * fields.
		 */
		public void setClassData(CClassData classData) {
			this.classData = classData;
			setName(classData.getName());
			setDescription(classData.getDescription());
			setParent(classData.getParentName());
			setImported(classData.isImported());
		}

		/**
		 * Get the Class's name. Example: roomClass, premiumLightClass, etc.
		 */
		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Get the Class's Description
		 */
		public String getDescription() {
			return this.description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Falls back to the stored parent name when it cannot be resolved, for example when there
		 * is no session or the parent is unknown.
		 */
		public String getParentClassName() {
			CClass pclass = getParentClass();
			if (pclass == null)
				return this.parent;
			else
				return pclass.getName();
		}

		public void setParent(String parent) {
			this.parent = parent;
		}

		/**
		 * Return the Parent Class of this class
		 */
		public CClass getParentClass() {
			// Resolved by name on every call, so dropping the parent later makes this return null.
			if (this.parent == null)
				return null;
			if (this.classManager != null)
				return ((IClassManager) this.classManager.getObject()).getClass(this.parent);
			return null;
		}

		/**
		 * Gets a String object that represents this object.
		 */
		public String toString() {
			return getName();
		}

		/**
		 * Equality is by name only, case-sensitive, against any CClass implementation.
		 */
		public boolean equals(Object obj) {
			if (obj != null && obj instanceof CClass) {
				String objName = ((CClass) obj).getName();
				if (objName == null)
					return false;
				return objName.equals(getName());
			}
			return false;
		}

		public int hashCode() {
			// Hashes the name alone, matching equals: equal names give equal hashes.
			return new HashCodeBuilder(17, 31).append(getName()).toHashCode();
		}

		@Override
		public boolean isImported() {
			return imported;
		}

		public void setImported(boolean imported) {
			this.imported = imported;
		}
	}

	class Controller implements IDataObjectController {
		private IContextObject dataObjectsCentralManager;

		Controller() {
			// When the central manager is absent the controller is not registered anywhere.
			this.dataObjectsCentralManager = CClassManager.this.getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
			if (this.dataObjectsCentralManager != null)
				((IDataObjectsCentralManager) this.dataObjectsCentralManager.getObject())
						.addDataObjectController((IDataObjectController) this);
		}

		public boolean handles(Object dataObject) {
			// Only instances built by this manager are handled, which makes the casts below hold.
			return dataObject instanceof CClassIMP;
		}

		/**
		 * Returns false when no class has that name, and true when the incoming class and the
		 * registered class have matching parent names up to the root. Example: incoming C under B
		 * under A checks B against B, then A against A, then A has no parent on either side and
		 * returns true.
		 */
		public boolean isDataObjectDefined(Object dataObject) throws CDataObjectException {
			CClassIMP classToCheck = (CClassIMP) dataObject;
			if (classToCheck == null)
				return true;
			CClass cclass = CClassManager.this.getClass(classToCheck.getName());
			if (cclass == null)
				return false;
			CClass classToCheckParent = classToCheck.getParentClass();
			CClass parent = cclass.getParentClass();
			if (classToCheckParent == null && parent == null)
				return true;
			// At least one parent is non-null here. If exactly one is null, the check throws and
			// the name comparison is short-circuited, so getName is never called on null. When
			// both have a parent, their names must match; the check then recurses on the incoming
			// parent.
			if (classToCheckParent == null || parent == null
					|| (classToCheckParent.getName().equals(parent.getName()) == false)) {
				CDataObjectException exception = new CDataObjectException(CDataObjectException.INCOMPATIBLE);
				exception.setMessage("Incompatible Class: Different parent class");
				throw exception;
			}
			// classToCheckParent is non-null here, so recursion ends only at a root or a throw.
			return isDataObjectDefined(classToCheckParent);
		}

		/**
		 * The parent comes first, then the defaults data whenever a defaults manager exists, then
		 * any volumetric class. An empty result gives null, not an empty array.
		 */
		public Object[] getDependencies(Object dataObject) throws CDataObjectException {
			ArrayList<Object> dependencies = new ArrayList<>();
			CClassIMP classToCheck = (CClassIMP) dataObject;
			if (classToCheck.getParentClass() != null)
				dependencies.add(classToCheck.getParentClass());
			if (classDefaultsManager != null) {
				dependencies.add(classDefaultsManager.getClassDefaultsData(classToCheck.getName()));
			}
			if (volumetricClassManager != null) {
				CVolumetricClass volumetricClass = volumetricClassManager
						.getVolumetricClass(classToCheck.getName());
				if (volumetricClass != null)
					dependencies.add(volumetricClass);
			}
			if (dependencies.size() == 0)
				return null;
			return dependencies.toArray();
		}

		public Object saveDataObject(Object dataObject) throws CDataObjectException {
			try {
				CClass classToCheck = (CClass) dataObject;
				// Goes through createClass, so a name already present fails and becomes a
				// CDataObjectException with the same message. A parent that does not resolve here
				// is passed as null, and the class is then created as a root.
				return createClass(classToCheck.getName(), classToCheck.getParentClass(),
						classToCheck.getDescription(), classToCheck.isImported());
			} catch (Exception exception) {
				CDataObjectException e = new CDataObjectException();
				e.setMessage(exception.getMessage());
				e.setPreviousException(exception);
				throw e;
			}
		}

		public Object[] saveDataObjects(Object[] dataObjects) throws CDataObjectException {
			// Stops at the first failure; objects saved before it stay created.
			Object[] objects = new Object[dataObjects.length];
			for (int i = 0; i < dataObjects.length; i++) {
				objects[i] = saveDataObject(dataObjects[i]);
			}
			return objects;
		}
	}

}
