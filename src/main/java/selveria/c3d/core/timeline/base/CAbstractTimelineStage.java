/*
 * A base for timeline stages whose text form is the description, or the name when the description
 * is null or empty.
 */
package selveria.c3d.core.timeline.base;

import com.selveria.c3d.core.timeline.ITimelineStage;

public abstract class CAbstractTimelineStage implements ITimelineStage
{
  public CAbstractTimelineStage()
  {
  }

  public String toString()
  {
    String desc = getDescription();
    if (desc == null || desc.equals(""))
      return (getName()); 
    else
      return (desc); 
  }
  public abstract void setCommandInfoString(String commandInfoString) ;
}
