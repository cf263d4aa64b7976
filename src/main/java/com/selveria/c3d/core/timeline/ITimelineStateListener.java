/*
 * Callback receiving a CTimelineStateEvent when the player mode or stage status changes.
 */
package com.selveria.c3d.core.timeline;

public interface ITimelineStateListener {

	abstract public void timelineStateChanged(CTimelineStateEvent execution);
}
