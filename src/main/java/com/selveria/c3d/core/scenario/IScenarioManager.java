package com.selveria.c3d.core.scenario;

/**
 * This Scenario Manager will be used on UI side to Open and Close
 * a Scenario
 */
public interface IScenarioManager {
    /**
     * Constant identifier, shared by every implementation.
     */
    String ID = "SCENARIO_MANAGER";

    /**
     * Opens the given Scenario
     */
    public void openScenario(CScenario scenario, boolean storeTimeline, boolean setNobjects, String contextIdentifier)
        throws CScenarioManagerException;

    /**
     * Saves a Scenario
     */
    public void saveScenario(String contextIdentifier, String scenarioKey, boolean preStopping, String parentScenario, boolean readOnly)
        throws CScenarioManagerException;

    /**
     * Removes one instance, selected by its context identifier. deleteAllScenarioInstances removes
     * every instance of the scenario.
     */
    public void deleteScenarioInstance(CScenario scenario, String contextIdentifier) throws CScenarioManagerException;

    public void deleteAllScenarioInstances(CScenario scenario) throws CScenarioManagerException;

    public String getDefaultScenarioName();

    /**
     * @return the active Scenario
     */
    public CScenario getActiveScenario();

    /**
     * getInstances lists all instance identifiers of a given scenario.
     */
    public String getActiveInstance();

    /**
     * Add Scenario Listener
     * @param scenarioListener
     */
    public void addScenarioListener(IScenarioListener scenarioListener);

    public void addScenarioListener(IScenarioListener scenarioListener, int count);

    /**
     * Remove a given Scenario Liestener if it is present within the Scenario
     * Manager
     * @param scenarioListener
     */
    public void removeScenarioListener(IScenarioListener scenarioListener);

    /**
     * This Method will be called to Close Active Scenario
     * @throws CScenarioManagerException
     */
    public void closeScenario() throws CScenarioManagerException;

    /**
     * Stopping and closing are separate operations with separate exceptions to handle.
     */
    public void stopScenario() throws CScenarioManagerException;

    /**
     * Registers a Handler for operations on the Scenario like open, save,
     * close or debug.
     * @param theHandler
     * @param theDebugMode
     */
    public void registerScenarioActionHandler(IScenarioActionHandler theHandler, int theDebugMode);

    /**
     * Registers a Handler for operations on the Scenario like open, save,
     * close or debug.
     * @param theHandler
     */
    public void registerScenarioActionHandler(IScenarioActionHandler theHandler);

    public void unregisterScenarioActionHandler(IScenarioActionHandler theHandler);

    /**
     * The changed flag is set by setActiveScenarioChanged, queried by isActiveScenarioChanged and
     * dropped by discardActiveScenarioChanges.
     */
    public void discardActiveScenarioChanges();

    public void setActiveScenarioChanged();

    public boolean isActiveScenarioChanged();

    public void openDefaultScenario() throws CScenarioManagerException;

    /**
     * Opens a Blank Scenario
     */
    public void openBlank() throws CScenarioManagerException;

    /**
     * Check whether Scenario Manager is currently in Blank Mode
     * @return true if a Blank Scenario is opened
     */
    public boolean isBlankOpened();

    /**
     * @param isBlank
     */
    public void setBlankOpened(boolean isBlank);

    /**
     * Retrieve all available Instances using this Scenario
     */
    public String[] getInstances(CScenario scenario);
}
