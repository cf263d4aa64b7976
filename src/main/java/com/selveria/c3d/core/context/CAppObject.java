package com.selveria.c3d.core.context;

import com.selveria.c3d.core.resource.config.CReaderObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base for objects held by the context manager. It keeps the context given in preInit, resolves
 * lookups through per-object aliases read from its reader configuration, and leaves every
 * lifecycle step empty.
 */
public abstract class CAppObject implements IAppObject {

	/**
	 * Transient, so Java serialization skips it.
	 */
	protected transient IContextManager context;
	private CReaderObject currentReaderObject;

	String objectId;  // to find the object in the container

	private ArrayList listeners = new ArrayList();

	// local for each object 
	private HashMap aliases = null;

	@Override
	public void preInit(IContextManager context) throws Exception {
		this.context = context;	
	}

	public IContextManager getContext() {
		return context;
	}

	@Override
	public void setObjectId(String ID) {
		this.objectId = ID;
	}

	protected String getObjectId() {
		return this.objectId;
	}

	/**
	 * Loads aliases from the new reader object into the existing map without clearing it. Entries
	 * from an earlier reader stay, and a repeated id takes the later value.
	 */
	public void setCurrentReaderObject(CReaderObject cReaderObject) {
		this.currentReaderObject = cReaderObject;
		initializeAliases();
	}

	public CReaderObject getCurrentReaderObject() {
		return currentReaderObject;
	}

	@SuppressWarnings("unchecked")
	private void initializeAliases() {
		// Each "aliases/alias" child adds its id and value attributes. For example, an alias with
		// id "A" and value "B" makes lookups of "A" fetch "B". The map is created lazily, so it
		// stays null when no alias exists.
		Iterator<CReaderObject> aliasientrator = currentReaderObject.getElementsByPath("aliases/alias");
		while (aliasientrator.hasNext()) {
			CReaderObject current = aliasientrator.next();
			if (aliases == null) {
				aliases = new HashMap();
			}

			String id = current.getAttribute("id");
			String value = current.getAttribute("value");

			aliases.put(id, value);
		}
	}

	public IContextObject getContextObject(String contextObjectId) {
		String redirection;

		// Redirection is one step only: the alias value is passed on as is and is not looked up
		// again.
		if ((aliases != null) && ((redirection = (String) aliases.get(contextObjectId)) != null)) {
			return context.getContextObject(redirection);
		} else {
			return context.getContextObject(contextObjectId);
		}
	}

	public <T> T getObject(Class<T> object) throws Exception {

	  // The class must declare a public field ID. getField throws NoSuchFieldException otherwise,
	  // and get(null) reads its static value. The id found there can still be redirected by an
	  // alias.
	  Field serviceID = object.getField("ID");
	  serviceID.setAccessible(true);
	  String id = (String)serviceID.get(null);
	  return getObject(object, id);
	}

	@SuppressWarnings("unchecked")
	public <T> T getObject(Class<T> object, String contextId)
			throws Exception {
		String redirection;

		if ((aliases != null) && ((redirection = (String) aliases.get(contextId)) != null)) {
			return context.getObject(object, redirection);
		} else {
			return context.getObject(object, contextId);
		}
	}

	/**
	 * Any exception becomes null, including a missing ID field.
	 */
	public <T> T getObjectNoError(Class<T> object) {
		try {
			return getObject(object);
		} catch (Exception e) {
			return null;
		}
	}

	public <T> T getObjectNoError(Class<T> object, String id) {
		try {
			return getObject(object, id);
		} catch (Exception e) {
			return null;
		}
	}

  @Override
  public void init() throws Exception {
    // by default, do nothing
  }

  @Override
  public void start() throws Exception {
    // by default, do nothing
  }

  @Override
  public void end() {
    // by default, do nothing
  }

	@Override
	public void preEnd() {
		// by default, do nothing
	}

	/**
	 * Replaces the context without going through preInit.
	 */
	public void setContext(IContextManager context) {
		this.context = context;
	}

	@Override
	public void postInit() throws Exception {
		// by default, do nothing
	}

	// ------------------------------------------------------------------------------------
	// -- Event Management
	// ------------------------------------------------------------------------------------

	/**
	 * Adds an IAppObjectListener to the object to receive information.
	 * 
	 * @param listener
	 *            IAppObjectListener to be added
	 */
	public synchronized void addAppObjectListener(IAppObjectListener listener) {
		// Additions, removals and firing all synchronize on this object.
		listeners.add(listener);
	}

	/**
	 * Removes an IAppObjectListener from the object.
	 * 
	 * @param listener
	 *            IAppObjectListener to be removed
	 */
	public synchronized void removeAppObjectListener(IAppObjectListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Creates a new event and fires it to the listeners.
	 * 
	 * @param obj
	 *            Object causing the event
	 * @param prop
	 *            property name
	 * @param oldVal
	 *            old value
	 * @param newVal
	 *            new value
	 */
	public synchronized void fireAppObjectEvent(String obj, String prop, Object oldVal, Object newVal) {

		// Listeners run on the firing thread, in the order they were added, while this object's
		// lock is held.
		CAppObjectEvent event = new CAppObjectEvent(obj, prop, oldVal, newVal);
		ArrayList snapshot = new ArrayList(listeners);
		int n = snapshot.size();
		for (int i = 0; i < n; i++) {
			((IAppObjectListener) snapshot.get(i)).appObjectEventFired(event);
		}
	}

}
