/*
 * Modifies an existing table's SQL table binding through the context's table manager, using
 * parameters from the command info. init must run first: it resolves the manager and throws a
 * missing-object exception if the context lacks one. execute passes the table name and a SQL table
 * name built from the parameters to modifyTable. It always returns null on success, and any
 * failure is rethrown as a command exception carrying a localized message and the cause.
 * getCaption names the table when given.
 */
package selveria.c3d.core.table.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.table.ITableManager;

public class CEditTableCommand extends CCommand
{
  IContextObject tableManager;

  public CEditTableCommand()
  {
    setCommandName("EditTable");
  }

  public void init() throws Exception
  {
    super.init();
    tableManager = getContextObject("TABLE_MANAGER");
    if (tableManager == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("Table Manager");
      throw om;
    }
  }

  public Object execute(CCommandInfo commandInfo) throws CCommandException
  {
    String tabName = (String)commandInfo.getParameter("TABLE_NAME");
    String sqlTableName = (String)commandInfo.getParameter("SQL_TABLE_NAME");
    Boolean temp = (Boolean) commandInfo.getParameter("TEMPORARY");
    // TEMPORARY is optional; null is read as false, so the table is treated as permanent.
    boolean temporary = temp == null ? false : temp.booleanValue();
    CSQLTableName sqlTable = new CSQLTableName(sqlTableName,temporary);
    try
    {
      ((ITableManager)tableManager.getObject()).modifyTable(tabName, sqlTable);
    }
    catch (Exception ex)
    {
      // Whatever modifyTable throws is wrapped, so callers only see CCommandException.
      CCommandException e = new CCommandException();
      e.setMessage(CI18n.getString("Can't modify table"));
      e.setPreviousException(ex);
      throw e;
    }
    // modifyTable's outcome is not passed back; success is signalled only by the absence of an
    // exception.
    return null;
  }

  public String getCaption(CCommandInfo commandInfo)
  {
    if (commandInfo==null)
      return null;
    
    String tab = (String)commandInfo.getParameter("TABLE_NAME");
    if (tab == null)
      return CI18n.getString("Edit Table");
    else
      return CI18n.getString("Edit Table [{0}]", tab);
  }
}
