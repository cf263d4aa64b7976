/*
 * Puts an aliasing layer in front of the application's class manager. It replaces the
 * CLASS_MANAGER context object with a wrapper that can hold named aliases (ParamClass) of real
 * classes and, when present, wraps CLASS_VIEW_MANAGER so class-view calls receive the real class
 * behind an alias. init must run before start: init builds the wrapper, and start registers a heap
 * object whose addVariable and removeVariable calls create and drop aliases. The wrapper merges
 * aliases into class listings, resolves them in name lookups and tells its own listeners when
 * aliases come and go; other calls are delegated.
 */
package selveria.c3d.core.cclass;

import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.classview.base.CClassViewData;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerEvent;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.cclass.IClassManagerListener;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.CClassViewManagerException;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.classview.IClassViewManagerListener;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CClassType extends CAppObject
{
	private IContextObject classManager;
	private ClassManager newClassManager;
	public void init() throws Exception
	{
		super.init();
		// classManager is fetched before the wrapper's constructor overwrites the CLASS_MANAGER
		// entry with itself; a missing entry makes getObject() below throw.
		classManager=getContextObject("CLASS_MANAGER");
		newClassManager = new ClassManager((IClassManager)classManager.getObject());
		
		IContextObject classViewCO=getContextObject("CLASS_VIEW_MANAGER");
		// The class view manager is optional; when it exists, it is replaced in the context by a
		// wrapper that unwraps aliases.
		if(classViewCO != null)
		{
			ClassViewManagerRef classViewWrapper = new ClassViewManagerRef( (IClassViewManager) classViewCO.getObject());
			context.setObject("CLASS_VIEW_MANAGER", classViewWrapper);
		}
	}

	public void start() throws Exception
	{
		super.start();
		IContextObject heapManager=getContextObject("HEAP_MANAGER");
		// Without a heap manager no variables are bound, so no aliases are ever created and the
		// wrapper only delegates.
		if (heapManager==null || classManager==null) return;
		ClassHeapObject cho = new ClassHeapObject();
		IHeapManager hm=(IHeapManager)heapManager.getObject();
		hm.registerHeapObject(cho);
	}
	
	/**
	 * Delegates to the wrapped class view manager; the class-taking calls getClassViews,
	 * areValidParents and createClassView swap an alias for its real class.
	 */
	class ClassViewManagerRef implements IClassViewManager
	{
		private IClassViewManager oldClassViewManager;
		public ClassViewManagerRef(IClassViewManager classViewManager)
		{
			oldClassViewManager = classViewManager;
		}
		
		public CClassView getClassView(String name) 
		{
			return oldClassViewManager.getClassView(name);
		}

		public CClassView[] getClassViews() {
			return oldClassViewManager.getClassViews();
		}

		public CClassView[] getClassViews(CClass cclass) {
			CClass oldClass = newClassManager.getOriginalClass(cclass);
			return oldClassViewManager.getClassViews(oldClass);
		}

		public CClassView[] getInheritedClassViews() {
			return oldClassViewManager.getInheritedClassViews();
		}

		public CClassView[] getInheritedClassViews(CClassView cclassview) {
			return oldClassViewManager.getInheritedClassViews(cclassview);
		}

		/**
		 * Checks the class as given first, then retries with its real class; for a non-alias the
		 * retry repeats the same check.
		 */
		public boolean areValidParents(CClass cclass, CClassView cclassview) {
			boolean value = oldClassViewManager.areValidParents(cclass,cclassview);
			if(value == true)
				return true;
			else
			{
				CClass oldClass = newClassManager.getOriginalClass(cclass);
				value = oldClassViewManager.areValidParents(oldClass, cclassview);
				return value;
			}
		}

		public CClassView createClassView(CClassView cclassview)
				throws CClassViewManagerException {
			return oldClassViewManager.createClassView(cclassview);
		}

		public CClassView createClassView(String name, CClass cclass,
				IView iview, CSQLExpression csqlexpression,
				CClassView parent, String label) throws CClassViewManagerException {
			// The view is created on the real class, never on the alias.
			CClass oldClass = newClassManager.getOriginalClass(cclass);
			return oldClassViewManager.createClassView(name, oldClass, iview, csqlexpression, parent, label);
			
		}

	 
		public CClassView dropClassView(CClassView cClassView)throws CClassViewManagerException
		{
			return oldClassViewManager.dropClassView(cClassView);
		}

		
		public void addClassViewListener(IClassViewManagerListener listener)
		{
			oldClassViewManager.addClassViewListener(listener);
		}

		 
		public void removeClassViewListener(IClassViewManagerListener listener)
		{
			oldClassViewManager.removeClassViewListener(listener);
		}

		 
		public String getClassViewTableName(CClassView cclassview)
				{
			return oldClassViewManager.getClassViewTableName(cclassview);
		}

		
		public CClassViewData toData(CClassView cclassview)
				{
			return oldClassViewManager.toData(cclassview);
		}
		
	}

	/**
	 * Lets the heap manager treat classes as variable values: it lists the manager's classes and
	 * turns each variable binding into an alias named after the variable.
	 */
	class ClassHeapObject implements IHeapListObject
	{
		CClassVariable classVariable = new CClassVariable();
		
		
		 
		public ITypeObject getTypeObject()
		{
			return classVariable;
		}

		 
		public List getObjectList()
		{
			CClass[] cClasses=((IClassManager)classManager.getObject()).getClasses();
			if (cClasses==null) return null;
			// Arrays.asList gives a fixed-size list backed by the returned array.
			return Arrays.asList(cClasses);
		}

		 
		public void addVariable(String variableName, Object instance)
		{
			// instance must be a CClass; binding a variable name that is already an alias replaces
			// that alias.
			CClass cClass=(CClass)instance;
			newClassManager.addParamClass(variableName,cClass);
		}

		 
		public void removeVariable(String variableName, Object instance)
		{
			newClassManager.removeParamClass(variableName);
		}
		
		public String toString()
		{
			return getTypeObject().getObjectTypeName();
		}
		
	}

	/**
	 * Converts between a class and a map holding only its name. getContentMap turns class Pump
	 * into {CLASSID: "Pump"}. getObjectValue reads the ITypeInstance under CLASSID and looks that
	 * name up again, returning null when the entry, its value or the class is missing.
	 */
	class CClassVariable implements ITypeVariable
	{
		 
		public Class getObjectClass()
		{
			return CClass.class;
		}

		
		public boolean canHandleObject(Object instance)
		{
			// Accepts only classes the manager can find by name, so an instance whose name no
			// longer resolves is rejected.
			if (!(instance instanceof CClass)) return false;
			CClass cClass=(CClass)instance;
			return ((IClassManager)classManager.getObject()).getClass(cClass.getName())!=null;
		}

		
		public Map getContentMap(Object instance)
		{
			CClass cClass=(CClass)instance;
			HashMap ret=new HashMap();
			ret.put(CSTR_CLASSID,cClass.getName());
			return ret;
		}

		public Object getObjectValue(Map map)
		{
			ITypeInstance tiClassName=(ITypeInstance)map.get(CSTR_CLASSID);
			if (tiClassName==null) return null;
			String className=(String)tiClassName.getObject();
			if (className==null) return null;
			return ((IClassManager)classManager.getObject()).getClass(className);
		}
		
		public String getObjectTypeName()
		{
			return "Class";
		}
		String CSTR_CLASSID="CLASSID";
	}
	
	/**
	 * newClasses maps each real class to the list of its aliases, and idsToParams maps each alias
	 * id to its alias. addParamClass and removeParamClass keep the two maps in step and drop a
	 * real class's entry once its list is empty. listeners holds only listeners registered through
	 * this wrapper, which are the ones fireEvent notifies.
	 */
	class ClassManager implements IClassManager {
		IClassManager oldClassManager;
		IContextObject scenarioManager;
		HashMap newClasses = new HashMap();
		HashMap idsToParams = new HashMap();
		ArrayList listeners = new ArrayList();
		 
		ClassManager(final IClassManager classManager) {
			this.oldClassManager = classManager;
			// Registers this wrapper under CLASS_MANAGER so later context lookups get the
			// alias-aware manager.
			context.setObject("CLASS_MANAGER",this);
			
			oldClassManager.addClassListener(new IClassManagerListener (){

				 
				// On CLASS_REMOVED for a real class, every alias of it is removed; other event
				// types change nothing. The list is cloned because removeParamClass removes from
				// the very list being iterated, which would otherwise throw
				// ConcurrentModificationException.
				public void classChanged(CClassManagerEvent ev) {
					CClass c = ev.getEventClass();
					ArrayList params = (ArrayList)newClasses.get(c);
					if(params != null)
					{
						ArrayList paramsClone = (ArrayList)params.clone();
						for (Iterator iterator = paramsClone.iterator(); iterator.hasNext();) {
							ParamClass rm = (ParamClass) iterator.next();
							if(rm != null)
							{
								if(ev.getEventType() == CClassManagerEvent.CLASS_REMOVED)
								{
									removeParamClass(rm.getName());
								}
							}
						}
					}
				}});
		}
		
		private void reset() {
			this.newClasses.clear();
			this.idsToParams.clear();
		}
		
		/**
		 * Follows encapsulatedClass until it reaches a non-alias; addParamClass only ever wraps a
		 * real class, so this takes one step at most.
		 */
		private CClass getOriginalClass(CClass c) {
			if (c instanceof ParamClass) {
				return getOriginalClass(((ParamClass)c).encapsulatedClass);
			}
			return c;
		}
		
		/**
		 * Replacing an id fires CLASS_REMOVED for the old alias before CLASS_ADDED for the new
		 * one. Example: addParamClass("x", Pump) then addParamClass("x", Valve) takes x out of
		 * Pump's list, dropping Pump's entry if it is now empty, and files the new x under Valve.
		 * An alias of an alias is stored under the underlying real class.
		 */
		public void addParamClass(String id, CClass c) {
			CClass originalCClass = getOriginalClass(c);
			removeParamClass(id);
			ParamClass cc = new ParamClass(id, originalCClass);
			
			// Adiciona
			ArrayList list1 = (ArrayList)newClasses.get(originalCClass);
			if(list1 == null)
			{
				list1 = new ArrayList();
				newClasses.put(originalCClass,list1);
			}
			list1.add(cc);	
			
			idsToParams.put(id, cc);
			this.fireEvent(CClassManagerEvent.CLASS_ADDED, cc);
		}
		
		/**
		 * Returns the removed alias, or null for an unknown id; this wrapper's listeners get
		 * CLASS_REMOVED only when the alias was found in its class's list.
		 */
		public CClass removeParamClass(String id) {
			 
			ParamClass c = (ParamClass) idsToParams.remove(id);
			if (c!=null) {
				// Remove da lista de cClasses
				List children1 = (List)newClasses.get(c.encapsulatedClass);
				if(children1 != null)
				{
					if(children1.remove(c))					
						this.fireEvent(CClassManagerEvent.CLASS_REMOVED, c);					
					if(children1.size() == 0)
						newClasses.remove(c.encapsulatedClass);
				}
			}
			
			return c;
		}

		 
		public boolean isSystemClass(String name)
		{
			ParamClass paramClass = (ParamClass) idsToParams.get(name);
			// An alias id is checked under its real class's name.
			String classNameLookupKey = paramClass!=null ? paramClass.encapsulatedClass.getName() : name;
			
			return oldClassManager.isSystemClass(classNameLookupKey);
		}

		 
		public CClass[] getChildrenClasses(CClass cclass) throws CClassManagerException
		{
			return mergeParam(oldClassManager.getChildrenClasses(cclass));
		}

		 
		public CClass[] getAllSubClasses(CClass cclass) throws CClassManagerException
		{
			return mergeParam(oldClassManager.getAllSubClasses(cclass));
		}
		 
		/**
		 * Each argument whose name is an alias id is replaced by that alias's real class before
		 * delegating; because the lookup goes by name, a real class whose name equals an alias id
		 * is replaced too.
		 */
		public boolean isSubClassOf(CClass cclass, CClass cclass1)	throws CClassManagerException 
		{
			if(cclass1 != null)
			{
				ParamClass cc1 = null;
				cc1 = (ParamClass)idsToParams.get(cclass1.getName());
				
				if(cc1 != null)
					cclass1 = cc1.encapsulatedClass;
			}
			if(cclass != null)
			{				
				ParamClass cc = null;
				cc = (ParamClass)idsToParams.get(cclass.getName());
				
				if(cc != null)
					cclass = cc.encapsulatedClass;
			}
			
			return oldClassManager.isSubClassOf(cclass, cclass1);		
		}

		 
		public CClass getClass(String name) 
		{
			// Aliases take precedence over real classes of the same name.
			ParamClass cc = (ParamClass)idsToParams.get(name);
			if(cc != null)
				return cc;
			else
				return oldClassManager.getClass(name);
		}
		
		/**
		 * Appends aliases after the given classes: for [A, B] with alias a1 of A and b1 of B, the
		 * result is [A, B, a1, b1]. Returns the input array itself when no aliases exist, and null
		 * for null input.
		 */
		private CClass[] mergeParam(CClass[] params) {
			
			if(this.idsToParams.size() == 0)
				return params;
			if (params==null)
				return null;
			ArrayList paramsList = new ArrayList();
			if(params != null && params.length > 0)
			{
				ArrayList list = new ArrayList(Arrays.asList(params));
				paramsList.addAll(list);
			}
			for (int i = 0; i < params.length; i++) 
			{
				ArrayList list1 = (ArrayList)newClasses.get(params[i]);
				if(list1 != null)
					paramsList.addAll((List)list1);
			}
			
			CClass ret[] = new CClass[paramsList.size()];
			paramsList.toArray(ret);
			return ret;
		}
		 
		public CClass[] getClasses() 
		{		
			return mergeParam(oldClassManager.getClasses());
		}
	 
		public CClass[] getSortedClasses() 
		{
			// Not merged, so aliases never appear in the sorted list.
			return oldClassManager.getSortedClasses();			
		}

	 
		public CClass registerSystemClass(String name, CClass parent, String string) throws CClassManagerException
		{
			return oldClassManager.registerSystemClass(name, parent, string);
		}

		 
		public void unregisterSystemClass(String name) throws CClassManagerException {
			oldClassManager.unregisterSystemClass(name);
		}

		 
		public CClass createClass(String name, CClass parent, String description) throws CClassManagerException {
			return oldClassManager.createClass(name, parent, description);
		}

		 
		public CClass createClass(String name, CClass parent, String description, boolean b) throws CClassManagerException {
			return oldClassManager.createClass(name, parent, description, b);
		}

		 
		public CClass dropClass(String name) throws CClassManagerException {
			// A null result from the wrapped manager leads to treating the name as a possible
			// alias id and removing it. Aliases of a dropped real class are left to the
			// constructor's CLASS_REMOVED listener.
			CClass cClass=oldClassManager.dropClass(name);
			if (cClass==null) 
				removeInternalClass(name);			
			
			return cClass;			
		}

		 
		public void modifyClass(String name, String string) throws CClassManagerException
		{
			oldClassManager.modifyClass(name, string);
		}

		private CClass removeInternalClass(String name)
		{
			return removeParamClass(name);
		}

		 
		public void addClassListener(IClassManagerListener icmlistener)
		{
			// The listener goes on both managers, so it hears about real classes from the wrapped
			// manager and about aliases from fireEvent.
			oldClassManager.addClassListener(icmlistener);	
			listeners.add(icmlistener);
		}

		 
		public void removeClassListener(IClassManagerListener icmlistener)
		{
			oldClassManager.removeClassListener(icmlistener);
			listeners.remove(icmlistener);
		}

		private void fireEvent(int type, CClass c) {
			CClassManagerEvent cev = new CClassManagerEvent(type, c);
			// The size is read once, so a listener added while this loop runs is not called for
			// the current event.
			for (int i = 0, length=listeners.size(); i < length; i++) {
				((IClassManagerListener)listeners.get(i)).classChanged(cev);
			}			
		}

		 
		public CClassData toData(CClass cclass) {
			return oldClassManager.toData(cclass);
		}
		/**
		 * An alias reports its own name, also through toString, and takes its description, parent
		 * and imported flag from the wrapped real class.
		 */
		class ParamClass extends CClass {
			CClass encapsulatedClass;
			String name;

			ParamClass(String name, CClass c) {
				this.encapsulatedClass = c;
				this.name = name;
			}

			 
			public String getName() {
				return name;
			}

			 
			public String getDescription() {
				return encapsulatedClass.getDescription();
			}

			 
			public CClass getParentClass() {
				return encapsulatedClass.getParentClass();
			}

			public String toString() {
				return getName();
			}
			 
			public boolean isImported() {
				return encapsulatedClass.isImported();
			}
		}
		
		public CClass dropClassWithoutDependencyCheck(String className)	throws CClassManagerException
		{
			// Unlike dropClass, this removes no alias directly.
			return oldClassManager.dropClassWithoutDependencyCheck(className);			
		}
	}
	
}
