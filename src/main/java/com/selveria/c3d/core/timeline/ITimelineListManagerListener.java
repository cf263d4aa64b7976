package com.selveria.c3d.core.timeline;

/**
 * Interface for timeline list manager listener
 */
public interface ITimelineListManagerListener {

   /**
     * Executes action when a timeline list manager has changed. 
     * 
     * @param timelineListManagerEvent Event that represents the change
     */
    public void timelineListManagerChanged(CTimelineListManagerEvent timelineListManagerEvent);
}
