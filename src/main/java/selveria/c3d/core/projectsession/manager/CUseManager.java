/*
 * Saves project objects into the data objects manager found in its own context, choosing what to
 * save from the project session's heap, class views and class relations. init must run first,
 * because it collects the managers that every other method reads. Bulk saving lists the undefined
 * instances of each heap list, drops exclusions, orders them by ObjectComparator's type rank, and
 * saves each one. For a single class, the boxes, views, view dependencies, relations and relation
 * defaults tied to it are gathered and saved, and any failures are reported as one message.
 */
package selveria.c3d.core.projectsession.manager;

import selveria.c3d.core.cclass.base.CClassDefaultsData;
import selveria.c3d.core.classrelation.base.CClassRelationDefaultsData;
import selveria.c3d.core.projectsession.base.IUseManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.IClassRelationDefaultsManager;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.ibox.CIBox;
import com.selveria.c3d.core.method.CMethod;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;
import com.selveria.c3d.core.volumetricclass.CVolumetricClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CUseManager extends CAppObject implements IUseManager {
	private IDataObjectsCentralManager dataObjectsCentralManager;
	private IDataObjectsCentralManager projectDataObjectsCentralManager;

	private IClassViewManager projClassViewManager;
	private IClassRelationManager projClassRelationManager;
	private IClassRelationDefaultsManager projClassRelationDefaultsManager;

	private Comparator<Object> objectComparator = new ObjectComparator();
	/**
	 * Orders heap list objects by their text, with "Class" ahead of the rest; used by
	 * getProjectHeapObjects.
	 */
	private StringComparator stringComparator = new StringComparator();
	private IHeapManager projectHeapManager;

	public CUseManager() {

	}

	/**
	 * Two data object managers are kept. The one from this object's context receives the saves and
	 * answers handles and isDataObjectDefined, while the project session's one supplies
	 * dependencies. The heap, class view, relation and relation defaults managers also come from
	 * the session context. A missing one throws CObjectMissingException naming it.
	 */
	public void init() throws Exception {
		super.init();

		IContextObject lContextObject;
		IContextManager projectSessionContext;
		lContextObject = getContextObject("PROJECT_SESSION");

		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Project Session");
			throw lEx;
		}

		projectSessionContext = ((IProjectSession) lContextObject.getObject()).getProjectSession();

		lContextObject = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Data Objects Central Manager");
			throw lEx;
		}

		dataObjectsCentralManager = (IDataObjectsCentralManager) lContextObject.getObject();

		lContextObject = projectSessionContext.getContextObject("HEAP_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Project Heap Manager");
			throw lEx;
		}

		projectHeapManager = (IHeapManager) lContextObject.getObject();

		lContextObject = projectSessionContext.getContextObject("CLASS_VIEW_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Class View Manager");
			throw lEx;
		}

		projClassViewManager = (IClassViewManager) lContextObject.getObject();

		lContextObject = projectSessionContext.getContextObject("CLASS_RELATION_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Class Relation Manager");
			throw lEx;
		}

		projClassRelationManager = (IClassRelationManager) lContextObject.getObject();

		lContextObject = projectSessionContext.getContextObject("CLASS_RELATION_DEFAULTS_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Class Relation Defaults Manager");
			throw lEx;
		}

		projClassRelationDefaultsManager = (IClassRelationDefaultsManager) lContextObject.getObject();

		lContextObject = projectSessionContext.getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Project Data Objects Central Manager");
			throw lEx;
		}
		projectDataObjectsCentralManager = (IDataObjectsCentralManager) lContextObject.getObject();
	}

	public void useObject(Object object) throws Exception {
		dataObjectsCentralManager.saveDataObject(object);
	}

	/**
	 * Keeps going after a failed save and appends each failure's message plus a line break, so two
	 * failures with messages A and B give A and B each on its own line. An empty string means
	 * every object was saved, which includes the case of an empty list.
	 */
	public String useObjects(ArrayList<Object> objects) throws Exception {
		String problemas = "";

		for (int i = 0; i < objects.size(); i++) {
			try {
				Object object = objects.get(i);
				dataObjectsCentralManager.saveDataObject(object);
			} catch (Exception e) {
				problemas = problemas + e.getMessage() + "\n";
			}
		}

		return problemas;
	}

	/**
	 * Exclusions are removed by equals, and Collections.sort is stable, so objects of the same
	 * type rank keep their heap order. Each object is checked again just before saving, so one
	 * that is already defined at that point is not saved.
	 */
	public void useAllObjects(ArrayList<Object> exclusions) throws Exception {
		ArrayList<Object> allList = getChildArrayList(this.getProjectHeapObjects());
		if (exclusions != null) {
			allList.removeAll(exclusions);
		}
		// Example: a view, a table and a class sort to table, class, view, because their ranks are
		// 2, 0 and 1.
		Collections.sort(allList, getObjectComparator());

		if (allList == null || allList.size() == 0)
			return;
		for (int i = 0; i < allList.size(); i++) {
			Object object = allList.get(i);

			if (!dataObjectsCentralManager.isDataObjectDefined(object)) {
				useObject(object);
			}
		}

	}

	/**
	 * Each array element must be an IHeapListObject. Only instances the context manager does not
	 * define are kept; those it reports as CANNOT_BE_HANDLED are dropped, and any other
	 * CDataObjectException aborts the whole call. A null array gives an empty list.
	 */
	private ArrayList<Object> getChildArrayList(Object[] objectsArray) throws Exception {
		ArrayList<Object> result = new ArrayList<Object>();
		if (objectsArray == null) {
			return result;
		}
		for (int i = 0; i < objectsArray.length; i++) {
			List allchildren = projectHeapManager.getListInstances((IHeapListObject) objectsArray[i], false);
			List childrenList = new ArrayList();
			if (allchildren != null) {
				for (int j = 0; j < allchildren.size(); j++) {
					Object object = allchildren.get(j);
					boolean isDefined = false;
					try {
						isDefined = dataObjectsCentralManager.isDataObjectDefined(object);
					} catch (CDataObjectException e) {
						// type 2 objects are skipped
						if (e.getType() == CDataObjectException.CANNOT_BE_HANDLED) {
							continue;
						} else {
							throw e;
						}
					}
					if (!isDefined) {
						childrenList.add(object);
					}
				}
			}

			Object[] filtered = new Object[childrenList.size()];
			childrenList.toArray(filtered);
			for (int j = 0; j < filtered.length; j++) {
				result.add(filtered[j]);
			}

		}

		return result;
	}

	/**
	 * The argument must be a CClass. Saving is not undone on failure: objects saved before a
	 * failing one stay saved, and the collected messages are thrown together as a plain Exception.
	 */
	public void useClassRelatedComponents(Object object) throws Exception {
		CClass cClass = (CClass) object;
		ArrayList<Object> cList;

		cList = getSysClassChildrenList(cClass);

		String problems = useObjects(cList);
		if (problems != null && problems.length() > 0) {
			throw new Exception(problems);
		}
	}

	/**
	 * Returns the heap lists that hold at least one instance, sorted by StringComparator, or null
	 * rather than an empty array when there are none.
	 */
	public Object[] getProjectHeapObjects() {
		IHeapListObject[] heapList;
		ArrayList heapArray = null;
		Object[] array = null;

		heapList = projectHeapManager.getHeapListObjects();

		if (heapList != null) {
			for (IHeapListObject lListObject : heapList) {

				IHeapListObject listObject = lListObject;
				List lsubList = projectHeapManager.getListInstances(listObject, false);

				if (lsubList != null && lsubList.size() > 0) {

					if (heapArray == null)
						heapArray = new ArrayList();
					heapArray.add(listObject);
				}
			}
		}

		if (heapArray != null && heapArray.size() > 0) {
			array = heapArray.toArray(new Object[heapArray.size()]);
			if (stringComparator == null)
				stringComparator = new StringComparator();
			Arrays.sort(array, stringComparator);
		}

		return array;
	}

	/**
	 * Because of the break, only the first heap list whose first instance is a CIBox is scanned.
	 * Its boxes are matched by class name, either directly for a class box or through the view
	 * class of a class view box, and views without a class are ignored. Returns an empty array
	 * when nothing matches.
	 */
	private Object[] getProjectHeapClassIboxes(CClass cClass) {

		List subList;
		List resultList;
		resultList = new ArrayList();
		IHeapListObject[] heapList;
		CClass iboxClass;

		heapList = projectHeapManager.getHeapListObjects();

		if (heapList != null) {
			String className = cClass.getName();
			for (IHeapListObject lListObject : heapList) {
				IHeapListObject listObject = lListObject;
				subList = projectHeapManager.getListInstances(listObject, false);
				if (subList != null && subList.size() > 0 && subList.get(0) instanceof CIBox) {
					for (int i = 0; i < subList.size(); i++) {
						CIBox ibox = (CIBox) subList.get(i);
						Object iboxObject = ibox.getIBoxObject();
						if (iboxObject instanceof CClass) {
							iboxClass = (CClass) iboxObject;
							if (iboxClass.getName().equals(className)) {
								resultList.add(ibox);
							}
						} else if (iboxObject instanceof CClassView) {
							iboxClass = ((CClassView) iboxObject).getViewClass();
							if (iboxClass != null && iboxClass.getName().equals(className)) {
								resultList.add(ibox);
							}
						}

					}
					break;
				}
			}
		}

		return resultList.toArray();
	}

	/**
	 * Builds the list in a fixed order. First come the matching boxes. Next comes each class view
	 * the context manager handles, followed by its handled non-class dependencies from the project
	 * manager. Last comes each handled relation that findRelationsFromClass returns for the class,
	 * with its defaults data when that is handled too. A CDataObjectException on one view is
	 * printed and the rest of that view's processing is skipped, while the other views go on.
	 */
	public ArrayList<Object> getSysClassChildrenList(CClass cClass) throws Exception {

		ArrayList<Object> chlidrenList = new ArrayList();
		Object[] objectArray;
		CClassView[] classViewArray;
		CClassRelation[] relationArray;
		CClassRelationDefaultsData classRelationDefaults;

		objectArray = getProjectHeapClassIboxes(cClass);

		if (objectArray != null) {
			for (int i = 0; i < objectArray.length; i++) {
				chlidrenList.add(objectArray[i]);
			}
		}
		classViewArray = projClassViewManager.getClassViews(cClass);
		if (classViewArray != null) {
			for (int i = 0; i < classViewArray.length; i++) {
				try {
					CClassView cView = classViewArray[i];
					if (!dataObjectsCentralManager.handles(cView))
						continue;
					chlidrenList.add(cView);
					Object[] doArray = projectDataObjectsCentralManager.getDependencies(cView);
					if (doArray != null) {
						for (int j = 0; j < doArray.length; j++) {
							Object dObj = doArray[j];
							if (!(dObj instanceof CClass) && dataObjectsCentralManager.handles(dObj)) {
								chlidrenList.add(dObj);
							}
						}
					}
				} catch (CDataObjectException e) {
					e.printStackTrace();
				}
			}
		}

		relationArray = projClassRelationManager.findRelationsFromClass(null, cClass);

		if (relationArray != null) {
			for (int i = 0; i < relationArray.length; i++) {
				CClassRelation cRelation = relationArray[i];
				if (dataObjectsCentralManager.handles(cRelation)) {
					chlidrenList.add(cRelation);
					classRelationDefaults = projClassRelationDefaultsManager.getClassRelationDefaultsData(cRelation.getName());
					if (classRelationDefaults != null && dataObjectsCentralManager.handles(classRelationDefaults)) {
						chlidrenList.add(classRelationDefaults);
					}
				}
			}
		}

		return chlidrenList;
	}

	public Comparator<Object> getObjectComparator() {
		return objectComparator;
	}

	/**
	 * Ranks run from 0 to 11 in this order: tables, classes, class views, boxes, relations,
	 * snippets, views, methods, update container templates, volumetric classes, defaults data,
	 * then anything else. The first matching instanceof test wins, so an object of two listed
	 * types takes the lower rank. Subtracting ranks cannot overflow in this small range.
	 */
	private class ObjectComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {
			return getIndex(o1) - getIndex(o2);
		}

		private int getIndex(Object object) {
			if (object instanceof ITable) {
				return 0;
			}

			if (object instanceof CClass) {
				return 1;
			}

			if (object instanceof CClassView) {
				return 2;
			}
			if (object instanceof CIBox) {
				return 3;
			}
			if (object instanceof CClassRelation) {
				return 4;
			}
			if (object instanceof CSnippet) {
				return 5;
			}
			if (object instanceof IView) {
				return 6;
			}

			if (object instanceof CMethod) {
				return 7;
			}

			if (object instanceof CUpdateContainerTemplate) {
				return 8;
			}

			if (object instanceof CVolumetricClass) {
				return 9;
			}

			if ((object instanceof CClassDefaultsData) || (object instanceof CClassRelationDefaultsData))
				return 10;

			return 11;
		}
	}

	/**
	 * Compares by toString. An object whose text is "Class" sorts ahead of the other, and the rest
	 * follow case-sensitive String order, so "Class", "Alpha", "beta" stays in that order.
	 */
	private class StringComparator implements Comparator<Object> {

		public int compare(Object o1, Object o2) {
			if ("Class".equals(o1.toString()))
				return -1;
			if ("Class".equals(o2.toString()))
				return 1;
			return o1.toString().compareTo(o2.toString());
		}
	}
}
