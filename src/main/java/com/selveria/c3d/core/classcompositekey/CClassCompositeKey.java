/*
 * Abstract read-only description of a composite key; subclasses supply its class name, table,
 * field, separator and composition order.
 */
package com.selveria.c3d.core.classcompositekey;

import com.selveria.c3d.core.table.ITable;

import java.util.ArrayList;

/**
 * Abstract class for composite key
 */
public abstract class CClassCompositeKey
{
	
	public abstract String getClassName();
	public abstract ITable getTable();
	public abstract String getField();
	public abstract String getSeparator();
	public abstract ArrayList<String> getCompositionOrder();
	
}
