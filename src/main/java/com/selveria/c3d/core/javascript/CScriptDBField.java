/*
 * Describes a database field by a name and an int SQL type code.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptDBField {

	public abstract String getName();

	public abstract int getSQLType();
}
