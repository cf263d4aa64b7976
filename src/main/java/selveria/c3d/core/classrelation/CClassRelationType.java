/*
 * Wraps the application's class relation manager so that named parameter relations, aliases that
 * forward every property except their name to an existing relation, can be added and removed as
 * heap variables. It also registers type and heap objects that expose relations and relation views
 * to the type and heap managers. init must run before start: it looks up the managers, wraps the
 * context's CLASS_RELATION_MANAGER object and puts the wrapper back under that key. The wrapper
 * keeps parameter relations in two maps, by name and by wrapped relation, and merges them into the
 * results of the id-based find methods. It fires its own events to its listeners and forwards
 * creation and the other queries to the wrapped manager. The heap object's addVariable and
 * removeVariable feed the wrapper, and its addObjectToList rebuilds a relation from its stored
 * data through one of five creation overloads.
 */
package selveria.c3d.core.classrelation;

import selveria.c3d.core.classrelation.base.CClassRelationData;
import selveria.c3d.core.classrelation.base.CClassRelationIMP;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.CClassRelationManagerEvent;
import com.selveria.c3d.core.classrelation.CClassRelationManagerException;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classrelation.IClassRelationManagerListener;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CClassRelationType extends CAppObject {
	/**
	 * Keys of the content maps built and read by both type variables below.
	 */
	private static final String DESTINATIONCLASS = "DESTINATIONCLASS";
	private static final String NAME = "NAME";
	private static final String SOURCECLASS = "SOURCECLASS";
	private IClassManager classManager;
	/**
	 * Looked up by type in init; both type variables and the heap object query and create
	 * relations through this reference.
	 */
	private IClassRelationManager classRelationManager;
	/**
	 * Wrapper built in init; only the heap object's addVariable and removeVariable reach it
	 * directly.
	 */
	private ClassRelationManager newClassRelationManager;
	private IClassViewManager classViewManager;
	
	
	public void init() throws Exception{
		super.init();
		classManager = getObject(IClassManager.class);
		classViewManager = getObject(IClassViewManager.class);
		classRelationManager = getObject(IClassRelationManager.class);
		// Read before the wrapper's constructor replaces the context entry, so old.getObject()
		// gives the manager being wrapped; a missing entry makes old null and init fail with a
		// NullPointerException.
		IContextObject old = getContextObject("CLASS_RELATION_MANAGER");
		newClassRelationManager = new ClassRelationManager((IClassRelationManager) old.getObject());
	}	
	
	public void start() throws Exception{
		super.start();
		
		// Each registration is skipped when its optional manager is absent or init found no
		// relation manager.
		ITypeManager typeManager = getObjectNoError(ITypeManager.class);
		if (typeManager != null && classRelationManager != null) {
			typeManager.registerTypeObject(new CClassRelationViewVariable());
		}
		
		IHeapManager heapManager = getObjectNoError(IHeapManager.class);
		if (heapManager != null && classRelationManager != null) {
			heapManager.registerHeapObject(new ClassRelationHeapObject());
		}
	}
	

	
	/**
	 * Decorator over the previous relation manager that adds parameter relations, which exist only
	 * in its two maps, next to the relations the wrapped manager stores.
	 */
	class ClassRelationManager implements IClassRelationManager {
		/**
		 * Parameter relations grouped by the unwrapped relation they forward to; both removal
		 * paths drop a list once it is empty, so a present key always has at least one entry.
		 */
		HashMap<CClassRelation, ArrayList<ParamClassRelation>> newClassRelations = new HashMap<CClassRelation, ArrayList<ParamClassRelation>>();
		/**
		 * Parameter relations by their name; each one is also held in the group list of its
		 * wrapped relation, and the two maps must be changed together.
		 */
		HashMap<String, ParamClassRelation> idsToParams = new HashMap<String, ParamClassRelation>();
		IClassRelationManager oldClassRelationManager;
		/**
		 * Listeners of this wrapper only; fireEvent notifies them of parameter additions and of
		 * every removal made through this wrapper.
		 */
		ArrayList<IClassRelationManagerListener> listeners = new ArrayList<IClassRelationManagerListener>();
		ClassRelationManager(IClassRelationManager oldClassRelationManager) {
			this.oldClassRelationManager = oldClassRelationManager;
			// Later lookups of CLASS_RELATION_MANAGER in the context now return this wrapper
			// instead of the wrapped manager.
			context.setObject("CLASS_RELATION_MANAGER", this);
			
			// Keeps parameter relations in step with the wrapped manager: when a wrapped relation
			// is reported, its group list is checked for aliases to drop.
			oldClassRelationManager.addClassRelationManagerListener(new IClassRelationManagerListener() {

				public void classRelationChanged(CClassRelationManagerEvent event) {
					CClassRelation classRelation = event.getClassRelation();
					ArrayList<ParamClassRelation> c = newClassRelations.get(classRelation);
					if (c != null) {
						// Iterates a clone because removeParamClassRelation removes from this same
						// list, which would otherwise raise a ConcurrentModificationException.
						for (ParamClassRelation paramClassRelation : (List<ParamClassRelation>)c.clone()) {
							if (paramClassRelation == null)
								continue;
							// event types 2 and 3 drop the parameter relations wrapping this relation
							if (event.getType() == CClassRelationManagerEvent.CLASS_RELATION_REMOVED || event.getType() == CClassRelationManagerEvent.CLASS_RELATION_SECURITY) {
								removeParamClassRelation(paramClassRelation.getName());
							}
						}
						
					}
				}
				
			});
		}
		
		/**
		 * Unknown names are ignored. The REMOVED event fires only if the relation was still in its
		 * group list, and an emptied group is dropped so mergeParam and the listener above stop
		 * seeing it.
		 */
		void removeParamClassRelation(String name) {
			ParamClassRelation remove = idsToParams.remove(name);
			if (remove != null) {
				List c = newClassRelations.get(remove.encapsulatedClassRelation);
				if (c != null) {
					if (c.remove(remove)) {
						fireEvent(CClassRelationManagerEvent.CLASS_RELATION_REMOVED, remove);
					}
					if (c.size() == 0) {
						newClassRelations.remove(remove.encapsulatedClassRelation);
					}
				}
			}
		}

		/**
		 * Calls this wrapper's listeners in registration order, each with the same event object;
		 * the size is read once before the loop.
		 */
		private void fireEvent(int type, CClassRelation classRelation) {
			
			CClassRelationManagerEvent ev = new CClassRelationManagerEvent(type, classRelation);
			int jSize = listeners.size();
			for (int j = 0; j < jSize; j++) {
				listeners.get(j).classRelationChanged(ev);
			}
		}

		/**
		 * Drops every parameter relation at once without firing any event.
		 */
		private void reset() {
			newClassRelations.clear();
			idsToParams.clear();
		}

		/**
		 * Unwraps nested parameter relations recursively; e.g. adding q for parameter p over
		 * relation A makes q wrap A directly and be grouped under A.
		 */
		private CClassRelation getOriginal(CClassRelation encapsulatedClassRelation) {
			return encapsulatedClassRelation instanceof ParamClassRelation?getOriginal(((ParamClassRelation)encapsulatedClassRelation).encapsulatedClassRelation):encapsulatedClassRelation;
		}
		
		/**
		 * Replaces by name: an existing relation under the same name is removed first, firing
		 * REMOVED for it, and ADDED then fires for the new one.
		 */
		void addParamClassRelation(String name, CClassRelation oldClassRelation) {
			oldClassRelation = getOriginal(oldClassRelation);
			removeParamClassRelation(name);
			ParamClassRelation classRelation = new ParamClassRelation(name, oldClassRelation);
		
			ArrayList<ParamClassRelation> c = newClassRelations.get(oldClassRelation);
			if (c == null) {
				c = new ArrayList<ParamClassRelation>();
				newClassRelations.put(oldClassRelation, c);
			}
			c.add(classRelation);
			idsToParams.put(name, classRelation);
			fireEvent(CClassRelationManagerEvent.CLASS_RELATION_ADDED, classRelation);
		}

		
		/**
		 * Renamed alias: getName returns its own name, while the class, view and key getters below
		 * forward to the wrapped relation.
		 */
		class ParamClassRelation extends CClassRelation {
			CClassRelation encapsulatedClassRelation;
			String name;
			
			ParamClassRelation(String name, CClassRelation encapsulatedClassRelation) {
				this.encapsulatedClassRelation = encapsulatedClassRelation;
				this.name = name;
			}

			public String toString() {
				return getName();
			}
			

			public String getName() {
				return name;
			}


			public CClassRelation getParentClassRelation() {
				return encapsulatedClassRelation.getParentClassRelation();
			}


			public CClass getSourceClass() {
				return encapsulatedClassRelation.getSourceClass();
			}


			public CClass getDestinationClass() {
				return encapsulatedClassRelation.getDestinationClass();
			}


			public IView getTransView() {
				return encapsulatedClassRelation.getTransView();
			}


			public IView getUnmaskedTransView() {
				return encapsulatedClassRelation.getUnmaskedTransView();
			}


			public CSQLField getSourcePK() {
				return encapsulatedClassRelation.getSourcePK();
			}


			public CSQLField getDestinationPK() {
				return encapsulatedClassRelation.getDestinationPK();
			}


			/**
			 * Source key is the first field of the unmasked relation view's SQL view; any
			 * exception, such as a missing view or no fields, prints its stack trace and yields
			 * null.
			 */
			public CSQLField getUnmaskedSourcePK() {
				try {
					return getUnmaskedTransView().getSQLView().getSQLFields()[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}


			/**
			 * Same as the source key but takes the second field, so the SQL view needs at least
			 * two fields.
			 */
			public CSQLField getUnmaskedDestinationPK() {
				try {
					return getUnmaskedTransView().getSQLView().getSQLFields()[1];
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}
		/**
		 * Every creation overload passes straight to the wrapped manager, so relations created
		 * here are never parameter relations.
		 */
		public CClassRelation createRelation(String id, String classId) throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(id, classId);
		}

		public CClassRelation createRelation(String name,
				CClassView sourceClassView,
				CClassView destinationClassView,
				CSQLConstraint joinConstraint)
				throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(name, sourceClassView, destinationClassView, joinConstraint);
		}


		public CClassRelation createRelation(String name,
				CClassView sourceClassView,
				CSQLConstraint sourceConstraint,
				String transSelectStatement,
				CClassView destinationClassView,
				CSQLConstraint destinationConstraint)
				throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(name, sourceClassView, sourceConstraint, transSelectStatement, destinationClassView, destinationConstraint);
		}


		public CClassRelation createRelation(String name,
				CClass sourceClass,
				CSQLExpression sourceProjection,
				String transSelectStatement,
				CClass destinationClass,
				CSQLExpression destinationProjection)
				throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(name, sourceClass, sourceProjection, transSelectStatement, destinationClass, destinationProjection);
		}


		public CClassRelation createRelation(String name,
				CClassView sourceClassView,
				CClass destinationClass,
				CSQLExpression destinationProjection)
				throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(name, sourceClassView, destinationClass, destinationProjection);
		}


		public CClassRelation createRelation(String name,
				CClass sourceClass,
				CSQLExpression sourceProjection,
				CClassView destinationClassView)
				throws CClassRelationManagerException {
			return oldClassRelationManager.createRelation(name, sourceClass, sourceProjection, destinationClassView);
		}


		public CClassRelation[] findAllRelations() {
			return mergeParam(oldClassRelationManager.findAllRelations());
		}


		/**
		 * Appends each original relation's parameter relations after all originals; e.g. originals
		 * [A, B] with parameters p1 and p2 over A give [A, B, p1, p2].
		 */
		private CClassRelation[] mergeParam(CClassRelation[] cClassRelation) {
			// With no parameter relations the wrapped manager's array is returned as is, null
			// included.
			if (idsToParams.size() == 0) return cClassRelation;
			if (cClassRelation == null) return null;
			ArrayList<CClassRelation> newList = new ArrayList<CClassRelation>();
			if (cClassRelation != null && cClassRelation.length > 0) {
				newList.addAll(Arrays.asList(cClassRelation));
			}
			int len = cClassRelation.length;
			for (int i = 0; i < len; i++) {
				List c = newClassRelations.get(cClassRelation[i]);
				if (c != null) {
					newList.addAll(c);
				}
			}
			CClassRelation[] ncClassRelation = new CClassRelation[newList.size()];
			newList.toArray(ncClassRelation);
			return ncClassRelation;
		}


		public CClassRelation[] findRelations(String relationId) {
			return mergeParam(oldClassRelationManager.findRelations(relationId));
		}


		public CClassRelation[] findRelationsFromClass(String relationId,
				CClass sourceClass) {
			return mergeParam(oldClassRelationManager.findRelationsFromClass(relationId, sourceClass));
		}


		public CClassRelation[] findRelationsToClass(String relationId,
				CClass destinationClass) {
			return mergeParam(oldClassRelationManager.findRelationsToClass(relationId, destinationClass));
		}


		/**
		 * Parameter relations are not merged into this lookup, unlike the id-based finders above.
		 */
		public CClassRelation[] findRelations(CClass sourceClass,
				CClass destinationClass) {
			return oldClassRelationManager.findRelations(sourceClass, destinationClass);
		}


		public CClassRelation findRelation(String relationId,
				CClass sourceClass,
				CClass destinationClass) {
			// A parameter relation with this name is returned when each given class matches it or
			// is null, null acting as a wildcard; otherwise the wrapped manager resolves the id.
			CClassRelation crel = (CClassRelation) idsToParams.get(relationId);
			if (crel != null && (sourceClass == null || crel.getSourceClass().equals(sourceClass)) && (destinationClass == null || crel.getDestinationClass().equals(destinationClass))) {
				return crel;
			}
			return oldClassRelationManager.findRelation(relationId, sourceClass, destinationClass);
		}


		public CClassRelation findRelation(String relationId,
				String sourceClassId,
				String destinationClassId) {
			// Class ids are resolved through the class manager before the object overload runs.
			return findRelation(relationId, classManager.getClass(sourceClassId), classManager.getClass(destinationClassId));
		}


		public void removeRelation(CClassRelation classRelation)
				throws CClassRelationManagerException {
			// values() holds only parameter relations, so a successful remove means the relation
			// is one and the cast below holds; any other relation goes to the wrapped manager,
			// which may throw.
			if (idsToParams.values().remove(classRelation)) {
				CClassRelation encapsulated = ((ParamClassRelation) classRelation).encapsulatedClassRelation;
				List c = newClassRelations.get(encapsulated);
				if (c != null) {
					c.remove(classRelation);
					if (c.size() == 0) {
						newClassRelations.remove(encapsulated);
					}
				}
			} else {
				oldClassRelationManager.removeRelation(classRelation);
			}
			// This wrapper's listeners are told in both cases, whether a parameter relation or a
			// wrapped one was removed.
			fireEvent(CClassRelationManagerEvent.CLASS_RELATION_REMOVED, classRelation);
		}


		public void addClassRelationManagerListener(
				IClassRelationManagerListener l) {
			// A listener is registered with both the wrapped manager and this wrapper;
			// removeClassRelationManagerListener undoes both.
			oldClassRelationManager.addClassRelationManagerListener(l);
			listeners.add(l);
		}


		public void removeClassRelationManagerListener(
				IClassRelationManagerListener l) {
			oldClassRelationManager.removeClassRelationManagerListener(l);
			listeners.remove(l);
		}


		/**
		 * These queries and the event flag pass through to the wrapped manager unchanged.
		 */
		public boolean isRelationTableFromSourceClass(
				CClassRelation classRelation) {
			return oldClassRelationManager.isRelationTableFromSourceClass(classRelation);
		}


		public boolean isRelationTableFromDestinationClass(
				CClassRelation classRelation) {
			return oldClassRelationManager.isRelationTableFromDestinationClass(classRelation);
		}


		public boolean isRelationTableFromOtherTable(
				CClassRelation classRelation) {
			return oldClassRelationManager.isRelationTableFromOtherTable(classRelation);
		}


		public boolean propagateEventsFired() {
			return oldClassRelationManager.propagateEventsFired();
		}


		public void setPropagateEventsFired(boolean shouldFire) {
			oldClassRelationManager.setPropagateEventsFired(shouldFire);
		}


		public CClassRelationData toData(CClassRelation classRelation) {
			return oldClassRelationManager.toData(classRelation);
		}


	}
	/**
	 * Type variable that describes a relation by its name and source and destination classes;
	 * getObjectValue reverses getContentMap by looking the relation up again.
	 */
	class CClassRelationVariable implements ITypeVariable{

		public Class getObjectClass() {
			return CClassRelation.class;
		}
		
		public Map getContentMap(Object object) {
			CClassRelation classRelation = (CClassRelation) object;
			HashMap map = new HashMap();
			map.put(NAME, classRelation.getName());
			map.put(SOURCECLASS, classRelation.getSourceClass());
			map.put(DESTINATIONCLASS, classRelation.getDestinationClass());
			return map;
		}
		/**
		 * Accepts only CClassRelationIMP instances, though getObjectClass reports CClassRelation.
		 */
		public boolean canHandleObject(Object object) {
			return object instanceof CClassRelationIMP;
		}

		/**
		 * Each map value here must be an ITypeInstance wrapping the raw value; a missing entry or
		 * a null wrapped value gives null instead of a lookup.
		 */
		public Object getObjectValue(Map map) {
			ITypeInstance nameTypeInstance = (ITypeInstance) map.get(NAME);
			ITypeInstance sourceClassTypeInstance = (ITypeInstance) map.get(SOURCECLASS);
			ITypeInstance destinationClassTypeInstance = (ITypeInstance) map.get(DESTINATIONCLASS);
			if (nameTypeInstance == null || sourceClassTypeInstance == null || destinationClassTypeInstance == null) {
				return null;
			}
			String name = (String) nameTypeInstance.getObject();
			CClass sourceClass = (CClass) sourceClassTypeInstance.getObject();
			CClass destinationClass = (CClass) destinationClassTypeInstance.getObject();
			if (name == null || sourceClass == null || destinationClass == null) {
				return null;
			}
			return classRelationManager.findRelation(name, sourceClass, destinationClass);
		}
		
		public String getObjectTypeName() {
			return "ClassRelation";
		}
	}
	
	/**
	 * Type variable for a relation's relation view: a view is tied to a relation through its name
	 * and then described by the same three keys as the relation.
	 */
	class CClassRelationViewVariable implements ITypeVariable {

		public Class getObjectClass() {
			return IView.class;
		}

		public boolean canHandleObject(Object object) {
			if (object instanceof IView) {
				// A view named Relation_Owns is looked up as relation id Owns; a name without that
				// prefix is used whole.
				String name = ((IView)object).getName();
				if (name.startsWith("Relation_")) {
					name = name.substring("Relation_".length());
				}
				CClassRelation[] classRelations = classRelationManager.findRelations(name);
				if (classRelations == null) return false;
				for (int i = 0; i < classRelations.length; i++) {
					// The view is accepted only if a relation with that id has an equal relation
					// view; Objects.equals also copes with relations that have no view.
					if (Objects.equals(classRelations[i].getTransView(), object)) {
						return true;
					}
				}
			}
			return false;
		}

		public Object getObjectValue(Map map) {
			ITypeInstance nameTypeInstance = (ITypeInstance) map.get(NAME);
			ITypeInstance sourceClassTypeInstance = (ITypeInstance) map.get(SOURCECLASS);
			ITypeInstance destinationClassTypeInstance = (ITypeInstance) map.get(DESTINATIONCLASS);
			if (nameTypeInstance == null || sourceClassTypeInstance == null || destinationClassTypeInstance == null) {
				return null;
			}
			String name = (String) nameTypeInstance.getObject();
			CClass sourceClass = (CClass) sourceClassTypeInstance.getObject();
			CClass destinationClass = (CClass) destinationClassTypeInstance.getObject();
			if (name == null || sourceClass == null || destinationClass == null) {
				return null;
			}
			// The relation found from the three keys is turned into its relation view; an unknown
			// relation gives null.
			CClassRelation classRelation = classRelationManager.findRelation(name, sourceClass, destinationClass);
			if (classRelation == null) {
				return null;
			}
			return classRelation.getTransView();
		}

		public Map getContentMap(Object obj) {
			
			HashMap map = new HashMap();
			// Same prefix stripping as canHandleObject, so both methods find the same relations
			// for a view.
			String name = ((IView)obj).getName();
			if (name.startsWith("Relation_")) {
				name = name.substring("Relation_".length());
			}
			CClassRelation[] classRelations = classRelationManager.findRelations(name);
			// The first relation whose relation view equals obj fills the map; if none matches,
			// the map is returned empty.
			for (int i = 0; i < classRelations.length; i++) {
				if (Objects.equals(classRelations[i].getTransView(), obj)) {
					map.put(NAME, classRelations[i].getName());
					map.put(SOURCECLASS, classRelations[i].getSourceClass());
					map.put(DESTINATIONCLASS, classRelations[i].getDestinationClass());
					break;
				}
			}
			return map;
		}

		public String getObjectTypeName() {
			return "ClassRelationView";
		}
		
	}
	
	/**
	 * Heap entry for relations: it lists them, binds heap variable names to parameter relations
	 * and rebuilds relations added to the list.
	 */
	class ClassRelationHeapObject implements IHeapListObject{

		CClassRelationVariable classRelationVariable = new CClassRelationVariable();
		public List getObjectList() {
			// Passes a null id to the manager; a null result is returned as null, otherwise a
			// fixed-size list backed by the array.
			CClassRelation[] cClassRelations = classRelationManager.findRelations(null);
			if (cClassRelations == null) return null;
			return Arrays.asList(cClassRelations);
		}
		
		public String toString() {
			return getTypeObject().getObjectTypeName();
		}
		
		public ITypeObject getTypeObject() {
			return classRelationVariable;
		}
		
		/**
		 * Binding a variable creates a parameter relation with the variable's name in the wrapper,
		 * replacing any earlier one of that name; obj must be a CClassRelation.
		 */
		public void addVariable(String varName, Object obj) {
			newClassRelationManager.addParamClassRelation(varName, (CClassRelation) obj);
		}
		
		public void removeVariable(String varName, Object obj) {
			// obj is ignored; the parameter relation is found by its name alone.
			newClassRelationManager.removeParamClassRelation(varName);
		}
		
		/**
		 * Rebuilds a relation from the data of a CClassRelationIMP. Every optional part is
		 * resolved first, then generateRelationType picks the creation overload. A missing class
		 * or class view throws with its own message; other missing parts reach the generic
		 * exception at the end.
		 */
		public Object addObjectToList(Object obj) throws Exception {

			CClassRelationData data = ((CClassRelationIMP)obj).getClassRelationData();
			
			// Class and class view names are resolved through their managers; a lookup that
			// returns null is reported like an absent name.
			CClass sourceClass = null;
			if (data.getSourceClassName() != null) {
				sourceClass = classManager.getClass(data.getSourceClassName());
			}
			
			CClass destinationClass = null;
			if (data.getDestinationClassName() != null) {
				destinationClass = classManager.getClass(data.getDestinationClassName());
			}

			String sql = null;
			if (data.getTransSQLSelectString() != null) {
				sql = data.getTransSQLSelectString();
			}

			// Key and constraint strings become static SQL expression and constraint objects;
			// absent strings leave them null for the completeness tests in each branch.
			CSQLExpression sourceProjection = null;
			if (data.getSourcePKString() != null)
				sourceProjection = new CSQLExpressionStatic(data.getSourcePKString());
			
			CSQLExpression destinationProjection = null;
			if (data.getDestinationPKString() != null)
				destinationProjection = new CSQLExpressionStatic(data.getDestinationPKString());
			
			CClassView sourceClassView = null;
			if (data.getSourceClassViewName() != null) {
				sourceClassView = classViewManager.getClassView(data.getSourceClassViewName());
			}
			
			CClassView destinationClassView = null;
			if (data.getDestinationClassViewName() != null) {
				destinationClassView = classViewManager.getClassView(data.getDestinationClassViewName());
			}
			
			CSQLConstraint joinConstraint = null;
			if (data.getJoinConstraintString() != null)
				joinConstraint = new CSQLConstraintStatic(data.getJoinConstraintString());
			
			CSQLConstraint sourceConstraint = null;
			if (data.getSourceConstraintString() != null)
				sourceConstraint = new CSQLConstraintStatic(data.getSourceConstraintString());
			
			CSQLConstraint destinationConstraint = null;
			if (data.getDestinationConstraintString() != null)
				destinationConstraint = new CSQLConstraintStatic(data.getDestinationConstraintString());
			
			
			int type =data.generateRelationType();
			// 0: class to class through a select statement
			if (type == CClassRelationData.TYPICAL) {
				if (sourceClass == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Source Class is Missing"));
					throw e;
				}
				if (destinationClass == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Destination Class is Missing"));
					throw e;
				}
				// Completeness test; e.g. TYPICAL data with both classes and both keys but no
				// select string passes the checks above, fails here and ends in the generic
				// exception.
				if (sourceClass != null && sourceProjection != null && sql != null && destinationClass != null && destinationProjection != null) {
					return classRelationManager.createRelation(data.getName(), sourceClass, sourceProjection, sql, destinationClass, destinationProjection);
				}
			// 3: class view to class
			} else if (type == CClassRelationData.CLASS_VIEWS_ON_LEFT) {
				if (sourceClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Source Class View is Missing"));
					throw e;
				}
				if (destinationClass == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Destination Class is Missing"));
					throw e;
				}
				if (sourceClassView != null && destinationClass != null && destinationProjection != null) {
					return classRelationManager.createRelation(data.getName(), sourceClassView, destinationClass, destinationProjection);
				}
			// 4: class to class view
			} else if (type == CClassRelationData.CLASS_VIEWS_ON_RIGHT) {
				if (sourceClass == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Source Class is Missing"));
					throw e;
				}
				if (destinationClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Destination Class View is Missing"));
					throw e;
				}
				if (sourceClass != null && sourceProjection != null && destinationClassView != null) {
					return classRelationManager.createRelation(data.getName(), sourceClass, sourceProjection, destinationClassView);
				} 
			// 1: class view to class view through a join constraint
			} else if (type == CClassRelationData.DOUBLE_CLASS_VIEWS_SINGLE_JOIN) {
				if (sourceClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Source Class View is Missing"));
					throw e;
				}
				if (destinationClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Destination Class View is Missing"));
					throw e;
				}
				if (sourceClassView != null && joinConstraint != null && destinationClassView != null) {
					return classRelationManager.createRelation(data.getName(), sourceClassView,  destinationClassView, joinConstraint);
				} 
			// 2: class view to class view through a select statement
			} else if (type == CClassRelationData.DOUBLE_CLASS_VIEWS_RELATION_TABLE) {
				if (sourceClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Source Class View is Missing"));
					throw e;
				}
				if (destinationClassView == null) {
					CClassRelationManagerException e =  new CClassRelationManagerException();
					e.setMessage(CI18n.getString("Destination Class View is Missing"));
					throw e;
				}
				
				if (sourceClassView != null && sourceConstraint != null && sql != null && destinationClassView != null && destinationConstraint != null) {
					return classRelationManager.createRelation(data.getName(), sourceClassView, sourceConstraint, sql, destinationClassView, destinationConstraint);
				} 
			} 
			// Reached when a branch's completeness test fails or the type matches none of the five
			// constants.
			CClassRelationManagerException e =  new CClassRelationManagerException();
			e.setMessage(CI18n.getString("Can't Add the Class Relation to the list"));
			throw e;
		}
	}




}
