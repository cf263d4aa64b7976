/*
 * Immutable pair of a command info and an int type; PRE_EXCECUTE (0) and POST_EXCECUTE (1) tell
 * listeners whether the event comes before or after execution.
 */
package com.selveria.c3d.core.command;

import com.selveria.c3d.core.command.info.CCommandInfo;

public class CCommandEvent {

	public static final int PRE_EXCECUTE 	= 0;
	public static final int POST_EXCECUTE 	= 1;
	
	private int type;
	private CCommandInfo commandInfo;

	public CCommandEvent(int type, CCommandInfo commandInfo) {
		this.type = type;
		this.commandInfo = commandInfo;
	}
	
	public int getType() {
		return this.type;
	}

	public CCommandInfo getCommandInfo() {
		return this.commandInfo;
	}

}
