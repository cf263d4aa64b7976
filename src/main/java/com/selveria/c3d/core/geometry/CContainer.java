/*
 * Keeps a flat, keyed collection of components, each stored under its class id and component id
 * joined by a dot, and builds lookup, add, drop, union, intersection, recursive search and
 * bounding-box merging on that one Hashtable. Child containers are themselves components, so
 * containsRecursive walks nested containers depth first. A container knows at most one parent, and
 * dropElement with dropFromParent removes the same key from each ancestor in turn. Adding a key
 * that is already present throws and keeps the earlier component.
 */
package com.selveria.c3d.core.geometry;

import selveria.c3d.core.common.utils.CStringUtilities;

import com.selveria.c3d.core.container.CContainerException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CContainer extends CComponent
{
    /**
     * Class id given to containers built with the one-argument constructor.
     */
    public final static String CLASSID = "Container";
    
    protected String classId;
    protected CContainer parent;
    /**
     * Maps "classId.componentId" to the component; every add, lookup and drop rebuilds that key
     * from the component's current ids, so ids changed after adding no longer match the stored
     * key.
     */
    public Hashtable    storage;
    protected Vector    listeners = null;
    protected boolean   silentMode = false;
    boolean             populateEnable = false;
    
    public CContainer(String classId, String componentId) {
	    super(componentId);
	    this.classId = classId;
	    this.storage = new Hashtable();
    }
    
    public CContainer(String componentId) {
	    this(CLASSID, componentId);
    }

    public String getClassId() {
	    return classId;
    }

    /**
     * Always a one-element array; the element is null when no parent has been set.
     */
    public CContainer [] getParents() {
	    return new CContainer [] {parent};
    }
    
    public void setParent(CContainer parent) {
	    this.parent = parent;
    }

    public boolean isEmpty() {
	    return storage.isEmpty();
    }

    public int size() {
	    return storage.size();
    }
    
    public boolean contains(String classId, String componentId) {
	    String key = classId + "." + componentId;
	    return storage.containsKey(key);
    }
    
    /**
     * Checks this container's own keys first, then asks each child that is a container, returning
     * true on the first hit; the labelled break only ends the block, so the loop goes on to the
     * next child.
     */
    public boolean containsRecursive(String classId, String componentId) {
	    if (contains(classId, componentId))
	        return true;
	    Enumeration e = getElements();
	    while (e.hasMoreElements()) {
	        CComponent c = (CComponent) e.nextElement();
	        if (c instanceof CContainer)
		        cast:{
                    if (((CContainer) c).containsRecursive(classId, componentId))
                        return true;
                    else
                        break cast;
                }
	    }
	    return false;
    }

    public void addElement(CComponent c) throws CContainerException {
	    String key = c.getClassId() + "." + c.getComponentId();
	    // Hashtable.put returns the previous value, so a duplicate is found only after it has
	    // replaced the old entry; the next step puts the old component back so a failed add leaves
	    // storage as it was. For example, adding a second component with class "Volume" and id
	    // "v1" throws, and getElement("Volume", "v1") still returns the first.
	    Object o = storage.put(key, c);
	    if (o != null) {
	        storage.put(key, o);
	        CContainerException e = new CContainerException();
	        String tab[] = {key};
	        e.setMessage(CStringUtilities.getString("Can't add Component %1: already exists",tab));
	        throw e;
	    }
    }

    /**
     * Adds in array order and stops at the first duplicate, so earlier elements stay added and
     * later ones are never tried; a null or empty array does nothing.
     */
    public void addElements(CComponent tab2[]) throws CContainerException {
	    if (tab2 == null || tab2.length == 0)
		return;
	    for (int i = 0; i < tab2.length; i++)
	        addElement(tab2[i]);

    }

    public CComponent getElement(String classId, String componentId) {
	    String key = classId + "." + componentId;
	    return (CComponent)storage.get(key);
    }

    public Enumeration getElements() {
	    return storage.elements();
    }

    /**
     * Stops at the first element that is not stored, as addElements does for duplicates: the drops
     * before it stay done.
     */
    public void dropElements(CComponent tab2[], boolean dropFromParent) throws CContainerException {
	    if (tab2 == null || tab2.length == 0)
	        return;
	    for (int i = 0; i < tab2.length; i++)
	        dropElement(tab2[i], dropFromParent);

    }

    public void dropElements(CComponent tab2[]) throws CContainerException {
	    if (tab2 == null || tab2.length == 0)
	        return;
	    for (int i = 0; i < tab2.length; i++)
	        dropElement(tab2[i]);

    }
    
    public void dropElement(CComponent c) throws CContainerException {
	    String key = c.getClassId() + "." + c.getComponentId();
	    Object o = storage.remove(key);
	    // A missing key is an error rather than a no-op, which stops dropElement(c, true) before
	    // it touches the parent.
	    if (o == null) {
	        CContainerException e = new CContainerException();
 	        e.setMessage("Error remove:Component Not Found");
	        throw e;
	    }
    }
    
    /**
     * The local drop runs first and throws if the component is absent here, so ancestors are
     * touched only after a successful local removal. Each parent then repeats this call, so the
     * removal climbs one ancestor at a time and stops at the first that lacks the key or has no
     * parent.
     */
    public void dropElement(CComponent c, boolean dropFromParent) throws CContainerException {
	    dropElement(c);
	    if (dropFromParent) {
	        String componentId = c.getComponentId();
	        String classId = c.getClassId();
	        if (parent != null && parent.contains(classId, componentId))
		        parent.dropElement(c, dropFromParent);
	    }
    }

    /**
     * Removes each element while enumerating storage, passing dropFromParent on so that ancestors
     * lose the same keys.
     */
    public void dropAll(boolean dropFromParent) throws CContainerException {
	    Enumeration e = getElements();
	    while (e.hasMoreElements()) {
	        CComponent c = (CComponent) e.nextElement();
	        dropElement(c, dropFromParent);
	    }
    }

    /**
	 * Adds to this container the elements of the given container that it does not hold yet.
	 * @return <code>int</code> The number of elements added to this container.
	 */
    public int union(CContainer oContainer) throws CContainerException {
		int count = 0;
        CComponent oComponent;
		// A null container adds nothing and returns 0.
		if (oContainer == null)
		    return count;
		for (Enumeration elements = oContainer.getElements(); elements.hasMoreElements();)
        {
            oComponent = (CComponent) elements.nextElement();
		    // Only keys missing here are added, so addElement cannot throw a duplicate error; with
		    // this holding A and B and the other holding B and C, only C is added and 1 is
		    // returned.
		    if (!contains(oComponent.getClassId(), oComponent.getComponentId()))
            {
                addElement(oComponent);
			    count++;
		    }
		}

		return count;
		}

    /**
	 * Performs a logical 'And' with another container.
     * <p>
	 * Removes from this container the elements that are not in the given container.
	 * @param oContainer 
	 * @return <code>int</code> The number of elements removed from this container.
	 */
	public int intersect(CContainer oContainer) throws CContainerException
    {
		int count = 0;
        CComponent oComponent;
		for (Enumeration elements = getElements(); elements.hasMoreElements();)
        {
           
            oComponent = (CComponent) elements.nextElement();
		    // Membership is by key only; with this holding A and B and the other holding B and C,
		    // A is dropped and 1 is returned.
		    if (!oContainer.contains(oComponent.getClassId(), oComponent.getComponentId())) 
            {
                dropElement(oComponent);
			    count++;
		    }
		}

		return count;
	}

    
    	/**
	 * Overriden to compute the union of all elements bounding boxes.
	 *
	 * @return a CBoundingBox, or null if no element has one.
	 */
    public CBoundingBox getBoundingBox()
    {
        Enumeration oEnumeration = getElements();
        CComponent oComponent;
        CBoundingBox oMergedBox = null, oBox;
  
        while (oEnumeration.hasMoreElements()) {

            oComponent = (CComponent) oEnumeration.nextElement();
            // Elements with no box, such as CVolume's default, are skipped; the first box found is
            // merged into a fresh CBoundingBox and each later box into the running result, so null
            // comes back only when no element has a box.
            if (oComponent != null)
                if ((oBox = oComponent.getBoundingBox()) != null) {
                    if (oMergedBox == null)
                        oMergedBox = new CBoundingBox();
                    oMergedBox = oMergedBox.merge(oBox);
                }
        }
  
        return oMergedBox;
    }    
    
    
    public void clear() {
	    storage.clear();
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public boolean isPopulateEnable() {
	return populateEnable;
    }

    public void setPopulateEnable(boolean pEnable) {
		populateEnable = pEnable;
	}
    
    /**
     * Releases the parent and storage references before the superclass finalizer runs; an
     * Exception from it is printed, not rethrown.
     */
    protected void finalize() throws Throwable {
    	    parent = null;
    	    storage = null;        
            try
            {
                super.finalize();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }     
    }    
}
