/*
 * Passes scenario updates to the inherited scenarioUpdated only when the event has a scenario and
 * it is static; all other updates are ignored.
 */
package selveria.c3d.core.kernel;

import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;

public class CProjectRegisterComponentClass extends CRegisterComponentClass {
	protected void scenarioUpdated(CScenarioEvent cse) {
		CScenario scenario = cse.getScenario();
		if (scenario != null && scenario.isStatic()) {
			super.scenarioUpdated(cse);
		}
	}

}
