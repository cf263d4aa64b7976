/*
 * Scenario-level variant that keeps changes in memory and saves every class in one binder call on
 * a catalog write. It also copies the has_Volume relations again after a scenario is opened.
 * Deleting timeline objects does nothing here.
 */
package selveria.c3d.core.volumetricclass.dao;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.volumetricclass.CVolumetricClassManagerException;

public class CVolumetricClassScenarioDAOManager extends CVolumetricClassDAOManager{
    public void start() throws Exception {
        // The listener is added after the base start, and it uses scenarioManager, which init
        // looked up.
        super.start();
        scenarioManager.addScenarioListener(new IScenarioListener() {
            public void scenarioUpdate(CScenarioEvent event) {
                // On scenario events of type 2, the has_Volume relations are copied again.
                // Failures are reported and not rethrown, so the listener never throws.
                if (event.getType() == CScenarioEvent.POST_OPENED)
                    try {
                        loadVolumeRelations();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    protected void saveData() throws CVolumetricClassManagerException {
        // With an empty map the binder is never called; otherwise every value is saved in one
        // call, in HashMap iteration order.
        if (objectsMap.size() > 0)
            try {
                xmlModuleBinder.save(bindableObject, objectsMap.values().toArray());
            } catch (Exception e) {
                CVolumetricClassManagerException ex = new CVolumetricClassManagerException();
                ex.setMessage(CI18n.getString("Error Saving Volumetric Classes"));
                ex.setPreviousException(e);
                throw ex;
            }
    }

    /**
     * Intentionally empty: a timeline delete leaves the scenario data untouched.
     */
    protected void deleteTimelineObjects(String timelineId) throws Exception {
    }
}
