/*
 * Keeps a timeline in two parallel forms: a vector of CTimelineStageIMP wrappers that callers work
 * with, and the CTimelineData holding the underlying CTimelineStageData list. Adds, inserts and
 * removals change both, so position i in one matches position i in the other. setContext appends a
 * wrapper for every stored stage data, so one call per timeline keeps the two lists aligned. The
 * createNewStage helpers hand the current context to each new stage, so stages made before
 * setContext get a null context.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStage;

import java.util.Vector;

/**
 * <p>
 * <code>CTimelineObjectIMP</code> is the base implementation of
 * <code>ITimelineObject</code>. It holds a collection of
 * <code>CTimelineStageIMP</code>
 */
public class CTimelineObjectIMP implements ITimelineObject
{
  protected IContextManager context;

  protected String name;

  /**
   * Stage wrappers in order, starting with capacity 10 and growing by 5.
   */
  protected Vector timelineStages = new Vector(10, 5);

  protected CTimelineData timelineData;

  public CTimelineObjectIMP(CTimelineData timelineData)
  {
    this.timelineData=timelineData;
  }

  public CTimelineData getTimelineData()
  {
    return timelineData;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }

  public void setContext(IContextManager context)
  {
    this.context = context;
    Vector v = timelineData.getTimelineStages();
    if (v == null)
      return; // v is null
    for (int i = 0; i < v.size(); i++)
    {
      CTimelineStageIMP stage = new CTimelineStageIMP((CTimelineStageData) v.get(i));
      stage.setContext(context);
      stage.setParentTimeline(this);
      timelineStages.add(stage);
    }
  }

  public String getName()
  {
    return this.name;
  }

  /**
   * @tag TimelineStage, Add
   * adds a timeline stage to the Timeline
   * @param ITimelineStage stage
   * @return ITimelineStage
   */
  public ITimelineStage addTimelineStage(ITimelineStage stage)
  {
    // A new stage is built from the argument's name, description and command info, which is
    // unmarshalled and marshalled again; the argument itself is not added.
    return addTimelineStage(stage.getName(), stage.getDescription(), stage.getCommandInfo());
  }
  
  public ITimelineStage addTimelineStage(String name, String description,String commandInfoString)
  {
    // This variant stores the command info string as given, without going through the handler.
    CTimelineStageIMP stage = createNewStage(name, description,commandInfoString);    
    timelineStages.addElement(stage);
    
    //Update the timeline data
    timelineData.addTimelineStageData(stage.timelineStageData);
    return stage;
  }

  public ITimelineStage addTimelineStage(String name, String description, CCommandInfo ci)
  {    
    CTimelineStageIMP stage = createNewStage(name, description, ci);
    timelineStages.addElement(stage);
    
    //Update the timeline data
    timelineData.addTimelineStageData(stage.timelineStageData);    
    return stage;
  }

  public ITimelineStage addTimelineStage(String name, CCommandInfo ci)
  {
    return addTimelineStage(name, null, ci);
  }
  
  public ITimelineStage insertTimelineStage(ITimelineStage stage, int index)
  {
    return insertTimelineStage(stage.getName(), stage.getDescription(), stage.getCommandInfo(), index);
  }
  
  public int indexOf(ITimelineStage stage)
  {
    // Matches by identity, since CTimelineStageIMP and CAbstractTimelineStage do not override
    // equals; -1 when absent.
    return timelineStages.indexOf(stage);
  }

  public ITimelineStage getStageAt(int index)
  {
    return (ITimelineStage) timelineStages.get(index);
  }
  
  public int getStagesCount()
  {
    return timelineStages.size();
  }

  private CTimelineStageIMP createNewStage(String name, String description,String commandInfoString)
  {
    CTimelineStageData stageData=new CTimelineStageData();
    stageData.setCommandInfoString(commandInfoString);
    stageData.setDescription(description);
    stageData.setName(name);
    
    CTimelineStageIMP stage = new CTimelineStageIMP(stageData);
    stage.setContext(context);
    stage.setParentTimeline(this);
    
    return stage;
   }
  
