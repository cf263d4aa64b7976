package com.selveria.c3d.core.kernel;

/**
 * A CLoaderEvent is sent by the loader while it does the loading. An ILoaderListener registers on an ILoader to get the loader events. 
 *
 */
public class CLoaderEvent {
	/**
	 * The constructor does not check the range, so any int is accepted as progress.
	 */
	private int progress;
	private String actionString;

	public CLoaderEvent(int progress, String actionString) {
		this.progress = progress;
		this.actionString = actionString;
	}

	public String getActionString() {
		return actionString;
	}

	public int getProgress() {
		return progress;
	}
}
