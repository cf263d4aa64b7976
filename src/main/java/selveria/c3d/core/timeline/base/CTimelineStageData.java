/*
 * Mutable bean for a timeline stage's name, description and command info string, with a
 * no-argument constructor and a getter and setter for each; all three start null.
 */
package selveria.c3d.core.timeline.base;

/**
 * The stored form of a timeline stage: its name, description and marshalled command info.
 */
public class CTimelineStageData
{
  private String name;
  private String description;
  /**
   * Held as a plain string; this class neither parses nor checks it.
   */
  private String commandInfoString;

  public CTimelineStageData()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getCommandInfoString()
  {
    return commandInfoString;
  }

  public void setCommandInfoString(String commandInfoString)
  {
    this.commandInfoString = commandInfoString;
  }
}
