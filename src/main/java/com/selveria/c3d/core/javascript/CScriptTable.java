/*
 * A CScriptView that can also be refreshed and reports its physical table name.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptTable extends CScriptView {
	public abstract void refresh();

	public abstract String getPhysicalTableName();
}
