package com.selveria.c3d.core.heap;

/**
 * This is the interface to be implemented by objects which are registered in the heap
 * manager as constant objects.
 */
public interface IHeapConstantObject extends IHeapObject
{

}
