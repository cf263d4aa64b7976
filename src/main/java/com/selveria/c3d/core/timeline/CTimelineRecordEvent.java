package com.selveria.c3d.core.timeline;

/**
 * Event that tells to the GUI that the status of the timeline recording on
 * 3D data has changed
 */
public class CTimelineRecordEvent {

	/**
	 * Here STOP is 0 and START is 1, whereas ITimelineConstants has START as 0 and STOP as 2.
	 */
	public static final int STOP = 0;
	public static final int START = 1;

	private int state;

	/**
	 * Constructor
	 * 
	 * @param state
	 *            State
	 */
	public CTimelineRecordEvent(int state) {
		this.state = state;
	}

	/**
	 * Get the number of the state
	 * 
	 * @return Number of the state
	 */
	public int getState() {
		return state;
	}
}
