/*
 * Single callback that receives each CScenarioEvent, including toolbar open requests.
 */
package com.selveria.c3d.core.scenario;

public interface IScenarioListener
{
   public void scenarioUpdate(CScenarioEvent scenarioPropertyChangeEvent);

}
