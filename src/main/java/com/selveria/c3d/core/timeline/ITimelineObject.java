/*
 * Named, ordered list of timeline stages: stages are appended or inserted at an index, removed
 * singly or all, and read by index, position or as an array.
 */
package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.command.info.CCommandInfo;

/**
 * Interface 'Object' classes for timeline object
 */
public interface ITimelineObject {

  /**
   * Get name timeline
   * 
   * @return Name timeline
   */
  abstract public String getName();

  /**
   * Each add variant returns an ITimelineStage, so callers that pass only name and command info
   * get a stage object back.
   */
  abstract public ITimelineStage addTimelineStage(ITimelineStage timelineStage);
  abstract public ITimelineStage addTimelineStage(String name, CCommandInfo commandInfo);
  abstract public ITimelineStage addTimelineStage(String name, String description, CCommandInfo commandInfo);
  
  /**
   * Insert variants take the target position as index, counted the same way as getStageAt and
   * indexOf.
   */
  abstract public ITimelineStage insertTimelineStage(ITimelineStage timelineStage, int index);
  abstract public ITimelineStage insertTimelineStage(String name, CCommandInfo commandInfo, int index);
  abstract public ITimelineStage insertTimelineStage(String name, String description, CCommandInfo commandInfo, int index);
  
  abstract public void removeTimelineStage(ITimelineStage timelineStage);
  abstract public void removeAllTimelineStages();
  
  abstract public ITimelineStage getStageAt(int stageIndex);

  abstract public ITimelineStage[] getStages();

  abstract public int indexOf(ITimelineStage timelineStage);
  
  abstract public int getStagesCount();
}
