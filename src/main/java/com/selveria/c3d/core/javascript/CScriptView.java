/*
 * Declares a named view that composes its SQL, runs to an IResultSet, and lists its fields.
 */
package com.selveria.c3d.core.javascript;

import com.selveria.c3d.core.database.dbengine.IResultSet;

public abstract class CScriptView {

	public abstract String getName();

	public abstract String composeSQL();

	public abstract IResultSet execute();

	public abstract CScriptDBField[] getFields();

	/**
	 * Overloads getFields: given a field name, it returns one field rather than the whole array.
	 */
	public abstract CScriptDBField getFields(String fieldName);
}
