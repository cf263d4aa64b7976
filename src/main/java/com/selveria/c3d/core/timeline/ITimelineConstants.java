package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.command.ICommandModes;

/**
 * Constants that are companion by the timeline
 */
public interface ITimelineConstants extends ICommandModes {

	/**
	 * Constants used to indicate play mode for timeline player
	 */
	public static final int START = 0, PLAY = 1, STOP = 2, END = 3;

	/*
	 * Constants that indicate the state of a stage
	 */
	public static final int STATUS_NOT_EXECUTED = 0, STATUS_EXECUTING = 1, STATUS_EXECUTED = 2;

}
