package com.selveria.c3d.core.heap;

import java.util.List;

/**
 * This is the interface to be implemented by objects which are registered in the heap
 * manager and which are in a list of instances
 * 
 *  
 */
public interface IHeapListObject extends IHeapObject
{
    /**
     * Returns the list of instances this object stands for.
     */
    public List getObjectList();
}
