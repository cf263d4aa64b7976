package com.selveria.c3d.core.scenario;

import com.selveria.c3d.core.timeline.ITimelineObject;

/**
 * Timeline object that also exposes the scenario it belongs to.
 */
public interface IScenarioTimeline extends ITimelineObject
{
   /**
    * @return the Scenario of this Timeline
    */
   public CScenario getScenario();
}
