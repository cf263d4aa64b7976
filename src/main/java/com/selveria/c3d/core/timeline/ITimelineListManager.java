package com.selveria.c3d.core.timeline;

import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.IScenarioTimeline;

/**
 * Timeline list manager interface. Manages the list of timelines
 */
public interface ITimelineListManager {
	
	/*
	 * Timeline list manager id
	 */
	public static final String ID = "TIMELINE_LIST_MANAGER";

	/**
	 * Returns an array will the timelines inside a scenario
	 * 
	 * @return Scenario timelines
	 */
	abstract public IScenarioTimeline[] getScenarioTimelines();

	/**
	 * Returns scenario timeline for scenario
	 * 
	 * @param scenario
	 *            CScenario object
	 * @return Scenario timeline
	 */
	abstract public IScenarioTimeline getScenarioTimeline(CScenario scenario);

	/**
	 * Saves (adds or replaces) scenario timeline
	 * 
	 * @param scenarioTimeline
	 *            Scenario timeline
	 * @exception CTimelineListManagerException
	 */
	abstract public void saveScenarioTimeline(IScenarioTimeline scenarioTimeline)
			throws CTimelineListManagerException;

	/**
	 * Registers a listener that receives timelineListManagerChanged calls. Read the event's
	 * getType against the TIMELINE_ constants on CTimelineListManagerEvent.
	 */
	abstract public void addTimelineListManagerListener(
			ITimelineListManagerListener manager);

	/**
	 * Unregisters a listener that was passed to addTimelineListManagerListener earlier.
	 */
	abstract public void removeTimelineListManagerListener(
			ITimelineListManagerListener listener);
}
