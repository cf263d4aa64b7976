/*
 * Integer codes for the studio's project and runtime modes, plus a key.
 */
package com.selveria.c3d.core.appmode;

public interface IStudioModes {
	public static final int PROJECT_MODE = 0;
	public static final int RUNTIME_MODE = 1;
	public static final String DEFAULT_MODE = "DEFAULT_MODE";

}
