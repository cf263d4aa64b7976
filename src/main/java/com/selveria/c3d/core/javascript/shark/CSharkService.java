/*
 * Declares one abstract call showing a Shark process by package name.
 */
package com.selveria.c3d.core.javascript.shark;

public abstract class CSharkService {

	public abstract void showSharkProcess(String packageName);
}
