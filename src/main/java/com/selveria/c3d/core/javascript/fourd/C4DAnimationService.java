/*
 * Declares abstract listing of 4D animation names, plus playing or exporting one by name to an AVI
 * file.
 */
package com.selveria.c3d.core.javascript.fourd;

public abstract class C4DAnimationService {

	public abstract String[] getAll4DAnimationNames();

	public abstract void play4DAnimation(String name);

	public abstract void export4DAnimationToAvi(String name, String filename);

}
