/*
 * Carries a single type code, STARTED_EXECUTION or FINISHED_EXECUTION, to timeline execution
 * listeners.
 */
package com.selveria.c3d.core.timeline;

public class CTimelineExecutionEvent {

	int type;

	public static final int STARTED_EXECUTION = 0;
	public static final int FINISHED_EXECUTION = 1;

	public CTimelineExecutionEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
