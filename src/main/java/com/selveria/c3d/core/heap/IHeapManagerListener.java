package com.selveria.c3d.core.heap;

/**
 * Listener notified of the events fired by the heap manager.
 */
public interface IHeapManagerListener {
	
	/**
	 * Receives events whose type is PRE_SET, SET or POST_SET.
	 */
	public void heapEventFired(CHeapManagerEvent pHeapEvent);
}
