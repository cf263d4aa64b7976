/*
 * Pairs a play mode (START, PLAY, STOP, END) with a stage status from ITimelineConstants for state
 * listeners.
 */
package com.selveria.c3d.core.timeline;

public class CTimelineStateEvent implements ITimelineConstants {

	int mode;
	int status;

	public CTimelineStateEvent(int mode, int status) {
		this.mode = mode;
		this.status = status;
	}

	public int getMode() {
		return mode;
	}

	public int getStatus() {
		return status;
	}

}
