/*
 * Abstract database schema whose subclasses supply its name and schema-name object; toString
 * returns the plain name.
 */
package com.selveria.c3d.core.sql.tablesource;

/**
 * Representation of a database schema.
 * 
 */
public abstract class CSQLSchema {
	@Override
	public String toString() {
		return getName();
	}

	public abstract String getName();
	
	public abstract CSQLSchemaName getSQLSchemaName();
}
