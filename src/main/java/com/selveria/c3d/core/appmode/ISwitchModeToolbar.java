package com.selveria.c3d.core.appmode;

import java.awt.Container;

public interface ISwitchModeToolbar {

	public static final String ID = "SWITCH_MODE_TOOLBAR";

	/**
	 * Gets switch mode toolbar container
	 * 
	 * @return switch mode toolbar container
	 */
	public Container getContainer();

}
