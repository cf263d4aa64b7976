/*
 * Timeline data plus a scenario key, which CScenarioTimelineIMP uses to look up its scenario.
 */
package selveria.c3d.core.timeline.base;

public class CScenarioTimelineData extends CTimelineData
{
  private String scenarioKey;

  public CScenarioTimelineData()
  {
  }

  public String getScenarioKey()
  {
    return scenarioKey;
  }

  public void setScenarioKey(String scenarioKey)
  {
    this.scenarioKey = scenarioKey;
  }
}
