/*
 * Identifies one loadable object by its implementing class name and component ID, as a value whose
 * equality, hash and text form all derive from that pair.
 */
package com.selveria.c3d.core.load;

import selveria.c3d.core.i18n.CI18n;

/**
 * This Class defines a Object which can be loaded. It contains a unique identifier
 * for the Object and its Implementing class.
 * 
 */

public class CLoadableObject
{
	private String componentID;
    private String className;
    
    /**
     * Both fields stay null, so toString reports this object as invalid.
     */
    public CLoadableObject() {
    }

    public CLoadableObject(String className,String componentID) {
	this.className = className;
	this.componentID = componentID;
    }
    
    public String getClassName() {
	return className;
    }
	
    public String getComponentID() {
	return componentID;
    }

    public String toString(){
	// Either field being null gives the localized invalid text; otherwise the result reads like
	// "Pipe : 42".
	if ((className == null) || (componentID == null)){
	    return CI18n.getString("Not a valid Loadable Class");}
	else{
	    return getClassName()+" : "+getComponentID();}
	}

	public boolean equals(Object obj){
		if (obj == null)
		    return false;
		else if(obj instanceof  CLoadableObject){
			CLoadableObject lobject = (CLoadableObject)obj;
			if((same(className, lobject.getClassName()))&&(same(componentID, lobject.getComponentID())))
			    return true;
		}
		
		return false;
	}

	public int hashCode(){
		int h = (className == null) ? 0 : className.hashCode();
		// Null fields count as 0, which keeps equal objects, including ones with null fields,
		// hashing alike.
		return 31 * h + ((componentID == null) ? 0 : componentID.hashCode());
	}

	private static boolean same(String a, String b){
		return (a == null) ? (b == null) : a.equals(b);
	}
}
