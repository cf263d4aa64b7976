/*
 * Callback notified when a timeline run starts or finishes executing.
 */
package com.selveria.c3d.core.timeline;

public interface ITimelineExecutionListener {

	abstract public void timelineExecutionStatusChanged(CTimelineExecutionEvent execution);
}
