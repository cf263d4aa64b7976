/*
 * Declares a component that reports its script class and ID and three float arrays from getCenter,
 * getLow and getHigh. It also keeps parent and child links, which are changed through addChild and
 * removeChild.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptComponent {

	public abstract CScriptClass getScriptClass();

	public abstract float[] getCenter();

	public abstract CScriptComponent[] getComponentParents();

	public abstract CScriptComponent[] getComponentChildren();

	public abstract String getID();

	public abstract boolean addChild(CScriptComponent component);

	public abstract boolean removeChild(CScriptComponent component);

	public abstract float[] getLow();

	public abstract float[] getHigh();
}
