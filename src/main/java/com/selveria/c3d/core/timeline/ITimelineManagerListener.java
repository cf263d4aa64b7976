/*
 * Callbacks for timeline manager changes: timelines and stages added, removed, changed or skipped,
 * the cursor moving, and all timelines cleared.
 */
package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.scenario.IScenarioTimeline;

/**
 * Listener for changes in timeline manager
 */
public interface ITimelineManagerListener {

  /**
   * Status codes passed to stageChanged; their values equal STATUS_NOT_EXECUTED, STATUS_EXECUTING
   * and STATUS_EXECUTED in ITimelineConstants.
   */
  public static final int STAGE_NOT_EXECUTED = 0;
  public static final int STAGE_EXECUTING = 1;
  public static final int STAGE_EXECUTED = 2;

  /**
   * Executes action when a timeline is added to the timeline manager. 
   */
  public void timelineAdded(IScenarioTimeline timeline, boolean goToThisTimeline, boolean backOneTimeline);
	
	public void timelineRemoved(IScenarioTimeline timeline);
	
	public void stageAdded(ITimelineStage timelineStage, boolean goToThisStage);

	public void stageRemoved(ITimelineStage timelineStage);

	public void stageChanged(ITimelineStage timelineStage, int status);
	
	public void stageSkipped(ITimelineStage timelineStage);
	
	/**
	 * Reports the stage index the cursor is at within the given timeline.
	 */
	public void cursorAt(IScenarioTimeline timeLine, int stageIndex);
	
	public void removeAllTimelines();
}
