/*
 * Declares what a script-visible class must supply: its name, the components, data views and
 * relations reachable from it, and its methods. It holds no state or logic, so the meaning of each
 * boolean delete result and the outcome for unknown names come from the implementing subclass.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptClass {

	public abstract String getName();

	public abstract boolean deleteComponent(CScriptComponent component);

	public abstract CScriptComponent getComponent(String componentId);

	public abstract CScriptComponent[] getComponents();

	public abstract CScriptComponent createComponent(String name);

	public abstract CScriptDataView getDataView(String viewName);

	public abstract boolean deleteDataView(CScriptDataView dataView);

	public abstract CScriptDataView createDataView(String name, CScriptView view, String filter);

	public abstract CScriptDataView[] getDataViews();

	/**
	 * Takes a label and two coordinate triples, (x1, y1, z1) and (x2, y2, z2), as six separate
	 * floats rather than arrays.
	 */
	public abstract CScriptComponent createVolume(String label, float x1, float y1, float z1, float x2, float y2,
			float z2);

	public abstract CScriptRelation getRelation(String name);

	public abstract CScriptRelation[] getRelations();

	public abstract void setClassDefaultMethod(CScriptMethod method);

	public abstract CScriptMethod[] getMethods();
}
