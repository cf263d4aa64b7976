package selveria.c3d.core.kernel;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.container.CContainerException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.CSearchEngineException;
import com.selveria.c3d.core.kernel.IComponentPropertyListener;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.IComponentPropertyManagerListener;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CComponentType extends CAppObject {

	/**
	 * Context entry read in onPostInit before the data model replaces the search engine; it stays
	 * null until then, and both the heap object and the variable type reach the search engine
	 * through it.
	 */
	IContextObject searchEngine;
	/**
	 * Set in onPostInit; the heap object's addVariable and removeVariable send every binding
	 * change here, so they need post-init to have run first.
	 */
	ComponentDataModel componentDataModel;

	public void init() throws Exception {
		super.init();
		// Building is deferred to onPostInit because the model's constructor reads four other
		// context entries and overwrites them, so those engines must already be registered.
		context.addContextListener(new CSessionAdapter() {

			public void onPostInit() {
				// Assigned before the model is created, so this reference is taken while the
				// context still holds the engine registered before the model.
				searchEngine = getContextObject("SEARCH_ENGINE");
				componentDataModel = new ComponentDataModel();
			}
		});
	}

	/**
	 * Registers the heap object only when a heap manager exists and onPostInit has already set
	 * searchEngine; otherwise start does nothing beyond the superclass.
	 */
	public void start() throws Exception {
		super.start();
		IContextObject heapManager = getContextObject("HEAP_MANAGER");
		if (heapManager != null && searchEngine != null) {
			ComponentHeapObject componentHeapObject = new ComponentHeapObject();
			((IHeapManager) heapManager.getObject()).registerHeapObject(componentHeapObject);
		}
	}

	/**
	 * Heap adapter for the Component type: lists the search engine's containers as the available
	 * objects and turns named heap variables into parameter bindings in the data model.
	 */
	class ComponentHeapObject implements IHeapListObject {

		ComponentVariable componentVariable;

		ComponentHeapObject() {
			componentVariable = new ComponentVariable();
		}

		public ITypeObject getTypeObject() {
			return componentVariable;
		}

		/**
		 * Never returns null; a null array from the search engine becomes an empty list.
		 */
		public List getObjectList() {

			CContainer[] components = ((ISearchEngine) searchEngine.getObject()).getContainers();
			if (components != null)
				return Arrays.asList(components);
			return Arrays.asList(new CContainer[0]);
		}

		/**
		 * The object must be a CContainer, or the cast throws ClassCastException. Binding the same
		 * name again replaces the earlier binding in the data model.
		 */
		public void addVariable(String name, Object object) {
			componentDataModel.addComponentParam(name, (CContainer) object);
		}

		/**
		 * Unbinds by name; the data model fires a remove event even if nothing was bound under
		 * that name.
		 */
		public void removeVariable(String name, Object object) {
			componentDataModel.removeComponentParam(name, (CContainer) object);
		}

		public String toString() {
			return getTypeObject().getObjectTypeName();
		}
	}

	/**
	 * Converts a component to and from a map keyed by class id and component id, so a component
	 * can be stored as a typed variable and looked up again.
	 */
	class ComponentVariable implements ITypeVariable {

		/**
		 * Map keys shared by getContentMap and getObjectValue; the two methods must agree on them.
		 */
		String CLASSID = "CLASS";
		String COMPONENTID = "ID";

		public Class getObjectClass() {
			return CComponent.class;
		}

		/**
		 * instanceof is false for null, so a null object is rejected by the first test.
		 */
		public boolean canHandleObject(Object object) {
			if (!(object instanceof CComponent))
				return false;
			return ((CComponent) object) != null;
		}

		/**
		 * Stores the class id and component id exactly as the component returns them, under the
		 * two keys.
		 */
		public Map getContentMap(Object object) {
			CComponent component = (CComponent) object;
			HashMap map = new HashMap();
			map.put(CLASSID, component.getClassId());
			map.put(COMPONENTID, component.getComponentId());
			return map;
		}

		/**
		 * Reads both entries as ITypeInstance wrappers whose objects are Strings. It returns null
		 * when either entry or either string is missing; otherwise it asks the search engine for
		 * the component with that class and id.
		 */
		public Object getObjectValue(Map map) {
			ITypeInstance classId = (ITypeInstance) map.get(CLASSID);
			ITypeInstance componentId = (ITypeInstance) map.get(COMPONENTID);
			if (classId != null && componentId != null) {
				String cls = (String) classId.getObject();
				String id = (String) componentId.getObject();
				if (cls != null && id != null)
					return ((ISearchEngine) searchEngine.getObject()).getComponent(cls, id);
			}
			return null;
		}

		public String getObjectTypeName() {
			return "Component";
		}
	}

	class ParamComponent extends CContainer {

		String variableName;
		CContainer container;

		ParamComponent(String variableName, CContainer container) {
			super(variableName);
			this.variableName = variableName;
			this.container = container;
		}

		public String getClassId() {
			return container.getClassId();
		}

		public String getComponentId() {
			return variableName;
		}

		public CContainer[] getParents() {
			return container.getParents();
		}

		public void setParent(CContainer parent) {
			container.setParent(parent);
		}

		public boolean isEmpty() {
			return container.isEmpty();
		}

		public int size() {
			return container.size();
		}

		public boolean contains(String classId, String componentId) {
			return container.contains(classId, componentId);
		}

		public boolean containsRecursive(String classId, String componentId) {
			return container.containsRecursive(classId, componentId);
		}

		/**
		 * A null or empty array is a no-op. Elements go one by one through addElement, so if one
		 * throws, the elements before it stay added.
		 */
		public void addElements(CComponent[] components) throws CContainerException {
			if (components == null || components.length == 0)
				return;
			for (int i = 0; i < components.length; i++) {
				addElement(components[i]);
			}
		}

		public void addElement(CComponent element) throws CContainerException {
			container.addElement(element);
		}

		public CComponent getElement(String classId, String componentId) {
			return container.getElement(classId, componentId);
		}

		public Enumeration getElements() {
			return container.getElements();
		}

		public void dropElements(CComponent[] components, boolean recursive) throws CContainerException {
			container.dropElements(components, recursive);
		}

		public void dropElements(CComponent[] components) throws CContainerException {
			container.dropElements(components);
		}

		public void dropElement(CComponent element) throws CContainerException {
			container.dropElement(element);
		}

		public void dropElement(CComponent element, boolean recursive) throws CContainerException {
			container.dropElement(element, recursive);
		}

		public void dropAll(boolean recursive) throws CContainerException {
			container.dropAll(recursive);
		}

		public int union(CContainer component) throws CContainerException {
			return container.union(component);
		}

		public int intersect(CContainer component) throws CContainerException {
			return container.intersect(component);
		}

		public CBoundingBox getBoundingBox() {
			return container.getBoundingBox();
		}

		public void clear() {
			container.clear();
		}

		public boolean isPopulateEnable() {
			return container.isPopulateEnable();
		}

		public void setPopulateEnable(boolean populateEnable) {
			container.setPopulateEnable(populateEnable);
		}

		public void destroy() {
			container.destroy();
		}

		public void compile() {
			container.compile();
		}

		public boolean intersect(CBoundingBox bb) {
			return container.intersect(bb);
		}

		public void setProperty(String key, Object property) {
			container.setProperty(key, property);
		}
	}

	class ComponentDataModel implements ISearchEngine, IObjectEngine, IContainerRelationEngine, IComponentPropertyManager {

		/**
		 * Variable name to ParamComponent. Names are matched exactly, while class ids are compared
		 * ignoring case.
		 */
		HashMap newComponents = new HashMap();
		/**
		 * Reverse index from a wrapped container to the variable name it was last bound under. It
		 * holds one name per container, so getParamComponent finds only the latest binding.
		 */
		HashMap idsToParams = new HashMap();
		ArrayList listeners;
		/**
		 * Engine in the context before this model replaced it; search calls this model does not
		 * resolve itself go here.
		 */
		ISearchEngine oldSearchEngine;
		IObjectEngine oldObjectEngine;
		IContainerRelationEngine oldContainerRelationEngine;
		IComponentPropertyManager oldComponentPropertyManager;

		/**
		 * Must run after all four engines are registered, because it reads each context entry
		 * before overwriting it with this model.
		 */
		private ComponentDataModel() {

			listeners = new ArrayList();
			// Each engine is captured before its setObject call below, so the delegates are the
			// earlier engines and not this model.
			oldSearchEngine = (ISearchEngine) getContextObject("SEARCH_ENGINE").getObject();
			oldObjectEngine = (IObjectEngine) getContextObject("OBJECT_ENGINE").getObject();
			oldContainerRelationEngine = (IContainerRelationEngine) getContextObject("CONTAINER_RELATION_ENGINE").getObject();
			oldComponentPropertyManager = (IComponentPropertyManager) getContextObject("COMPONENT_PROPERTY_MANAGER").getObject();
			context.setObject("SEARCH_ENGINE", this);
			context.setObject("OBJECT_ENGINE", this);
			context.setObject("CONTAINER_RELATION_ENGINE", this);
			context.setObject("COMPONENT_PROPERTY_MANAGER", this);
			initComponentPropertyManager();
			initContainerRelation();
			initObjectEngine();
			initSearchEngine();
		}

		/* property manager methods */

		public void unsetColor(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.unsetColor(component);
		}

		public void unsetVisible(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.unsetVisible(component);
		}

		public void unsetTransparent(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.unsetTransparent(component);
		}

		public void setColor(CComponent component, CColor3f color) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setColor(component, color);
		}

		public void setVisible(CComponent component, Boolean visible) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setVisible(component, visible);
		}

		public void setTransparent(CComponent component, Boolean transparent) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setTransparent(component, transparent);
		}

		/**
		 * Each element is swapped the same way as in the single-component form. A null element
		 * ends the loop, so elements after it are left unchanged.
		 */
		public void setColor(ArrayList<CComponent> components, CColor3f color) {
			Iterator it = components.iterator();
			while (it.hasNext()) {
				CComponent component = (CComponent) it.next();
				if (component == null)
					break;
				ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
				if (paramComponent != null)
					component = paramComponent.container;
				oldComponentPropertyManager.setColor(component, color);
			}
		}

		/**
		 * Same loop as the color variant: a null element stops processing.
		 */
		public void setVisible(ArrayList<CComponent> components, Boolean visible) {
			Iterator it = components.iterator();
			while (it.hasNext()) {
				CComponent component = (CComponent) it.next();
				if (component == null)
					break;
				ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
				if (paramComponent != null)
					component = paramComponent.container;
				oldComponentPropertyManager.setVisible(component, visible);
			}
		}

		/**
		 * Same loop as the color variant: a null element stops processing.
		 */
		public void setTransparent(ArrayList<CComponent> components, Boolean transparent) {
			Iterator it = components.iterator();
			while (it.hasNext()) {
				CComponent component = (CComponent) it.next();
				if (component == null)
					break;
				ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
				if (paramComponent != null)
					component = paramComponent.container;
				oldComponentPropertyManager.setTransparent(component, transparent);
			}
		}

		public void setColor(CComponent component, CColor3f color, int faces) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setColor(component, color, faces);
		}

		public void setVisible(CComponent component, Boolean visible, int faces) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setVisible(component, visible, faces);
		}

		public void setTransparent(CComponent component, Boolean transparent, int faces) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			oldComponentPropertyManager.setTransparent(component, transparent, faces);
		}

		public CColor3f getColor(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			return oldComponentPropertyManager.getColor(component);
		}

		public boolean isVisible(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			return oldComponentPropertyManager.isVisible(component);
		}

		public boolean isTransparent(CComponent component) {
			ParamComponent paramComponent = getParamContainer(component.getClassId(), component.getComponentId());
			if (paramComponent != null)
				component = paramComponent.container;
			return oldComponentPropertyManager.isTransparent(component);
		}

		public CComponent[] getTransparentComponents() {
			return oldComponentPropertyManager.getTransparentComponents();
		}

		public CComponent[] getHiddenComponents() {
			return oldComponentPropertyManager.getHiddenComponents();
		}

		public HashMap getPropertyBagslist() {
			return oldComponentPropertyManager.getPropertyBagslist();
		}

		/**
		 * Listener registration is passed through unchanged; this model adds no property events of
		 * its own.
		 */
		public void addComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {
			oldComponentPropertyManager.addComponentPropertyManagerListener(listener);
		}

		public void removeComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {
			oldComponentPropertyManager.removeComponentPropertyManagerListener(listener);
		}

		public void addComponentPropertyListener(IComponentPropertyListener listener) {
			oldComponentPropertyManager.addComponentPropertyListener(listener);
		}

		public void removeComponentPropertyListener(IComponentPropertyListener listener) {
			oldComponentPropertyManager.removeComponentPropertyListener(listener);
		}

		/**
		 * Bulk start and end go straight to the wrapped manager, so their pairing follows its
		 * rules.
		 */
		public void endBulkChange() {
			oldComponentPropertyManager.endBulkChange();
		}

		public void startBulkChange() {
			oldComponentPropertyManager.startBulkChange();
		}

		/* relation engine methods */

		public CComponent[] getChildren(CContainer parent) {
			ParamComponent paramComponent = getParamContainer(parent.getClassId(), parent.getComponentId());
			if (paramComponent != null)
				parent = paramComponent.container;
			return oldContainerRelationEngine.getChildren(parent);
		}

		public CComponent[] getChildren(CContainer parent, CClass childClass) {
			ParamComponent paramComponent = getParamContainer(parent.getClassId(), parent.getComponentId());
			if (paramComponent != null)
				parent = paramComponent.container;
			return oldContainerRelationEngine.getChildren(parent, childClass);
		}

		/**
		 * The first two arguments are used as class id and component id for the binding lookup. On
		 * a match, the wrapped container's own class and component ids are passed on instead.
		 */
		public CComponent[] getChildren(String parentId, String relationId) {
			ParamComponent paramComponent = getParamContainer(parentId, relationId);
			if (paramComponent != null)
				return oldContainerRelationEngine.getChildren(paramComponent.container.getClassId(), paramComponent.container.getComponentId());
			return oldContainerRelationEngine.getChildren(parentId, relationId);
		}

		public CComponent[] getChildren(String parentId, String relationId, String childClassId) {
			ParamComponent paramComponent = getParamContainer(parentId, relationId);
			if (paramComponent != null)
				return oldContainerRelationEngine.getChildren(paramComponent.container.getClassId(), paramComponent.container.getComponentId(), childClassId);
			return oldContainerRelationEngine.getChildren(parentId, relationId, childClassId);
		}

		public CContainer[] getParents(CComponent child) {
			ParamComponent paramComponent = getParamContainer(child.getClassId(), child.getComponentId());
			if (paramComponent != null)
				child = paramComponent.container;
			return oldContainerRelationEngine.getParents(child);
		}

		public CContainer[] getParents(CComponent child, CClass parentClass) {
			ParamComponent paramComponent = getParamContainer(child.getClassId(), child.getComponentId());
			if (paramComponent != null)
				child = paramComponent.container;
			return oldContainerRelationEngine.getParents(child, parentClass);
		}

		public CContainer[] getParents(String childId, String relationId) {
			ParamComponent paramComponent = getParamContainer(childId, relationId);
			if (paramComponent != null)
				return oldContainerRelationEngine.getParents(paramComponent.container.getClassId(), paramComponent.container.getComponentId());
			return oldContainerRelationEngine.getParents(childId, relationId);
		}

		public CContainer[] getParents(String childId, String relationId, String parentClassId) {
			ParamComponent paramComponent = getParamContainer(childId, relationId);
			if (paramComponent != null)
				return oldContainerRelationEngine.getParents(paramComponent.container.getClassId(), paramComponent.container.getComponentId(), parentClassId);
			return oldContainerRelationEngine.getParents(childId, relationId, parentClassId);
		}

		public boolean contains(CContainer parent, CComponent child) {
			ParamComponent paramParent = getParamContainer(parent.getClassId(), parent.getComponentId());
			if (paramParent != null)
				parent = paramParent.container;
			ParamComponent paramChild = getParamContainer(child.getClassId(), child.getComponentId());
			if (paramChild != null)
				child = paramChild.container;
			return oldContainerRelationEngine.contains(parent, child);
		}

		/* object engine methods */

		public CContainer getRootContainer() {
			// Object-engine calls from here on are pure pass-through, except the remove variants
			// and listener registration.
			return oldObjectEngine.getRootContainer();
		}

		public CComponent add(CComponent component) throws CObjectEngineException {
			return oldObjectEngine.add(component);
		}

		public CComponent add(CComponent component, boolean b) throws CObjectEngineException {
			return oldObjectEngine.add(component, b);
		}

		public CComponent[] add(CComponent[] components) throws CObjectEngineException {
			return oldObjectEngine.add(components);
		}

		public void unloadContainers(CSQLView view, CSQLView view1) throws CObjectEngineException {
			oldObjectEngine.unloadContainers(view, view1);
		}

		public CComponent[] add(CComponent[] components, boolean b) throws CObjectEngineException {
			return oldObjectEngine.add(components, b);
		}

		public CComponent remove(CComponent component) throws CObjectEngineException {
			removeInternalContainer(component);
			return oldObjectEngine.remove(component);
		}

		/**
		 * Each element is unbound before the whole array is forwarded.
		 */
		public CComponent[] remove(CComponent[] components) throws CObjectEngineException {
			for (int i = 0; i < components.length; i++) {
				removeInternalContainer(components[i]);
			}
			return oldObjectEngine.remove(components);
		}

		public CComponent[] removeComponents(CSQLSelect sqlSelect, String componentRef) throws CObjectEngineException {
			return oldObjectEngine.removeComponents(sqlSelect, componentRef);
		}

		public CComponent[] removeContainers(CSQLSelect sqlSelect, String s1, String s2) throws CObjectEngineException {
			return oldObjectEngine.removeContainers(sqlSelect, s1, s2);
		}

		/**
		 * Same order as the single remove: unbind the container, then forward.
		 */
		public CComponent remove(CContainer container, boolean b) throws CObjectEngineException {
			removeInternalContainer(container);
			return oldObjectEngine.remove(container, b);
		}

		public CContainer[] removeContainers(CClass lClass, CSQLSelect sqlSelect, String s) throws CObjectEngineException {
			return oldObjectEngine.removeContainers(lClass, sqlSelect, s);

		}

		public CContainer[] removeContainers(CContainer[] containers) throws CObjectEngineException {
			return oldObjectEngine.removeContainers(containers);
		}

		public CComponent[] newComponents(CComponent[] components, CSQLSelect sqlSelect, String s) throws CObjectEngineException {
			return oldObjectEngine.newComponents(components, sqlSelect, s);
		}

		public CContainer newContainer(String classId, String componentId) throws CObjectEngineException {
			return oldObjectEngine.newContainer(classId, componentId);
		}

		public CContainer newContainer(String classId, String componentId, boolean b) throws CObjectEngineException {
			return oldObjectEngine.newContainer(classId, componentId, b);
		}

		public CContainer newContainer(CClass lClass, String s) throws CObjectEngineException {
			return oldObjectEngine.newContainer(lClass, s);
		}

		public CContainer[] newContainers(CClass lClass, String[] strings) throws CObjectEngineException {
			return oldObjectEngine.newContainers(lClass, strings);
		}

		public CContainer[] newContainers(CClass lClass, CSQLSelect sqlSelect, String s) throws CObjectEngineException {
			return oldObjectEngine.newContainers(lClass, sqlSelect, s);
		}

		public CContainer[] newContainers(CClassView classView, CSQLConstraint sqlConstraint) throws CObjectEngineException {
			return oldObjectEngine.newContainers(classView, sqlConstraint);
		}

		public CContainer[] newContainers(HashMap map) throws CObjectEngineException {
			return oldObjectEngine.newContainers(map);
		}

		public CContainer populateContainer(CContainer container, String s, CComponent[] components) throws CObjectEngineException {
			return oldObjectEngine.populateContainer(container, s, components);
		}

		public CContainer populateContainer(CContainer container, CComponent[] components) throws CObjectEngineException {
			return oldObjectEngine.populateContainer(container, components);
		}

		public CContainer populateContainer(CContainer container, CSQLSelect sqlSelect, String s, CClass lClass, String s1) throws CObjectEngineException {
			return oldObjectEngine.populateContainer(container, sqlSelect, s, lClass, s1);
		}

		public CContainer populateContainer(CContainer container, CClassView classView, String s, CSQLConstraint sqlConstraint) throws CObjectEngineException {
			return oldObjectEngine.populateContainer(container, classView, s, sqlConstraint);
		}

		public void depopulateContainer(CContainer container, CSQLSelect sqlSelect, CClass lClass, String s) throws CObjectEngineException {
			oldObjectEngine.depopulateContainer(container, sqlSelect, lClass, s);
		}

		public void depopulateContainer(CContainer container) throws CObjectEngineException {
			oldObjectEngine.depopulateContainer(container);
		}

		public void depopulateContainer(CContainer container, CComponent[] components) throws CObjectEngineException {
			oldObjectEngine.depopulateContainer(container, components);
		}

		public void depopulateContainer(CContainer container, CComponent components) throws CObjectEngineException {
			oldObjectEngine.depopulateContainer(container, components);
		}

		public CContainer[] aggregate(String classId, String componentId, CSQLSelect sqlSelect, String s1, String s2) throws CObjectEngineException {
			return oldObjectEngine.aggregate(classId, componentId, sqlSelect, s1, s2);
		}

		public CContainer[] aggregate(String classId, String componentId, CSQLSelect sqlSelect, String s1, String s2, boolean b1, String s3, boolean b2) throws CObjectEngineException {
			return oldObjectEngine.aggregate(classId, componentId, sqlSelect, s1, s2, b1, s3, b2);
		}

		public CContainer[] aggregate(CClass lClass, CClassView classView, CSQLConstraint sqlConstraint, String s) throws CObjectEngineException {
			return oldObjectEngine.aggregate(lClass, classView, sqlConstraint, s);
		}

		public CContainer[] aggregate(String classId, String componentId, CSQLSelect sqlSelect, String s1, String s2, boolean b1, String s3, boolean b2, CAggregation aggregation) throws CObjectEngineException {
			return oldObjectEngine.aggregate(classId, componentId, sqlSelect, s1, s2, b1, s3, b2, aggregation);
		}

		public void addObjectEngineListener(IObjectEngineListener objectEngineListener) {
			oldObjectEngine.addObjectEngineListener(objectEngineListener);
			listeners.add(objectEngineListener);
		}

		public void removeObjectEngineListener(IObjectEngineListener objectEngineListener) {
			oldObjectEngine.removeObjectEngineListener(objectEngineListener);
			listeners.remove(objectEngineListener);
		}

		public void addContainerController(IContainerController controller) {
			oldObjectEngine.addContainerController(controller);
		}

		public void removeContainerController(IContainerController controller) {
			oldObjectEngine.removeContainerController(controller);
		}

		public String getInstancesTableName() {
			return oldObjectEngine.getInstancesTableName();
		}

		public String getLockedTableName() {
			return oldObjectEngine.getLockedTableName();
		}

		public String getRelationsTableName() {
			return oldObjectEngine.getRelationsTableName();
		}

		public String getRelationsTableReference() {
			return oldObjectEngine.getRelationsTableReference();
		}

		public String getInstancesTableReference() {
			return oldObjectEngine.getInstancesTableReference();
		}

		public boolean isInstancesEmpty() {
			return oldObjectEngine.isInstancesEmpty();

		}

		/**
		 * The listener count is read once before the loop, so a listener added during dispatch is
		 * not called for this event.
		 */
		private void fireEvent(int type, CContainer parent, Object data) {
			CObjectEngineEvent event = new CObjectEngineEvent(type, parent, data);
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((IObjectEngineListener) listeners.get(i)).objectEngineFired(event);
		}

		private void fireEvent(int type, Object data) {
			CObjectEngineEvent event = new CObjectEngineEvent(type, data);
			int size = listeners.size();
			for (int i = 0; i < size; i++)
				((IObjectEngineListener) listeners.get(i)).objectEngineFired(event);
		}

		/* search engine methods */

		private ParamComponent getParamContainer(String classId, String componentId) {
			// Looks up by component id as a variable name, then requires the class id to match
			// ignoring case. A name bound under another class yields null.
			ParamComponent paramComponent = (ParamComponent) newComponents.get(componentId);
			if (paramComponent != null && paramComponent.getClassId().equalsIgnoreCase(classId))
				return paramComponent;
			return null;
		}

		public CContainer getContainer(String classId, String componentId) {
			ParamComponent paramComponent = getParamContainer(classId, componentId);
			if (paramComponent != null)
				return paramComponent;
			return oldSearchEngine.getContainer(classId, componentId);
		}

		public CContainer[] getContainers(String classId) {
			ArrayList temp = new ArrayList();
			Object[] values = newComponents.values().toArray();
			for (int i = 0; i < values.length; i++) {
				CContainer cont = (CContainer) values[i];
				if (cont.getClassId().equalsIgnoreCase(classId))
					temp.add(cont);
			}
			CContainer[] containers = oldSearchEngine.getContainers(classId);
			if (containers != null)
				temp.addAll(Arrays.asList(containers));
			int size = temp.size();
			if (size == 0)
				return null;
			CContainer[] result = new CContainer[size];
			temp.toArray(result);
			return result;
		}

		public CContainer[] getContainers() {
			ArrayList temp = new ArrayList();
			temp.addAll(newComponents.values());
			CContainer[] containers = oldSearchEngine.getContainers();
			if (containers != null)
				temp.addAll(Arrays.asList(containers));
			int size = temp.size();
			if (size == 0)
				return null;
			CContainer[] result = new CContainer[size];
			temp.toArray(result);
			return result;
		}

		/**
		 * Bound names win over real components with the same class and id.
		 */
		public CComponent getComponent(String classId, String componentId) {
			ParamComponent paramComponent = getParamContainer(classId, componentId);
			if (paramComponent != null)
				return paramComponent;
			return oldSearchEngine.getComponent(classId, componentId);
		}

		public CComponent getComponent(String componentId) {
			return oldSearchEngine.getComponent(componentId);
		}

		public CComponent[] getComponents() {
			return oldSearchEngine.getComponents();
		}

		public CComponent[] getComponents(String classId) {
			return oldSearchEngine.getComponents(classId);
		}

		public CComponent[] getComponents(String classId, CSQLSelect sqlSelect, String s) throws CSearchEngineException {
			return oldSearchEngine.getComponents(classId, sqlSelect, s);
		}

		public CComponent[] getComponents(CSQLSelect sqlSelect, String s) throws CSearchEngineException {
			return oldSearchEngine.getComponents(sqlSelect, s);
		}

		private void initSearchEngine() {
		}

		private ParamComponent getParamComponent(CComponent component) {

			String id = (String) idsToParams.get(component);
			if (id != null) {
				return (ParamComponent) newComponents.get(id);
			}
			return null;
		}

		/**
		 * Replacing a name drops the old container's reverse entry only if that entry still points
		 * to this name. Example: X bound as "A" and then as "B" gives X→"B"; rebinding "A" to Y
		 * leaves X→"B" in place and adds Y→"A".
		 */
		private void addComponentParam(String id, CContainer param) {

			ParamComponent paramComponent = new ParamComponent(id, param);
			ParamComponent previous = (ParamComponent) newComponents.put(id, paramComponent);
			if (previous != null && id.equals(idsToParams.get(previous.container)))
				idsToParams.remove(previous.container);
			idsToParams.put(param, id);
			fireEvent(CObjectEngineEvent.NEW_COMPONENTS, paramComponent);
		}

		private void removeComponentParam(String id, CContainer param) {

			ParamComponent paramComponent = (ParamComponent) newComponents.remove(id);
			if (paramComponent != null)
				idsToParams.remove(paramComponent.container);
			// Fires even when nothing was bound under the name, with null data in that case.
			fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS, paramComponent);
		}

		/**
		 * Unbinds a component only if it appears in the reverse index; otherwise it does nothing.
		 */
		private void removeInternalContainer(CComponent containerComponent) {
			String paramRef = (String) idsToParams.get(containerComponent);
			if (paramRef != null)
				removeComponentParam(paramRef, (CContainer) containerComponent);
		}

		private void initObjectEngine() {
			// forwards events of the wrapped engine that concern parameter components
			oldObjectEngine.addObjectEngineListener(new IObjectEngineListener() {
				public void objectEngineFired(CObjectEngineEvent event) {
					switch (event.getType()) {
						case CObjectEngineEvent.NEW_COMPONENTS:
						case CObjectEngineEvent.REMOVE_COMPONENTS:
							CComponent[] components = event.getComponents();
							ArrayList temp = new ArrayList();
							for (int i = 0; i < components.length; i++) {
								ParamComponent paramComponent = getParamComponent(components[i]);
								if (paramComponent != null)
									temp.add(paramComponent);
							}
							int size = temp.size();
							if (size > 0) {
								CComponent[] paramComps = new CComponent[size];
								temp.toArray(paramComps);
								fireEvent(event.getType(), paramComps);
							}
							break;
						// Can fire two events. Example: parent X bound as "A", children [c1, c2],
						// c1 bound as "B". First it fires (type, X, [B]), then (type, A, [B, c1,
						// c2]).
						case CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER:
						case CObjectEngineEvent.REMOVE_ELEMENTS_FROM_CONTAINER:
							ParamComponent paramParent = getParamComponent(event.getParentContainer());
							CComponent[] childs = event.getChildComponents();
							temp = new ArrayList();
							for (int i = 0; i < childs.length; i++) {
								ParamComponent paramChild = getParamComponent(childs[i]);
								if (paramChild != null)
									temp.add(paramChild);
							}
							size = temp.size();
							if (size > 0) {
								CComponent[] paramComps = new CComponent[size];
								temp.toArray(paramComps);
								// The first event keeps the original parent and lists only the
								// bound children.
								fireEvent(event.getType(), event.getParentContainer(), paramComps);
							}
							if (paramParent != null) {
								temp.addAll(Arrays.asList(childs));
								CComponent[] paramComps = new CComponent[temp.size()];
								temp.toArray(paramComps);
								fireEvent(event.getType(), paramParent, paramComps);
							}
							break;
						// Clearing is passed on with null data.
						case CObjectEngineEvent.CLEAR_ALL:
							fireEvent(event.getType(), null);
							break;
					}
				}
			});
		}

		private void initContainerRelation() {
		}

		private void initComponentPropertyManager() {
		}

		public void addExternalRelation(CContainer container, String relation, CComponent component) {
			oldContainerRelationEngine.addExternalRelation(container, relation, component);
		}

		public boolean removeChild(CContainer parent, CComponent component) {
			return oldContainerRelationEngine.removeChild(parent, component);
		}

		public boolean removeExternalRelation(CContainer parent, String relation, CComponent component) {
			return oldContainerRelationEngine.removeExternalRelation(parent, relation, component);
		}

		public void addExternalRelations(CContainer[] parents, String relation, CComponent[] components) {
			oldContainerRelationEngine.addExternalRelations(parents, relation, components);
		}

		public boolean removeExternalRelations(CContainer[] parents, String relation, CComponent[] components) {
			return oldContainerRelationEngine.removeExternalRelations(parents, relation, components);
		}

		public void addExternalRelation(String parentClassId, String parentId, String relation, String childClassId, String childId) {
			oldContainerRelationEngine.addExternalRelation(parentClassId, parentId, relation, childClassId, childId);
		}

		public void addExternalRelations(String parentClassId, String[] parentIds, String relation, String childClassId, String[] childIds) {
			oldContainerRelationEngine.addExternalRelations(parentClassId, parentIds, relation, childClassId, childIds);
		}

		public boolean removeExternalRelation(String parentClassId, String parentId, String relation, String childClassId, String childId) {
			return oldContainerRelationEngine.removeExternalRelation(parentClassId, parentId, relation, childClassId, childId);
		}

		public boolean removeExternalRelations(String parentClassId, String[] parentIds, String relation, String childClassId, String[] childIds) {
			return oldContainerRelationEngine.removeExternalRelations(parentClassId, parentIds, relation, childClassId, childIds);
		}

		public void clearVisualProperties() {
			oldComponentPropertyManager.clearVisualProperties();
		}

		public CContainer[] aggregate(CSQLTable table1, CSQLTable table2, String classId, String componentId, String className1, String tableName1, String tableName2) throws CObjectEngineException {
			return oldObjectEngine.aggregate(table1, table2, classId, componentId, className1, tableName1, tableName2);
		}
	}
}
