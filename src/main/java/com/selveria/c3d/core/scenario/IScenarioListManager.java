package com.selveria.c3d.core.scenario;

/**
 * Core Interface for <b>Scenario Management</b>
 * <br><br>
 * <b>This interface is intended for UI Commands</b>
 */
public interface IScenarioListManager {
    /**
     * Constant identifier, shared by every implementation.
     */
    String ID = "SCENARIO_LIST_MANAGER";

    /**
     * Returns all scenarios. getScenario and getScenarioByName find one by key or by name.
     */
    public CScenario[] getScenarios();

    /**
     * @param scenario
     * @return Array of Child Scenarios of the given Scenario
     */
    public CScenario[] getScenarioChildren(CScenario scenario);

    /**
     * Retrieve Scenario by its Key
     * @param key
     * @return Scenario with this Key, if any
     */
    public CScenario getScenario(String key);

    /**
     * @param name
     * @return Scenario with this Name
     */
    public CScenario getScenarioByName(String name);

    /**
     * Creates a Scenario
     * @param name
     * @param description
     * @param parentScenario
     * @param isStatic
     * @param useObjects
     * @return Created Scenario Object
     * @throws CScenarioListManagerException
     */
    public CScenario createScenario(
        String name,
        String description,
        CScenario parentScenario,
        boolean isStatic,
        boolean useObjects)
        throws CScenarioListManagerException;

    /**
     * Creates a Scenario
     * @param name
     * @param description
     * @param parentScenario
     * @param isStatic
     * @param aUseObjects
     * @param aCloseTimeline
     * @return Created Scenario Object
     * @throws CScenarioListManagerException
     */
    public CScenario createScenario(
        String name,
        String description,
        CScenario parentScenario,
        boolean isStatic,
        boolean aUseObjects,
        boolean aCloseTimeline)
        throws CScenarioListManagerException;

    /**
     * Failures are reported as CScenarioListManagerException.
     */
    public void saveScenario(CScenario scenario) throws CScenarioListManagerException;

    /**
     * Changes only name and description. The five-argument overload also sets the static and
     * use-objects flags.
     */
    public void changeProperties(CScenario scenario, String name, String description)
        throws CScenarioListManagerException;

    public void changeProperties(
        CScenario scenario,
        String name,
        String description,
        boolean isStatic,
        boolean useObjects)
        throws CScenarioListManagerException;

    /**
     * The update methods declare no checked exception, unlike changeProperties, so callers get no
     * failure signal from them.
     */
    public void updateScenarioStatic(CScenario scenario, boolean isStatic);

    public void updateScenarioUseObjects(CScenario scenario, boolean useObjects);

    public void updateScenarioDescription(CScenario scenario, String description);

    public void updateScenarioRecalced(CScenario scenario, boolean isRecalced);

    public void deleteScenario(CScenario scenario) throws CScenarioListManagerException;

    /**
     * Same as the one-argument delete, plus an explicit theIsProjectOpen flag.
     */
    public void deleteScenario(CScenario scenario, boolean theIsProjectOpen)
        throws CScenarioListManagerException;

    /**
     * Listeners receive CScenarioListEvent notifications. Handlers added through
     * addScenarioListHandler are instead called around deletion via pre, delete and post methods.
     */
    public void addScenarioListListener(IScenarioListListener scenarioListener);

    public void removeScenarioListListener(IScenarioListListener scenarioListener);

    /**
     * Whether the Default Scenario should be shown
     * @param show
     */
    public void showDefaultProject(boolean show);

    public void addScenarioListHandler(IScenarioListManagerHandler aHandler);

    public void removeScenarioListHandler(IScenarioListManagerHandler aHandler);
}
