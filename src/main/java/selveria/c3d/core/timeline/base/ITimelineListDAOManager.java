/*
 * Creates, saves and deletes scenario timeline data, throwing CTimelineListManagerException on
 * failure, and keeps ITimelineListDAOHandler objects that are registered and removed through it.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.CTimelineListManagerException;

public interface ITimelineListDAOManager
{
  public final static String ID = "TIMELINE_LIST_DAO_MANAGER";
  public void addDAOManagerHandler(ITimelineListDAOHandler daoHandler);
  public void removeDAOManagerHandler(ITimelineListDAOHandler daoHandler);

  public CScenarioTimelineData createTimeline(String name) throws CTimelineListManagerException;
  public void saveTimelineData(CScenarioTimelineData timelineData) throws CTimelineListManagerException;
  public void deleteTimeline(CScenarioTimelineData timelineData) throws CTimelineListManagerException;
}
