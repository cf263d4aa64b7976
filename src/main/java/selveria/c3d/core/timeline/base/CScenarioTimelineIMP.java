/*
 * A timeline tied to a scenario through the key stored in its CScenarioTimelineData. The scenario
 * is fetched on each call from the object found in the context under SCENARIO_LIST_MANAGER, so
 * setContext has to run before getScenario, or before getName when no name is set. Equality and
 * hashing go by the scenario key, with case ignored.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioTimeline;

public class CScenarioTimelineIMP extends CTimelineObjectIMP implements IScenarioTimeline
{
  private IContextObject scenarioListManager;

  public CScenarioTimelineIMP(CScenarioTimelineData data)
  {
    super(data);
  }
  
  public CScenarioTimelineData getScenarioTimelineData()
  {
    return (CScenarioTimelineData)timelineData;
  }
  
  public void setContext(IContextManager contextManager)
  {
    super.setContext(contextManager);
    scenarioListManager = contextManager.getContextObject("SCENARIO_LIST_MANAGER");
  }

  public String getName()
  {
    // Without an explicit name, the timeline takes its scenario's name, or null when there is no
    // key.
    if (name == null)
    {
      if (getScenario() == null) return null;
      else return getScenario().getName();
    }
    else
      return super.getName();
  }

  public CScenario getScenario()
  {
    if (getScenarioKey() == null) return null;
    else return ((IScenarioListManager) scenarioListManager.getObject()).getScenario(getScenarioKey());
  }

  public void setScenarioKey(String scenarioKey)
  {
    getScenarioTimelineData().setScenarioKey(scenarioKey);
  }
  
  public String getScenarioKey()
  {
    return getScenarioTimelineData().getScenarioKey();
  }

  /**
   * @tag Clone
   * returns a clone of the ScenarioTimeline
   * @return CScenarioTimelineIMP
   */
  public CScenarioTimelineIMP cloneScenarioTimeline()
  {
    CScenarioTimelineData data=new CScenarioTimelineData();
    data.setScenarioKey(getScenarioTimelineData().getScenarioKey());
    // The stage data objects are shared with this timeline; only the vector holding them is new.
    data.setTimelineStages(getScenarioTimelineData().getTimelineStages());
    
    CScenarioTimelineIMP timeline=new CScenarioTimelineIMP(data);
    timeline.setScenarioKey(getScenarioKey());
    // setContext builds the clone's stage wrappers from the copied data.
    timeline.setContext(context);
    return timeline;
  }
  
  public boolean equals(Object obj)
  {
    // The base class keeps Object identity here, so two timelines without keys are equal only when
    // they are the same object.
    if(super.equals(obj)) return true;
    if(obj instanceof CScenarioTimelineIMP && getScenarioKey()!=null)
    {
      CScenarioTimelineIMP scenarioTimeline=(CScenarioTimelineIMP)obj;
      if(scenarioTimeline.getScenarioKey()!=null)
        return getScenarioKey().equalsIgnoreCase(scenarioTimeline.getScenarioKey());
    }
    return false;
  }
  public int hashCode()
  {
    String key=getScenarioKey();
    if (key==null) return super.hashCode();
    int h=0;
    for (int i=0;i<key.length();i++)
      h=31*h+Character.toLowerCase(Character.toUpperCase(key.charAt(i)));
    return h;
  }
}
