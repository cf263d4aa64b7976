/*
 * Single callback that receives a CScenarioListEvent describing a list change.
 */
package com.selveria.c3d.core.scenario;

public interface IScenarioListListener
{
   public void scenarioListChanged(CScenarioListEvent scenarioPropertyChangeEvent);
}
