/*
 * Declares how an add-on is set up and removed, each with a silent variant.
 */
package com.selveria.c3d.core.addons;

public interface IAddonSetup {
	public void setup() throws Exception;

	void removeSetup() throws Exception;

	void silentSetup() throws Exception;

	void silentRemoveSetup() throws Exception;
}
