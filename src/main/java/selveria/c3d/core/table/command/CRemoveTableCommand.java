/*
 * Removes the ITable objects listed in the TABLES parameter through the context's table manager,
 * which init resolves beforehand. The optional FORCED parameter picks plain removal or forced
 * removal by table name. execute returns the same list it was given. getCaption lists the table
 * names after a localized heading.
 */
package selveria.c3d.core.table.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;

import java.util.ArrayList;
import java.util.Iterator;

public class CRemoveTableCommand extends CCommand
{
  IContextObject tableManager;

  public CRemoveTableCommand()
  {
    setCommandName("RemoveTable");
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
    // Must be non-null whenever a removal branch runs, and every element must be an ITable.
    ArrayList tables = (ArrayList)commandInfo.getParameter("TABLES");
    
      
    // No FORCED parameter gives plain removal, Boolean.TRUE gives forced removal, and
    // Boolean.FALSE matches neither branch, so nothing is removed.
    if(commandInfo.getParameter("FORCED")==null) {  	
     try
     {
      // The first failure stops the loop, and tables already removed stay removed; no rollback
      // happens here.
      Iterator it = ( tables ).iterator();
      while ( it.hasNext() )
      {
        ITable tab = (ITable)it.next();
        ((ITableManager)tableManager.getObject()).removeTable(tab.getName());
      }
    }
     catch (Exception ex)
    {
    CCommandException e = new CCommandException();
    e.setMessage(CI18n.getString("Can't remove Table(s)"));
    e.setPreviousException(ex);
    throw e;
  }
     
    }else if(((Boolean)commandInfo.getParameter("FORCED")).equals(Boolean.TRUE)) {
    	try
       {
        Iterator it = ( tables ).iterator();
        while ( it.hasNext() )
        {
          ITable tab = (ITable)it.next();
          ((ITableManager)tableManager.getObject()).removeTableForced(tab.getName());
        }
      }
       catch (Exception ex)
      {
      CCommandException e = new CCommandException();
      e.setMessage(CI18n.getString("Can't remove Table(s)"));
      e.setPreviousException(ex);
      throw e;
    }
       
      } 
    // Returned in every branch, including the FORCED false case where nothing was removed.
    return tables;
  }

  public String getCaption(CCommandInfo commandInfo)
  {
    if (commandInfo==null)
      return null;

    ArrayList tables = (ArrayList)commandInfo.getParameter("TABLES");
    if (tables == null)
      return CI18n.getString("Delete Tables");
    else
    {
      String str = CI18n.getString("Delete Tables")+" [";
      Iterator it = ( tables ).iterator();
      while ( it.hasNext() )
      {
        ITable tab = (ITable)it.next();
        str += tab.getName();
        // A separator goes only between names; for tables a and b the caption is "Delete Tables
        // [a, b]".
        if (it.hasNext())
          str += ", ";
      }
      str += "]";
      return str;
    }
  }

}
