/*
 * Holds a session's named objects and drives their lifecycle. preInit reads the
 * context/contextobject entries from the configuration given to setContextConf. It loads each
 * class through the RESOURCE_MANAGER object, registers it under its upper-cased id and groups it
 * by addon in insertion order. init, postInit and start then walk those groups in that order, and
 * end calls preEnd and then end on the registered objects before clearing every table. Listeners
 * are told after each phase, and getObject wraps a stored holder in a typed proxy cached per
 * interface and id.
 */
package selveria.c3d.core.session;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.utils.CContextProxy;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IAppObject;
import com.selveria.c3d.core.context.IContextListener;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CSessionManager implements IContextManager{

	/**
	 * Upper-cased key to ContextObject holder for objects set through setObject; getContextObject
	 * looks here before the external table.
	 */
	private HashMap tableObjects = new HashMap();
	/**
	 * For each requested interface, maps the id passed to getObject to the proxy built for it.
	 */
	private HashMap<Class<?>, HashMap<String, Object>> cachedProxies = new HashMap<Class<?>, HashMap<String, Object>>();
	/**
	 * Holders set through setExternalObject; when setObject later uses the same key it puts this
	 * same holder into tableObjects, so both tables share one holder.
	 */
	private HashMap externalTableObjects = new HashMap();
	/**
	 * Filled lazily by loadClass the first time a class is loaded.
	 */
	private IContextObject resourceManager;
	private IReader sessionConf;
	/**
	 * Guarded by the synchronized listener methods; phases notify from the array copy returned by
	 * getListeners.
	 */
	private ArrayList listenersVector = new ArrayList();
	// Addon id mapped to its objects; a LinkedHashMap keeps the addons
	// in the order they were added.
	protected Map<String, ArrayList<Object>> order;
	/**
	 * Ids of addons whose lifecycle phase threw; the contains check keeps each id listed once.
	 */
	private ArrayList<String> failedAddons = new ArrayList<String>();
	/**
	 * Addon id used for entries without addon_id; failures inside this group are printed and the
	 * remaining objects of the group still run.
	 */
	private String FRAMEWORK_ID = "framework";
	
	/**
	 * Mutable holder, so setting a new object in it changes what every table entry sharing the
	 * holder returns.
	 */
	class ContextObject implements IContextObject{
		Object object;
		public Object getObject() {
			return object;			
		}
		
		public void setObject(Object object) {
			this.object = object;
		}
	}
	
	/**
	 * Must run after setContextConf and after RESOURCE_MANAGER is registered; it also creates
	 * order, which init, postInit, start and end read, so it must run before them.
	 */
	public void preInit() throws Exception{
		// we maintain the order in which the objects
		// are loaded, grouped by addon
		order = new LinkedHashMap<String, ArrayList<Object>>();

		if (getContextConf() == null) return;
		
		int priority;
		String addon_id;
		
		Iterator<CReaderObject> cols = getContextConf().getElements("context/contextobject");
		// Without the resource manager no class can be loaded, so nothing is registered and order
		// stays empty.
		IContextObject cb = getContextObject("RESOURCE_MANAGER");
		if (cb==null){
			System.out.println("Resources not available for the session");
			return;
		}
		boolean flag = false;
		
		IResourceManager resources = (IResourceManager)cb.getObject();
		
		while (cols.hasNext()){
			CReaderObject obj = cols.next();
			String strid = obj.getAttribute("id");
			String objclass = obj.getAttribute("classname");
			String ppriority = obj.getAttribute("priority");
			String paddon_id = obj.getAttribute("addon_id");
			addon_id = (paddon_id!= null) ? paddon_id : FRAMEWORK_ID;
			
			if (strid != null && objclass != null){
				Object o = loadClass(objclass);
				// A class that fails to load gives null and is neither registered nor ordered.
				if (o != null){
					setObject(strid,o);
					
					// A priority of HIGH in any case puts the object at the front of its addon's
					// list: entries A, B, then C marked HIGH in one addon end as C, A, B.
					priority = (ppriority!=null && ppriority.equalsIgnoreCase("HIGH"))? 0 : -1;
					addOrder(addon_id, o, (priority == 0) ? true : false);
				}
				
				if (o instanceof CAppObject){
					CAppObject ao = (CAppObject)o;
					ao.setObjectId(strid);
					ao.setCurrentReaderObject(obj);
				}
			}
			// Set for any entry, even one lacking id or classname, so the warning below appears
			// only when the configuration has no entries at all.
			flag = true;			
		}
		if (!flag) System.out.println("Cannot run an empty context. Check the ini file");
		
		// Puts the resource manager at the front of the framework group, ahead even of HIGH
		// objects. The group itself keeps the position it got when its id was first added, so an
		// addon listed before any framework entry runs first.
		addOrder(FRAMEWORK_ID, resources, true);
		
		preinit();
	}

	@SuppressWarnings("unchecked")
	private void addOrder(String key, Object value, boolean first){
		ArrayList addOrder = order.get(key);

		if (addOrder == null) {
			addOrder = new ArrayList();
			order.put(key,addOrder);
		}
		
		if (first){ // store it as the first loader
			addOrder.add(0,value);
		}
		else {
			addOrder.add(value);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void addOrder(String key, Object value){
		addOrder(key, value, false);
	}

	/**
	 * onObjectsLoaded fires once every object is registered but before any preInit call, and
	 * onPreInit fires after all groups have been walked.
	 */
	private void preinit() {
		IContextListener[] listeners = getListeners();
		for(int x=0;x<listeners.length;x++){
			listeners[x].onObjectsLoaded();
		}

		// This is the first chance for apps to interact, set up any dependencies
		// in a preInit process
		for (Map.Entry<String, ArrayList<Object>> componentOrder : order.entrySet()) {			
			String addon_id = componentOrder.getKey();
			ArrayList value = componentOrder.getValue();
			
			try {
				int size = value.size();
				for (int y = 0; y < size; y++) {
					Object nodeName = value.get(y);
					// Objects that are not IAppObject stay in the order but receive no lifecycle
					// calls.
					if (nodeName instanceof IAppObject) {
						try{
							((IAppObject)nodeName).preInit(this);
						}catch(Exception eobj){
							// We can attempt to recognize the addon the is causing the problem
							// framework addons should contain correct resources, if the resources are not correct this will
							// fail. Don't throw the exception in that case so that the server does not go down.
							if (Objects.equals(FRAMEWORK_ID, addon_id)){
								eobj.printStackTrace();
							}else{
								// Rethrowing leaves the inner loop, so the rest of this addon's
								// objects are skipped and the walk moves on to the next addon.
								throw eobj;
							}
						}
					}
				}
			} catch (Exception e) {
				// The addon is recorded and the loop continues with the next addon, so one failing
				// addon does not stop the phase.
				if(!failedAddons.contains(addon_id)) failedAddons.add(addon_id);
				System.out.println("preinit() Error in "  + addon_id);
				e.printStackTrace();
			}
		}

		listeners = getListeners();
		for(int x=0;x<listeners.length;x++) {
			listeners[x].onPreInit();
		}
	}
	
	/**
	 * Same walk and failure handling as preinit, calling init on each IAppObject, then onInit on
	 * the listeners.
	 */
	public void init() throws Exception{			
		for (Map.Entry<String, ArrayList<Object>> componentOrder : order.entrySet()) {			
			String addon_id = componentOrder.getKey();
			ArrayList value = componentOrder.getValue();
			
			try {
				int size = value.size();
				for (int y = 0; y < size; y++) {
					Object nodeName = value.get(y);
					if (nodeName instanceof IAppObject) {
						try{
							((IAppObject)nodeName).init();
						}catch(Exception eobj){
							// We can attempt to recognize the addon the is causing the problem
							// framework addons should contain correct resources, if the resources are not correct this will
							// fail. Don't throw the exception in that case so that the server does not go down.
							if (Objects.equals(FRAMEWORK_ID, addon_id)){
								eobj.printStackTrace();
							}else{
								throw eobj;
							}
						}
					}
				}
			} catch (Exception e) {
				if(!failedAddons.contains(addon_id)) failedAddons.add(addon_id);
				System.out.println("init() Error in "  + addon_id);
				e.printStackTrace();
			}
		}

		IContextListener[] listeners = getListeners();
		for(int x=0;x<listeners.length;x++){
			listeners[x].onInit();
		}
	}
	
	/**
	 * Same walk and failure handling, calling postInit on each IAppObject, then onPostInit on the
	 * listeners.
	 */
	public void postInit() throws Exception{
		for (Map.Entry<String, ArrayList<Object>> componentOrder : order.entrySet()) {			
			String addon_id = componentOrder.getKey();
			ArrayList value = componentOrder.getValue();
			
			try {
				int size = value.size();
				for (int y = 0; y < size; y++) {
					Object nodeName = value.get(y);
					if (nodeName instanceof IAppObject) {
						try{
							((IAppObject)nodeName).postInit();
						}catch(Exception eobj){
							// We can attempt to recognize the addon the is causing the problem
							// framework addons should contain correct resources, if the resources are not correct this will
							// fail. Don't throw the exception in that case so that the server does not go down.
							if (Objects.equals(FRAMEWORK_ID, addon_id)){
								eobj.printStackTrace();
							}else{
								throw eobj;
							}
						}
					}
				}
			} catch (Exception e) {
				if(!failedAddons.contains(addon_id)) failedAddons.add(addon_id);
				System.out.println("postInit() Error in "  + addon_id);
				e.printStackTrace();
			}
		}

		IContextListener[] listeners = getListeners();
		for(int x=0;x<listeners.length;x++) {
			listeners[x].onPostInit();
	}
	}

	/**
	 * Same walk, calling start on each IAppObject, then onStart on the listeners.
	 */
	public void start() throws Exception{
		for (Map.Entry<String, ArrayList<Object>> componentOrder : order.entrySet()) {			
			String addon_id = componentOrder.getKey();
			ArrayList value = componentOrder.getValue();
			
			try {
				int size = value.size();
				for (int y = 0; y < size; y++) {
					Object nodeName = value.get(y);
					if (nodeName instanceof IAppObject) {
						try{
							((IAppObject)nodeName).start();
						}catch(Exception eobj){
							// We can attempt to recognize the addon the is causing the problem
							// framework addons should contain correct resources, if the resources are not correct this will
							// fail. Don't throw the exception in that case so that the server does not go down.
							if (Objects.equals(FRAMEWORK_ID, addon_id)){
								eobj.printStackTrace();
							}else{
								throw eobj;
							}
						}
					}
				}
			} catch (Exception e) {
				if(!failedAddons.contains(addon_id)) failedAddons.add(addon_id);
				System.out.println("start() Error in "  + addon_id);
				e.printStackTrace();
				
				// publish the failed addons in the context
				this.setObject("ADDON_START_FAILED", failedAddons);
			}
		}
		
		IContextListener[] listeners = getListeners();
		for(int x=0;x<listeners.length;x++){
			listeners[x].onStart();
		}			
	}

	/**
	 * Runs two passes so every object gets preEnd before any gets end. It covers only
	 * tableObjects, in hash-map order rather than addon order, and objects held only in the
	 * external table are not ended.
	 */
	public void end(){
		try{
			// perform pre-end on all objects
			Collection values = tableObjects.values();
			for(Iterator it = values.iterator(); it.hasNext();){
				ContextObject bean = (ContextObject)it.next();
				if (bean!=null){
					Object o = bean.getObject();
					if (o!=null && o instanceof IAppObject){
						try{
							((IAppObject)o).preEnd();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			// end all the objects
			values = tableObjects.values();
			for(Iterator it = values.iterator(); it.hasNext();){
				ContextObject bean = (ContextObject)it.next();
				if (bean!=null){
					Object o = bean.getObject();
					if (o!=null && o instanceof IAppObject){
						try{
							((IAppObject)o).end();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			// Listeners survive the clear; after this, the phase methods walk an empty order until
			// preInit runs again.
			tableObjects.clear();
			cachedProxies.clear();
			order.clear();
			externalTableObjects.clear();
		}catch(Exception e){
			e.printStackTrace();				
			// An unexpected failure while ending skips the onEnd notification.
			return;
		}
		
		IContextListener[] listeners = getListeners();
		for(int x=0;x<listeners.length;x++){
			listeners[x].onEnd();
		}			
	}

	/**
	 * Any failure, including a missing resource manager or a class that cannot be loaded, is
	 * printed and returns null.
	 */
	protected Object loadClass(String classname){
		if (resourceManager == null) resourceManager = getContextObject("RESOURCE_MANAGER");
		try{
			IResourceManager resources = (IResourceManager)resourceManager.getObject();
			
			return resources.loadClass(classname);
		}catch(Exception e){
			System.out.println("Class not loaded: " + classname);
			return null;
		}
	}

	/**
	 * Keys are upper-cased, so "foo" and "FOO" name one entry.
	 */
	public void setObject(String key,Object object){
		if (key==null) return;
		key = key.toUpperCase();	
		// A null value removes the local holder and every cached proxy whose id matches the key
		// ignoring case. The external holder stays, so getContextObject may then return it.
		if (object==null) {
			tableObjects.remove(key);
			for (HashMap<String, Object> hmi : cachedProxies.values()) {
				for (Iterator<String> it = hmi.keySet().iterator(); it.hasNext();) {
					if (key.equals(it.next().toUpperCase())) it.remove();
				}
			}
			return;
		}
		ContextObject bean = (ContextObject)externalTableObjects.get(key);
		ContextObject bean2 = (ContextObject)tableObjects.get(key);
		
		// if external objects exist with this key, then 
		// link it with this object
		if (bean2==null){
			// No local holder but an external one exists: that holder is adopted so both tables
			// share it.
			if (bean!=null)	tableObjects.put(key,bean);
		}else
			bean = bean2;
		
		if (bean==null){
			bean = new ContextObject();
			tableObjects.put(key,bean);
		}
		bean.setObject(object);
		
	}

	/**
	 * Reuses the local holder when one exists, so setting the external value also changes what the
	 * local table returns; a null value removes only the external entry.
	 */
	public void setExternalObject(String key,Object object){
		if (key==null) return;
		key = key.toUpperCase();
		if (object==null){ 
			externalTableObjects.remove(key);
			return;
		}
		ContextObject bean = (ContextObject)tableObjects.get(key);
		
		if (bean==null){
			bean = (ContextObject)externalTableObjects.get(key);
		}
		if (bean==null)
			bean = new ContextObject();

		bean.setObject(object);
		externalTableObjects.put(key,bean);		
	}

	public IContextObject getContextObject(String key){
		if (key==null) return null;
		ContextObject bean = (ContextObject)tableObjects.get(key.toUpperCase());		
		if (bean==null)
			return (ContextObject)externalTableObjects.get(key.toUpperCase());
		return bean;				
	}	
	
	@SuppressWarnings("unchecked")
	protected <T> T getCachedProxy(Class<T> idrimpl) throws Exception{
		HashMap<String, Object> hmi = cachedProxies.get(idrimpl);
		if (hmi!=null && !hmi.isEmpty()){
			if (hmi.size() != 1){
				throw new CException(CI18n.getString("'{0}' has multiple implementations, provide the right ID to retrieve the right object.", idrimpl.getSimpleName()));
			}
			else{
				Collection<?> values = hmi.values();
				return (T)values.iterator().next();
			}
		}
		return null;		
	}
	
	@SuppressWarnings("unchecked")
	protected <T> T getCachedProxy(Class<T> idrimpl,String strid) throws Exception {
		if (cachedProxies.get(idrimpl) == null) return null;
		return (T)cachedProxies.get(idrimpl).get(strid);
	}
	
	private <T> void cacheProxy(Class<T> idrimpl, T idrproxy, String strid){
		if (cachedProxies.get(idrimpl) == null){
			HashMap<String, Object> hmi = new HashMap<String, Object>();
			cachedProxies.put(idrimpl, hmi);
		}
		cachedProxies.get(idrimpl).put(strid, idrproxy);
	}

	/**
	 * A proxy is built once per interface and id pair and reused afterwards; an id missing from
	 * both tables raises CObjectMissingException naming it.
	 */
	public <T> T getObject(Class<T> idrclass,String strid) throws Exception{
		T result = getCachedProxy(idrclass, strid);
		if (result != null){
			return result;
		}
		
		IContextObject cb = getContextObject(strid);
		if (cb==null){
			CObjectMissingException ex = new CObjectMissingException();
	        ex.setObjectName(strid);
			throw ex;
		}
		T proxyresult = CContextProxy.newInstance(cb, idrclass);
		cacheProxy(idrclass, proxyresult,strid);
		
		return proxyresult;
	}
	
	/**
	 * Returns the only cached proxy for the interface if there is one; otherwise reads the
	 * interface's static ID field, so IDevInspector resolves under DEV_INSPECTOR. A type without
	 * ID makes getDeclaredField throw.
	 */
	public <T> T getObject(Class<T> idrimpl) throws Exception{
		T result = getCachedProxy(idrimpl);
		if (result != null){
			return result;
		}
		
		Field field = idrimpl.getDeclaredField("ID");
		field.setAccessible(true);
		return  getObject(idrimpl, (String)field.get(null));
	}

	/**
	 * Any failure, including a missing ID field or an ambiguous cache, returns null.
	 */
	public <T> T getObjectNoError(Class<T> idrclass) {
		T obj = null;
		try {
			obj = getObject(idrclass);
		} catch (Exception e) {
			// exceptions are caught and null is returned
		}
		return obj;
	}

	public <T> T getObjectNoError(Class<T> idrimpl, String strid) {
		try {
			return getObject(idrimpl, strid);
		} catch (Exception e) {
			return null;
		}
	}


	public IReader getContextConf() {
		return sessionConf;
	}

	/**
	 * The reader set here is what preInit reads its entries from.
	 */
	public void setContextConf(IReader reader) throws Exception{
		this.sessionConf = reader;
	}

	 public synchronized void addContextListener(IContextListener l){
		 listenersVector.add(l);
	 }
	 
	 public synchronized void removeContextListener(IContextListener l){
		 listenersVector.remove(l);
	 }
	 
	 /**
	  * Copies the list so notification loops iterate a snapshot taken under the lock.
	  */
	 private synchronized IContextListener[] getListeners(){
		IContextListener[] listeners = new IContextListener[listenersVector.size()];
		listenersVector.toArray(listeners);
		return listeners;
	 }
}