  private CTimelineStageIMP createNewStage(String name, String description,CCommandInfo ci)
  {
    CTimelineStageData stageData=new CTimelineStageData();
    stageData.setName(name);
    stageData.setDescription(description);

    CTimelineStageIMP stage = new CTimelineStageIMP(stageData);
    stage.setContext(context);
    stage.setParentTimeline(this);
    // Set after setContext, because marshalling needs the COMMAND_INFO_HANDLER that setContext
    // fetches.
    stage.setCommandInfo(ci);
    
    return stage;
   }
  
  private CTimelineStageIMP createNewStage(String name, CCommandInfo ci)
  {
    return createNewStage(name,null,ci);
  }

  public ITimelineStage insertTimelineStage(String name, CCommandInfo ci, int index)
  {
    return insertTimelineStage(name,null,ci,index);
  }

  /**
   * @tag TimelineStage, Insert
   * inserts a timeline stage at an index of the Timeline
   * @param ci
   * @return ITimelineStage
   */
  public ITimelineStage insertTimelineStage(String name, String description, CCommandInfo ci, int index)
  {
    CTimelineStageIMP stage = createNewStage(name, description, ci);
    // An index at or past the end appends, e.g. index 7 on 3 stages adds it as the fourth; a
    // negative index reaches insertElementAt, which throws.
    if(index>=timelineStages.size())
    {
      timelineStages.addElement(stage);
      
      //Update the timeline data
      timelineData.addTimelineStageData(stage.timelineStageData);
    }
    else
    {
      timelineStages.insertElementAt(stage, index);
      
      //Update the timeline data
      timelineData.insertTimelineStageData(stage.timelineStageData,index);
    }
    
    return stage;
  }
  
  /**
   * @tag TimelineStage, Delete, Remove
   * removes a timeline stage from the Timeline
   * @param stage
   * @return void
   */
  public void removeTimelineStage(ITimelineStage stage)
  {
    timelineStages.remove(stage);
    
    //Update the timeline data
    if(stage instanceof CTimelineStageIMP)
      timelineData.removeTimelineStageData(((CTimelineStageIMP)stage).timelineStageData);
  }

  
  public void removeAllTimelineStages()
  {
    timelineStages.removeAllElements();
    timelineData.removeAllTimelineStagesData();
  }

  public ITimelineStage[] getStages()
  {
    ITimelineStage stages[] = new ITimelineStage[timelineStages.size()];
    timelineStages.copyInto(stages);
    return stages;
  }

  public void setTimelineStages(Vector v)
  {
    // The given vector becomes the live wrapper list, not a copy; the data list is rebuilt from
    // its CTimelineStageIMP elements only, and other elements are skipped.
    this.timelineStages = v;

    Vector vector = new Vector();
    for (int i = 0; i < v.size(); i++)
    {
      Object obj = v.get(i);
      if (obj instanceof CTimelineStageIMP)
      {
        CTimelineStageIMP gen = (CTimelineStageIMP) obj;
        vector.add(gen.timelineStageData);
      }
    }
    timelineData.setTimelineStages(vector);
  }

  public Vector getTimelineStages()
  {
    return timelineStages;
  }

  /**
   * @tag TimelineStage, Reset
   * Resets all the TimelineStages
   * @return void
   */
  public void resetTimeline()
  {
    // Every stage is reset first, then each stage's data is written back at the same index,
    // keeping the data list aligned with the wrappers.
    for (int i = 0; i < timelineStages.size(); i++)
    {
      CTimelineStageIMP stage = (CTimelineStageIMP) timelineStages.get(i);
      stage.resetCommandInfo();
    }
    for (int i = 0; i < timelineStages.size(); i++)
    {
      CTimelineStageIMP stage = (CTimelineStageIMP) timelineStages.get(i);
      timelineData.setTimelineStageData(stage.timelineStageData,i);
    }
  }
  
  public String toString()
  {
    // Null when no name is set; CScenarioTimelineIMP's getName falls back to its scenario's name.
    return getName();
  }
  
}
