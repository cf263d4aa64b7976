/*
 * Abstract read-only description of a calculated field; subclasses supply its class name, table,
 * field, expression and JavaScript.
 */
package com.selveria.c3d.core.classcalculatedfield;

import com.selveria.c3d.core.table.ITable;

/**
 * class for calculated field.
 */
public abstract class CClassCalculatedField {
	
	public abstract String getClassName();
	public abstract ITable getTable();
	public abstract String getField();
	public abstract String getExpression();
	public abstract String getJavaScript();
	
}
