/*
 * Lets scripts drive the scene per component through zoomTo, colour, transparency and visibility,
 * loading and unloading, locking, volume selection, comments and labels, and a granularity class.
 * Load state is tested with isLoaded and canBeLoaded. Components are listed with
 * getLoadableObjects and getLoadedObjects, each available for all classes or filtered by a class
 * name.
 */
package com.selveria.c3d.core.javascript;

import java.awt.Color;

public abstract class CScriptSceneService {

	public abstract void zoomTo(CScriptComponent component);

	public abstract Color getColor(CScriptComponent component);

	public abstract void setColor(CScriptComponent component, Color color);

	/**
	 * resetColor takes only the component, unlike setColor, which also needs a Color.
	 */
	public abstract void resetColor(CScriptComponent component);

	public abstract boolean isTransparent(CScriptComponent component);

	public abstract void setTransparent(CScriptComponent component, boolean isTransparent);

	public abstract boolean isVisible(CScriptComponent element);

	public abstract void setVisible(CScriptComponent component, boolean value);

	public abstract CScriptComponent[] getLoadableObjects(String className);

	public abstract CScriptComponent[] getLoadableObjects();

	public abstract CScriptComponent[] getLoadedObjects();

	public abstract CScriptComponent[] getLoadedObjects(String className);

	public abstract boolean isLoaded(CScriptComponent component);

	/**
	 * load and unload each come in two forms: by class name and component name, or by a component
	 * object.
	 */
	public abstract boolean load(String className, String componentName);

	public abstract boolean unload(String className, String componentName);

	public abstract boolean load(CScriptComponent component);

	public abstract boolean unload(CScriptComponent component);

	public abstract boolean canBeLoaded(CScriptComponent component);

	public abstract void lock(CScriptComponent component);

	public abstract void selectVolumeContent(CScriptComponent volumeComponent);

	/**
	 * Takes no arguments, unlike selectVolumeContent, which acts on one volume component.
	 */
	public abstract void disableAllVolumes();

	public abstract CScriptComponent[] getSelectedComponents();

	/**
	 * createComment attaches to an array of components with local coordinates, an icon ID and a
	 * visible flag. createLabel takes a single component, a view name, a vector and an int label
	 * size.
	 */
	public abstract void createComment(String title, String text, CScriptComponent[] components, float[] localCoords,
			int iconID, boolean visible);

	public abstract void createLabel(String viewName, CScriptComponent component, float[] localCoords, float[] vector,
			int labelSize, boolean visible);

	/**
	 * The granularity class is set and read through this setter and getter pair.
	 */
	public abstract void setGranularityClass(CScriptClass granularityClass);

	public abstract CScriptClass getGranularityClass();

}
