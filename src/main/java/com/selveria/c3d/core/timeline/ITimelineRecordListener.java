package com.selveria.c3d.core.timeline;

/**
 * Interface that accepts changes on whether record 3D data
 */
public interface ITimelineRecordListener {

  /**
   * Compare executeTimelineEvent.getState() with STOP and START on CTimelineRecordEvent.
   */
  abstract public void fireTimelineRecordEvent(CTimelineRecordEvent executeTimelineEvent);
}
