package com.selveria.c3d.core.scenario;

/**
 * Handler which can be registered at the ScenarioManager for operations
 * like open, close, recalc and so on.
 */
public interface IScenarioActionHandler {
    /**
     * Every callback may throw any Exception. Only open and save also receive an instance string;
     * the others get just the scenario.
     */
    public void scenarioOpened(CScenario scenario, String instance) throws Exception;

    public void scenarioPreRecalced(CScenario scenario) throws Exception;

    public void scenarioRecalced(CScenario scenario) throws Exception;

    public void scenarioSaved(CScenario scenario, String instance) throws Exception;

    public void scenarioDebugged(CScenario scenario) throws Exception;

    public void scenarioBlank(CScenario scenario) throws Exception;

    public void scenarioClosed(CScenario scenario) throws Exception;

    public void scenarioStopped(CScenario scenario) throws Exception;

    public void setUndetected(boolean undetected);
}
