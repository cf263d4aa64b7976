/*
 * Lets views register and unregister listeners that receive timeline, stage, cursor and breakpoint
 * changes.
 */
package com.selveria.c3d.core.timeline;

/**
 * Interface for accessing the timeline
 */
public interface ITimelinePlayerDataModel {

  abstract public void addTimelinePlayerDataModelListener(ITimelinePlayerDataModelListener listener);

  abstract public void removeTimelinePlayerDataModelListener(ITimelinePlayerDataModelListener listener);
}
