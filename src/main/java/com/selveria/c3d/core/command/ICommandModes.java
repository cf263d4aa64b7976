/*
 * MODE is a key name; the modes are distinct bit flags (1, 2, 4), so they can be combined with
 * bitwise OR.
 */
package com.selveria.c3d.core.command;

public interface ICommandModes  {

	public static final String MODE 				= "MODE";
	public static final int EXECUTE_MODE 	= 1;
	public static final int RUN_MODE 	  	= 1 << 1;
	public static final int DEBUG_MODE 		= 1 << 2;

}
