/*
 * Callbacks sent to views: timeline and stage additions and removals, stage status changes, skips,
 * cursor moves, clearing and breakpoint toggles.
 */
package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.scenario.IScenarioTimeline;

/**
 * Listener for changes in timeline data model
 * 
 */
public interface ITimelinePlayerDataModelListener {

	/**
	 * Status codes for stageChanged; the first three equal STATUS_NOT_EXECUTED, STATUS_EXECUTING
	 * and STATUS_EXECUTED.
	 */
	public static final int STAGE_NOT_EXECUTED = 0;
	public static final int STAGE_EXECUTING = 1;
	public static final int STAGE_EXECUTED = 2;
	/**
	 * Codes 3 to 5 go past ITimelineConstants to cover disabling, enabling and breakpoint toggles.
	 */
	public static final int STAGE_DISABLED = 3;
	public static final int STAGE_ENABLED = 4;
	public static final int STAGE_TOGGLE_BREAKPOINT = 5;
  
  public void timelineAdded(IScenarioTimeline timeline, boolean goToThisTimeline, boolean backOneTimeline);
	
	public void timelineRemoved(IScenarioTimeline timeline);
	
	public void stageAdded(ITimelineStage timelineStage, boolean goToThisStage);

	public void stageRemoved(ITimelineStage timelineStage);

	public void stageChanged(ITimelineStage timelineStage, int status);
	
	public void stageSkipped(ITimelineStage timelineStage);
	
	public void cursorAt(IScenarioTimeline timeLine, int stageIndex);
	
	public void removeAllTimelines();
	
	/**
	 * Three breakpoint overloads mirror ITimelineManager.setBreakpoint: a stage, a named stage in
	 * a timeline object, or the whole object.
	 */
	public void setBreakPoint(ITimelineStage timelineStage, boolean breakPointEnabled);

	public void setBreakPoint(ITimelineObject timelineObject, String stageName, boolean breakPointEnabled);
	
    public void setBreakPoint(ITimelineObject timelineObject, boolean breakPointEnabled);
}
