/*
 * Describes an update container template by the classes of the container and its children, the
 * property names for each, and five script methods for create, edit, remove, populate and
 * depopulate.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptUpdateContainerTemplate {

	public abstract CScriptClass getContainerClass();

	public abstract CScriptClass getChildrenClass();

	public abstract String[] getParentPropertyNames();

	public abstract String[] getChildrenPropertyNames();

	public abstract CScriptMethod getCreateMethod();

	public abstract CScriptMethod getEditMethod();

	public abstract CScriptMethod getRemoveMethod();

	public abstract CScriptMethod getPopulateMethod();

	public abstract CScriptMethod getDepopulateMethod();

}
