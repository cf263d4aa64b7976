/*
 * Exposes a relation's name, its source and destination classes, and a CScriptView.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptRelation {

	public abstract CScriptClass getSourceClass();

	public abstract CScriptClass getDestinationClass();

	public abstract String getRelationName();

	public abstract CScriptView getView();
}
