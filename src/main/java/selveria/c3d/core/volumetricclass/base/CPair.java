/*
 * Pairs a class name with a component ID and compares them ignoring case. The hash is computed
 * from a cached "class/component" string that either setter clears, so the string is rebuilt from
 * the current names.
 */
package selveria.c3d.core.volumetricclass.base;

public class CPair {
	private String className;
	private String componentID;
	private String internalID;

	public CPair(String className, String componentID) {
	    

	    this.className = className;
		this.componentID = componentID;
	}
	
	public String getClassName() {
	
	    return className;
	}
	
	public void setClassName(String className) {
	
	    this.className = className;
	    // Clearing the cache makes the next hashCode rebuild the id from the new name.
	    internalID = null;
	}
	
	public String getComponentID() {
	
	    return componentID;
	}
	
	public void setComponentID(String componentID) {

	    this.componentID = componentID;
	    internalID = null;
	}

	/**
	 * Both names are compared with equalsIgnoreCase; the argument is cast to CPair without a type
	 * check.
	 */
	public boolean equals(Object o) {
	    return className.equalsIgnoreCase(((CPair)o).getClassName()) && 
	    componentID.equalsIgnoreCase(((CPair)o).getComponentID());
	}
	
	private String getInternalID() {
	    // Computed from the current names and kept until a name changes: "A" and "b" give "A/b".
	    if (internalID == null) {
	        internalID = className + "/" + componentID;
	    }
	    return internalID;
	}
	
	public int hashCode() {
	    String id = getInternalID();
	    int h = 0;
	    for (int i = 0; i < id.length(); ) {
	        int cp = id.codePointAt(i);
	        // Each code point is folded to upper case and then to lower case, so pairs that differ
	        // only in letter case hash alike, e.g. "A/b" and "a/B".
	        h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
	        i += Character.charCount(cp);
	    }
	    return h;
	}
}
