/*
 * Command named SetObjectLevel that sets the granulator's level from the CLASS parameter of its
 * command info and builds a localized caption naming that class. init must run first, to resolve
 * the granulator from the context.
 */
package selveria.c3d.core.granulator.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.granulator.IGranulator;

public class CSetObjectLevelCommand extends CCommand
{
  IContextObject granulator;

  public CSetObjectLevelCommand()
  {
    setCommandName("SetObjectLevel");
  }

  /**
   * @see com.selveria.c3d.core.context.CAppObject#init()
   */
  public void init() throws Exception
  {
    super.init();
    // A missing granulator aborts init with CObjectMissingException, so execute can rely on this
    // reference.
    granulator = getContextObject("GRANULATOR");
    if (granulator == null)
    {
      // include error in the exception
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Granulator");
      throw ex;
    }
  }

  /**
   * @param cmdInfo
   * @return CClass
   * @throws CCommandException
   */
  public Object execute(CCommandInfo cmdInfo) throws CCommandException
  {
    try
    {
      // A null CLASS clears the level, which the granulator then reports as Component; the class
      // passed in is also the result. Any failure, including a parameter that is not a CClass, is
      // rethrown as a CCommandException carrying the localized message and the original exception.
      CClass cl = (CClass) cmdInfo.getParameter("CLASS");
      ((IGranulator) granulator.getObject()).setClassGranularity(cl);
      return cl;
    }
    catch (Exception ex)
    {
      CCommandException excep = new CCommandException();
      excep.setPreviousException(ex);
      excep.setMessage(CI18n.getString("Can't change granularity Class"));
      throw excep;
    }
  }

  /**
   * @param cmdInfo
   * @return String
   */
  public String getCaption(CCommandInfo cmdInfo)
  {
    // No info gives no caption; without a class the generic caption is used, otherwise the class
    // name fills {0}.
    if (cmdInfo == null)
    {
      return null;
    }

    CClass cl = (CClass) cmdInfo.getParameter("CLASS");

    if (cl == null)
    {
      return CI18n.getString("Set Object Level");
    }
    return CI18n.getString("Set Object Level [{0}]", cl.getName());
  }

}
