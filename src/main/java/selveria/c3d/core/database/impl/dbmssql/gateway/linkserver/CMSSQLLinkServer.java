/*
 * Describes another SQL Server reached through a SQLOLEDB linked server. Tables are addressed by
 * four-part names: server, catalog, dbo, table. The helper creates and drops the linked server. It
 * also maps the fixed local login AppUser_C3dq to the gateway's remote user name and password.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.linkserver;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayData;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerAdapter;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerHelper;

public  class CMSSQLLinkServer implements ILinkedServerAdapter
{
	/**
	 * %1 takes the quoted server name and %2 the quoted catalog, for example
	 * [srv].[Sales].dbo.sysobjects.
	 */
	private String tablesSelectString="SELECT name FROM %1.%2.dbo.sysobjects WHERE type='U' OR type='V'";
	public String getGatewayTableStringByTableName(CGatewayData data, String tableName)
	{
		// Server srv, catalog Sales and table Orders give [srv].[Sales].dbo.Orders; the table name
		// is appended as given.
		return quoteName(data.getName()) + "." + quoteName(data.getCatalog()) + ".dbo." + tableName;
		
	}
	/**
	 * This kind offers no query form and returns null.
	 */
	public String getGatewayTableStringBySelect(CGatewayData data, String select)
	{
		return null;
	}
	
	public String getTablesSelectString(CGatewayData data)
	{
		String s = quoteName(data.getName());
		return CStringUtilities.getString(this.tablesSelectString,s,quoteName(data.getCatalog()));
	}
	private static String quoteLiteral(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}
	private static String quoteName(String s)
	{
		return "[" + String.valueOf(s).replace("]", "]]") + "]";
	}
	public ILinkedServerHelper getHelper(CGatewayData data)
	{
		return new LinkServerHelper(data);
	}
	public String getName()
	{
		return "MSSQL";
	}
	public String toString()
	{
		return this.getName();
	}
	public boolean doesNeedIPAddress()
	{
		return true;
	}
	public boolean doesNeedLogin()
	{
		return true;
	}
	public boolean doesUsePassThru(){return false;}
	public String getProvider()
	{
		return "SQLOLEDB";
	}
	public String getSrvProduct()
	{
		// The empty product name is written into sp_addlinkedserver as @srvproduct=''.
		return "";
	}
	class LinkServerHelper implements ILinkedServerHelper
	{
		CGatewayData gatewayData;
		LinkServerHelper(CGatewayData gatewayData)
		{
			this.gatewayData=gatewayData;
		}
		public String getAddLinkServerString()
		{
			// Unlike the Foxpro form, this one also passes the catalog as @catalog, alongside the
			// IP as @datasrc.
			return "EXEC sp_addlinkedserver @server='" +  quoteLiteral(this.gatewayData.getName()) + "',@srvproduct='" + getSrvProduct() + "',@provider='" + getProvider() + "',@datasrc='" + quoteLiteral(this.gatewayData.getIP()) + "',@catalog='" + quoteLiteral(this.gatewayData.getCatalog()) + "'"; 
		}
		public String getRemoveLinkServerString()
		{
			return "EXEC sp_dropserver @server='" +  quoteLiteral(this.gatewayData.getName()) + "'";
		}
		public String getAddLoginString()
		{
			// The 'false' argument stops the local login from connecting as itself; AppUser_C3dq
			// is instead mapped to the stored remote user and password.
			return "EXEC sp_addlinkedsrvlogin '" + quoteLiteral(this.gatewayData.getName()) + "','false','AppUser_C3dq','" + quoteLiteral(this.gatewayData.getUserName()) + "','" + quoteLiteral(this.gatewayData.getPassword()) + "'";
		}
		public String getRemoveLoginString()
		{
			// This drops the mapping for the same fixed login name used when adding, so both
			// statements must keep that name in step.
			return "EXEC sp_droplinkedsrvlogin '" + quoteLiteral(this.gatewayData.getName()) + "','AppUser_C3dq'";
		}
	}
	
}
