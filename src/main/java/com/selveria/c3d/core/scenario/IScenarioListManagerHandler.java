package com.selveria.c3d.core.scenario;

/**
 * Will be used by the Scenario List Manager to inform interested Objects
 * about changes in ScenarioList internal State.
 */
public interface IScenarioListManagerHandler {
    /**
     * preDeleteScenario returns a boolean. The other two may throw
     * CScenarioListManagerHandlerException.
     */
    public void deleteScenario(CScenario scenario) throws CScenarioListManagerHandlerException;

    public boolean preDeleteScenario(CScenario scenario);

    public void postDeleteScenario(CScenario scenario) throws CScenarioListManagerHandlerException;

}
