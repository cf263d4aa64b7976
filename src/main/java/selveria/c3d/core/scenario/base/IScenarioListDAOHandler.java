/*
 * Declares callbacks that receive scenario data or a scenario ID string, three of which may throw
 * Exception, plus a no-argument reset.
 */
package selveria.c3d.core.scenario.base;

import com.selveria.c3d.core.scenario.CScenarioData;

public interface IScenarioListDAOHandler {

    public void load(final CScenarioData scenarioData) throws Exception;

    void loadVBCScenarioID(final String scenarioID, String vbcScenarioID) throws Exception;

    void deleteVBCScenarioID(final String scenarioID) throws Exception;

    void reset();
}
