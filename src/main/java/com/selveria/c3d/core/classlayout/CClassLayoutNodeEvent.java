/*
 * Immutable event describing a change to one node of a class layout: an int type code from the
 * constants below, the layout, the affected node and that node's parent.
 */
package com.selveria.c3d.core.classlayout;

/**
 * Node event for the class layout
 */
public class CClassLayoutNodeEvent
{
	/**
	 * Types of events
	 */
	public static final int BASE_CLASS_ADDED = 0;
	public static final int BASE_CLASS_REMOVED = 1;
	public static final int RELATION_ADDED = 2;
	public static final int RELATION_REMOVED = 3;
	public static final int LAYOUT_RESET = 4;
	public static final int NODE_DATA_CHANGED = 5;
	
	private int type;
	private CClassLayoutNode node;
	private CClassLayoutNode parentNode;
	private CClassLayout layout;
	
	/**
	 * Arguments come as type, layout, node, parent; node and parent share a type, so passing them
	 * swapped still compiles.
	 */
	public CClassLayoutNodeEvent(int type, CClassLayout layout, CClassLayoutNode node, CClassLayoutNode parentNode)
	{
		this.type = type;
		this.node = node;
		this.parentNode = parentNode;
		this.layout = layout;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public CClassLayoutNode getNode()
	{
		return this.node;
	}
	
	public CClassLayoutNode getParentNode()
	{
		return this.parentNode;
	}
	
	public CClassLayout getLayout()
	{
		return this.layout;
	}
}
