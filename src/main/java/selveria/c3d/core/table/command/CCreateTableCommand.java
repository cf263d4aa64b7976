/*
 * Creates a table through the context's table manager from parameters carried in the command info.
 * init must run before execute: it resolves the manager and throws a missing-object exception when
 * the context has none. execute builds the SQL table name from the parameters and returns whatever
 * the manager's createTable returns. It wraps any failure in a command exception with a localized
 * message. getCaption gives a localized label that names the table when one is supplied.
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

public class CCreateTableCommand extends CCommand
{
  /**
   * Set only by init; execute casts its object to ITableManager on every call.
   */
  IContextObject tableManager;

  public CCreateTableCommand()
  {
    setCommandName("CreateTable");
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
    String tableName = (String)commandInfo.getParameter("TABLE_NAME");
    String sqlTableName = (String)commandInfo.getParameter("SQL_TABLE_NAME");
    Boolean temp = (Boolean) commandInfo.getParameter("TEMPORARY");
    // A missing TEMPORARY parameter means a permanent table: null gives false, Boolean.TRUE gives
    // true.
    boolean temporary = temp == null ? false : temp.booleanValue();
    CSQLTableName sqlTable = new CSQLTableName(sqlTableName,temporary);
    try
    {
      return ((ITableManager)tableManager.getObject()).createTable(tableName, sqlTable);
    }
    catch (Exception ex)
    {
      // The cause is kept as the previous exception, so the manager's error stays reachable behind
      // the localized message.
      CCommandException e = new CCommandException();
      e.setMessage(CI18n.getString("Can't create table"));
      e.setPreviousException(ex);
      throw e;
    }
  }

  public String getCaption(CCommandInfo commandInfo)
  {
    if (commandInfo==null)
      return null;
    
    String tab = (String)commandInfo.getParameter("TABLE_NAME");
    if (tab == null)
    {
      return CI18n.getString("Create Table");
    }
    else
    {
      // The table name is passed as the argument for the {0} placeholder.
      return CI18n.getString("Create Table [{0}]", tab);
    }
  }

}
