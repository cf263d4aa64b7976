/*
 * Abstract handle with a name, a wrapped object, and the names of the other iBoxes it links to.
 */
package com.selveria.c3d.core.ibox;

/**
 * This class represent an iBox
 */
public abstract class CIBox
{

    public abstract String[] getLinkedToIBoxNames();

    public abstract Object getIBoxObject();

    public abstract String getIBoxName();
    
    public abstract boolean isLinkedToIBox(String pIBoxName);
}
