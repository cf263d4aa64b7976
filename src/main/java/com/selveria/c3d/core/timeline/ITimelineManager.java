package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.scenario.IScenarioTimeline;

/**
 * Timeline manager interface. Manages the player of the current timeline
 */
public interface ITimelineManager extends ITimelineConstants, ITimelinePlayerDataModel {

	/*
	 * Timeline manager id
	 */
	public static final String ID = "TIMELINE_MANAGER";

	/*
	 * Modes for 3D data recording
	 */
	public static final int NORMAL_RECORD = 0;
	/**
	 * The record modes are 0 and 1. These are the same ints as START and PLAY inherited from
	 * ITimelineConstants, and as STOP and START in CTimelineRecordEvent. A bare int therefore does
	 * not say which set it comes from.
	 */
	public static final int NEVER_RECORD = 1;

	/**
	 * Sets the name of the initial timeline. This interface also extends ITimelinePlayerDataModel,
	 * so every implementation must provide the data model listener methods too. The setBreakpoint
	 * overloads below have the same parameter lists as setBreakPoint in
	 * ITimelinePlayerDataModelListener, but the case of the names differs. Java names are
	 * case-sensitive, so a class implementing both interfaces needs two separate method sets, and
	 * a search for one spelling misses the other.
	 */
	abstract public void setInitialTimelineName(String initialTimelineName);

	/**
	 * Sets startup mode (executed once at startup)
	 */
	abstract public void setStartupMode(boolean startupMode);

	/**
	 * Sets whether play mode shall record init data (changes on camera, ...)
	 * 
	 * @param status
	 *            Whether always or just during "play" execution
	 */
	abstract public void setTimelineRecord(boolean status);

	/**
	 * Returns whether play must record init data (changes on camera, ...)
	 * 
	 * @return True if record always
	 */
	abstract public boolean getTimelineRecord();

	/**
	 * Sets breakpoint on a timeline object
	 * 
	 * @param timelineObject
	 *            Timeline object
	 * @param stageName
	 *            Stage name
	 * @param breakpoint
	 *            True for yes, false for no
	 */
	abstract public void setBreakpoint(ITimelineObject timelineObject, String stageName,
			boolean breakpoint);

	/**
	 * Sets breakpoint on a timeline object
	 * 
	 * @param timelineObject
	 *            Timeline object
	 * @param breakpoint
	 *            True for yes, false for no
	 */
	abstract public void setBreakpoint(ITimelineObject timelineObject, boolean breakpoint);

	/**
	 * Sets breakpoint on a timeline stage
	 * 
	 * @param timelineStage
	 *            Timeline stage
	 * @param breakpoint
	 *            True for yes, false for no
	 */
	abstract public void setBreakpoint(ITimelineStage timelineStage, boolean breakpoint);

	/**
	 * Executes all timeline as an only timeline
	 * @exception CTimelineManagerException
	 */
	abstract public void play() throws CTimelineManagerException;

	/**
	 * Executes the next stage
	 * @exception CTimelineManagerException
	 */
	abstract public void step() throws CTimelineManagerException;

	/**
	 * Skips the next stage
	 * @exception CTimelineManagerException
	 */
	abstract public void skip() throws CTimelineManagerException;

	/**
	 * Stops execution
	 * @exception CTimelineManagerException
	 */
	abstract public void stop() throws CTimelineManagerException;

	/**
	 * Gets current timeline
	 * 
	 * @return Current timeline
	 */
	abstract public IScenarioTimeline getCurrentTimeline();

	/**
	 * Gets current timeline name
	 * 
	 * @return Current timeline name
	 */
	abstract public String getTimelineId();

	/**
	 * Gets current timeline mode
	 * 
	 * @return Current timeline mode
	 */
	abstract public int getTimelineMode();

	/**
	 * Adds a timeline execution listener
	 * 
	 * @param executionTimelineListener
	 *            Listeners that responds to timeline execution
	 */
	abstract public void addTimelineExecutionListener(
			ITimelineExecutionListener executionTimelineListener);

	/**
	 * Removes timeline execution listener
	 * 
	 * @param executionTimelineListener
	 *            Listeners that responds to timeline execution
	 */
	abstract public void removeTimelineExecutionListener(
			ITimelineExecutionListener executionTimelineListener);

	/**
	 * Adds timeline when record 3D data is stop or start
	 * 
	 * @param timelineRecordListener
	 *            Event that tells to the GUI that the status of the timeline
	 *            has changed
	 */
	abstract public void addTimelineRecordListener(
			ITimelineRecordListener timelineRecordListener);

	/**
	 * Remove timeline when record 3D data is stop or start
	 * 
	 * @param timelineRecordListener
	 *            Event that tells to the GUI that the status of the timeline
	 *            has changed
	 */
	abstract public void removeTimelineRecordListener(
			ITimelineRecordListener timelineRecordListener);

	/**
	 * Adds timeline state changes listener
	 * 
	 * @param timelineStateListener
	 *            Event that tells to the GUI that the actions of the timeline
	 *            has changed, like play, stop, etc
	 */
	abstract public void addTimelineStateListener(
			ITimelineStateListener timelineStateListener);

	/**
	 * Removes timeline state changes listener
	 * 
	 * @param timelineStateListener
	 *            Event that tells to the GUI that the actions of the timeline
	 *            has changed, like play, stop, etc
	 */
	abstract public void removeTimelineStateListener(
			ITimelineStateListener timelineStateListener);
}
