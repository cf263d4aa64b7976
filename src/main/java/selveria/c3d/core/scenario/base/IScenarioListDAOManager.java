/*
 * Declares operations on a list of scenario data: creating a CScenarioData from a key, name,
 * CScenario and three flags; removing, re-describing and saving such data; changing its
 * description, static and use-objects settings; and refreshing the list. The list operations throw
 * CScenarioListManagerException, while refreshScenarioList throws CScenarioManagerException.
 * Handlers of type IScenarioListDAOHandler can be added and removed.
 */
package selveria.c3d.core.scenario.base;

import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioData;
import com.selveria.c3d.core.scenario.CScenarioListManagerException;
import com.selveria.c3d.core.scenario.CScenarioManagerException;

public interface IScenarioListDAOManager {
    /**
     * Constant string identifier declared on the interface; the shown code does not use it.
     */
    public static final String ID = "SCENARIO_LIST_DAO_MANAGER";

    public CScenarioData createScenario(String key, String name, CScenario scenario, boolean isStatic, boolean useObjects, boolean closeTimeline) throws CScenarioListManagerException;

    public void removeScenarioData(final CScenarioData scenarioData) throws CScenarioListManagerException;

    public void changeScenarioDataProperties(final CScenarioData scenarioData) throws CScenarioListManagerException;

    public void saveScenario(final CScenarioData scenarioData) throws CScenarioListManagerException;

    public void addDAOManagerHandler(IScenarioListDAOHandler handler);

    public void removeDAOManagerHandler(IScenarioListDAOHandler handler);

    public void updateScenarioDescription(CScenarioData scenarioData, String description);

    public void updateScenarioStatic(CScenarioData scenarioData, boolean isStatic);

    public void updateScenarioUseObjects(CScenarioData scenarioData, boolean useObjects);
    
    public void refreshScenarioList() throws CScenarioManagerException;

}
