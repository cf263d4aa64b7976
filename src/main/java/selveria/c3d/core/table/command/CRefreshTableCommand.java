/*
 * Reapplies a table's SQL table binding by calling the table manager's modifyTable with the table
 * name and a SQL table name built from the command info. init must run before execute, because it
 * resolves the manager and throws a missing-object exception when none exists. execute returns
 * null, and wraps any failure in a command exception with a localized message. getCaption returns
 * a localized refresh label naming the table when one is supplied.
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

public class CRefreshTableCommand extends CCommand
{
  /**
   * Filled by init; a null here would make execute fail outside its try block.
   */
  private IContextObject tableManager;

  public CRefreshTableCommand()
  {
    setCommandName("RefreshTable");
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
    // A null TEMPORARY parameter defaults to false; only an explicit Boolean.TRUE marks the table
    // as temporary.
    boolean temporary = temp == null ? false : temp.booleanValue();
    CSQLTableName sqlTable = new CSQLTableName(sqlTableName,temporary);
    try
    {
      ((ITableManager)tableManager.getObject()).modifyTable(tabName, sqlTable);
    }
    catch (Exception ex)
    {
      CCommandException e = new CCommandException();
      e.setMessage(CI18n.getString("Can't refresh table"));
      e.setPreviousException(ex);
      throw e;
    }
    return null;
  }

  /**
   * With a null command info there is no caption; without a table name the label stays generic.
   */
  public String getCaption(CCommandInfo commandInfo)
  {
    if (commandInfo==null)
      return null;

    String tab = (String)commandInfo.getParameter("TABLE_NAME");
    if (tab == null)
      return CI18n.getString("Refresh Table");
    else
      return CI18n.getString("Refresh Table [{0}]", tab);
  }
}
