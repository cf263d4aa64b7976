/*
 * Declares a named data view that lists its fields and key field, runs to an IResultSet, and links
 * back to a data class.
 */
package com.selveria.c3d.core.javascript;

import com.selveria.c3d.core.database.dbengine.IResultSet;

public abstract class CScriptDataView {

	public abstract void refresh();

	public abstract String getName();

	public abstract CScriptDBField[] getDBFields();

	public abstract IResultSet execute();

	public abstract CScriptClass getDataClass();

	public abstract CScriptDBField getKeyField();

	public abstract boolean isInnerView();

}
