/*
 * Holds one timeline's list of stage data, created lazily and so null until stages are set or
 * added. Null stages are ignored on add, insert and set, and removals on a null list do nothing.
 */
package selveria.c3d.core.timeline.base;

import java.util.Vector;

public class CTimelineData
{
  protected Vector<CTimelineStageData> timelineStagesData;

  public CTimelineData()
  {
  }

  public void setTimelineStages(Vector v)
  {
    // A null vector leaves the current list as it is; otherwise the list is replaced by a new
    // vector holding the same elements, each cast to CTimelineStageData.
    if(v==null) return;
    timelineStagesData = new Vector<CTimelineStageData>();
    for (int i = 0; i < v.size(); i++)
    {
      CTimelineStageData gen = (CTimelineStageData) v.get(i);
      timelineStagesData.add(gen);
    }    
  }

  public void addTimelineStageData(CTimelineStageData stage)
  {
    if (timelineStagesData == null) timelineStagesData = new Vector<CTimelineStageData>();
    if(stage!=null) timelineStagesData.add(stage);
  }
  
  public void removeTimelineStageData(CTimelineStageData stage)
  {
    if (timelineStagesData == null) return;
    if(stage!=null) timelineStagesData.remove(stage);
  }
  
  public void removeAllTimelineStagesData()
  {
    if (timelineStagesData == null) return;
    timelineStagesData.removeAllElements();
  }
  
  public void insertTimelineStageData(CTimelineStageData stage, int index)
  {
    if (timelineStagesData == null) 
      timelineStagesData = new Vector<CTimelineStageData>();
    if(stage!=null) timelineStagesData.insertElementAt(stage,index);
  }

  public Vector getTimelineStages()
  {
    // Returns the live vector, or null if none was ever created.
    return timelineStagesData;
  }

  public void setTimelineStageData(CTimelineStageData stage, int index)
  {
    if (timelineStagesData == null) timelineStagesData = new Vector<CTimelineStageData>();
    if(stage!=null) timelineStagesData.setElementAt(stage,index);
  }
}
