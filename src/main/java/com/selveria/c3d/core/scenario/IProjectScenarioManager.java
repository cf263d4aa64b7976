package com.selveria.c3d.core.scenario;

/**
 * Scenario Manager for the Project Scenario
 */
public interface IProjectScenarioManager extends IScenarioManager {

    /**
     * Opens the Project Scenario
     */
    public void openProjectScenario() throws CScenarioManagerException;

    /**
     * Saves any user made changes within the Project Scenario
     */
    public void saveProjectScenario() throws CScenarioManagerException;
}
