/*
 * A timeline stage whose name, description and command info string live in a CTimelineStageData
 * shared with its timeline's data list. Command info is stored as a string and converted to and
 * from CCommandInfo by the handler found in the context under COMMAND_INFO_HANDLER. Failures go to
 * the EXCEPTION_MANAGER when there is one. Without setContext both are null: the resulting
 * NullPointerException is caught, getCommandInfo returns null, and setCommandInfo leaves the
 * string unchanged.
 */
package selveria.c3d.core.timeline.base;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.command.info.ICommandInfoHandler;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStage;

public class CTimelineStageIMP extends CAbstractTimelineStage
{
  private IContextObject commandInfoHandler;
  private IContextObject exceptionManager;
  ITimelineObject parentTimeline;

  /**
   * Package-private so CTimelineObjectIMP can read it directly and keep its data list in step with
   * its wrappers.
   */
  CTimelineStageData timelineStageData;
  
  public CTimelineStageIMP(CTimelineStageData timelineStageData)
  {
    this.timelineStageData=timelineStageData;
  }
  
  public void setContext(IContextManager contextManager)
  {
    commandInfoHandler = contextManager.getContextObject("COMMAND_INFO_HANDLER");
    exceptionManager = contextManager.getContextObject("EXCEPTION_MANAGER");
  }
  
  public String getName()
  {
    return timelineStageData.getName();
  }
  
  public void setName(String name)
  {
    timelineStageData.setName(name);
  }
  
  public String getDescription()
  {
    return timelineStageData.getDescription();
  }

  public void setDescription(String description)
  {
    timelineStageData.setDescription(description);
  }

  public void setParentTimeline(ITimelineObject parentTimeline)
  {
    this.parentTimeline = parentTimeline;
  }
  
  public ITimelineObject getParentTimeline()
  {
    return parentTimeline;
  }
  
  public ITimelineStage cloneTimelineStage()
  {
    // The clone gets its own copy of the data, so an edit to either leaves the other as it is,
    // and the same handlers for its command info.
    CTimelineStageData data=new CTimelineStageData();
    data.setName(timelineStageData.getName());
    data.setDescription(timelineStageData.getDescription());
    data.setCommandInfoString(timelineStageData.getCommandInfoString());
    // The clone has no parent timeline until setParentTimeline is called.
    CTimelineStageIMP stage=new CTimelineStageIMP(data);
    stage.commandInfoHandler=commandInfoHandler;
    stage.exceptionManager=exceptionManager;
    return stage;
  }
  
  public CCommandInfo getCommandInfo()
  {
    try
    {
      return ((ICommandInfoHandler)commandInfoHandler.getObject()).unmarshall(
          timelineStageData.getCommandInfoString());
    }
    catch(Exception e)
    {
      // Without an exception manager the failure is dropped. With one, the stack trace is printed,
      // a CException gets a localized message, and it is passed to throwException; null is
      // returned if that call returns.
      if(exceptionManager!=null)
      {
        e.printStackTrace();
        if (e instanceof CException)
          ((CException) e).setMessage(CI18n.getString("Error Reading Command Info !"));
        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
      }
    }
    return null;
  }

  public void setCommandInfo(CCommandInfo commandInfo)
  {
    try
    {
      // A marshalling failure is reported, when there is an exception manager, and leaves the
      // previous string in place.
      this.timelineStageData.setCommandInfoString(
          ((ICommandInfoHandler)commandInfoHandler.getObject()).marshall(commandInfo));
    }
    catch(Exception e)
    {
      if(exceptionManager!=null)
      {
        if (e instanceof CException)
          ((CException) e).setMessage(CI18n.getString("Error Writing Command Info !"));
        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
      }
    }
  }

  public String getCommandInfoString()
  {
    return timelineStageData.getCommandInfoString();
  }
  
  public void setCommandInfoString(String commandInfoString)
  {
    timelineStageData.setCommandInfoString(commandInfoString);
  }

  /**
   * Does nothing here; CTimelineObjectIMP.resetTimeline calls it for each stage.
   */
  public void resetCommandInfo()
  {
  }

}
