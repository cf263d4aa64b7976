package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.scenario.IScenarioTimeline;

/**
 * 
 * Event that indicates that a change on timeline list has occurred
 * 
 */
public class CTimelineListManagerEvent {

	/**
	 * These fields are package-private, so classes in this package can change them after
	 * construction. getType is only one of the TIMELINE_ values when the creator passes one.
	 */
	int type;
	IScenarioTimeline scenarioTimeline;

	public static final int TIMELINE_ADDED = 0;
	public static final int TIMELINE_REMOVED = 1;
	public static final int TIMELINE_CHANGED = 2;

	/**
	 * Constructor
	 * @param type Type of the evennt
	 * @param scenarioTimeline Scenario timeline
	 */
	public CTimelineListManagerEvent(int type, IScenarioTimeline scenarioTimeline) {
		this.type = type;
		this.scenarioTimeline = scenarioTimeline;
	}

	// Getters

	public int getType() {
		return type;
	}

	public IScenarioTimeline getScenarioTimeline() {
		return scenarioTimeline;
	}

}
