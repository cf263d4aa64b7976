package com.selveria.c3d.core.appmode;

public interface IModeHandler {

	/**
	 * Changes application mode
	 * 
	 * @param mode mode
	 * @throws Exception exception
	 */
	public void changeMode(int mode) throws Exception;

}
