package com.selveria.c3d.core.scenario;

/**
 * Core Interface for <b>Scenario Management</b><br><br>
 * <b>This interface is intended for UI Commands</b> <br>
 * The interface Provides an Access Channel to able to open build in
 * Scenario
 */
public interface IScenarioToolbarManager {
    /**
     * CScenarioToolbarManager implements the open methods by firing PROJECT, DEFAULT or RUNTIME
     * events with no scenario attached.
     */
    String ID = "SCENARIO_TOOLBAR_MANAGER";

    /**
     * Add Scenario Listener
     */
    public void addScenarioListener(IScenarioListener scenarioListener);

    /**
     * Remove a given Scenario Liestener if it is present within the Scenario
     * Manager
     */
    public void removeScenarioListener(IScenarioListener scenarioListener);

    /**
     * Opens the Default Scenario
     */
    public void openDefaultScenario() throws CScenarioManagerException;

    /**
     * Opens the Project Scenario
     */
    public void openProjectScenario() throws CScenarioManagerException;

    /**
     * Opens the Runtime Scenario
     */
    public void openRuntimeScenario() throws CScenarioManagerException;

}
