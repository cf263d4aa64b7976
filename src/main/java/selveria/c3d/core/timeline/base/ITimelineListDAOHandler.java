/*
 * Receives CScenarioTimelineData through load and can be cleared with reset; objects of this type
 * are registered with ITimelineListDAOManager.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.CTimelineListManagerException;

public interface ITimelineListDAOHandler
{
  public void load(CScenarioTimelineData timelineData) throws CTimelineListManagerException;
  public void reset();
}
