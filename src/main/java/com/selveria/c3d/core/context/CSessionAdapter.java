/*
 * Implements every IContextListener callback as empty, so subclasses override only the phases they
 * need.
 */
package com.selveria.c3d.core.context;

public class CSessionAdapter implements IContextListener {

	public CSessionAdapter() {
		super();
	}

	@Override
	public void onInit() {
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onEnd() {
	}
	@Override
	public void onPreInit() {
	}
	@Override
	public void onPostInit() {
	}
	@Override
	public void onObjectsLoaded() {
	}

}
