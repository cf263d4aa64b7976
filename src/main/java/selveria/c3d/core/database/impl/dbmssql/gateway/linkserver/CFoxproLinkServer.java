/*
 * Describes a Foxpro source reached through an MSDASQL linked server. Table references and the
 * table listing are wrapped in OpenQuery on the bracket-quoted server name, so the inner SQL runs
 * on the remote side. getHelper binds one CGatewayData to an inner helper that builds the
 * sp_addlinkedserver and sp_dropserver calls from the gateway's name and IP, and no login
 * statements. Values placed inside single-quoted literals go through quoteLiteral; server names go
 * through quoteName.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.linkserver;

import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayData;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerAdapter;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerHelper;

public  class CFoxproLinkServer implements ILinkedServerAdapter
{
	public String getGatewayTableStringByTableName(CGatewayData data, String tableName)
	{
		String catalog = data.getCatalog();
		String name = quoteName(data.getName());
		return "OpenQuery(" + name + ",'SELECT * FROM " + tableName + "')";
	}
	public String getGatewayTableStringBySelect(CGatewayData data, String select)
	{
		String name = quoteName(data.getName());
		// The select becomes a single-quoted OpenQuery argument, so its quotes are doubled: WHERE
		// a='x' turns into WHERE a=''x''.
		return "OpenQuery(" + name + ",'" + quoteLiteral(select) + "')";
	}
	
	public String getTablesSelectString(CGatewayData data)
	{
		String name = quoteName(data.getName());
		// The catalog names the .dbc container to read. For server fox and catalog sales this
		// gives: select * from OpenQuery([fox],'SELECT objectName FROM sales.dbc WHERE
		// objecttype="Table"').
		return "select * from OpenQuery(" + name + ",'SELECT objectName FROM " + quoteLiteral(data.getCatalog()) + ".dbc WHERE objecttype=\"Table\"')";
	}
	private static String quoteLiteral(String s)
	{
		// Null passes through unchanged, and Java concatenation then writes it as the text null.
		return s == null ? null : s.replace("'", "''");
	}
	private static String quoteName(String s)
	{
		// String.valueOf turns null into "null", giving [null]; a closing bracket is doubled, so
		// a]b becomes [a]]b].
		return "[" + String.valueOf(s).replace("]", "]]") + "]";
	}
	public ILinkedServerHelper getHelper(CGatewayData data)
	{
		return new LinkServerHelper(data);
	}
	public String getName()
	{
		return "Foxpro";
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
		return false;
	}
	public boolean doesUsePassThru(){return true;}
	public String getProvider()
	{
		return "MSDASQL";
	}
	public String getSrvProduct()
	{
		return "Foxpro";
	}
	/**
	 * Login statements are null here, which agrees with doesNeedLogin returning false.
	 */
	class LinkServerHelper implements ILinkedServerHelper
	{
		CGatewayData gatewayData;
		LinkServerHelper(CGatewayData gatewayData)
		{
			this.gatewayData=gatewayData;
		}
		public String getAddLinkServerString()
		{
			return "EXEC sp_addlinkedserver @server='" +  quoteLiteral(this.gatewayData.getName()) + "',@srvproduct='" + getSrvProduct() + "',@provider='" + getProvider() + "',@datasrc='" + quoteLiteral(this.gatewayData.getIP()) + "'";
		}
		public String getRemoveLinkServerString()
		{
			return "EXEC sp_dropserver @server='" +  quoteLiteral(this.gatewayData.getName()) + "'";
		}
		public String getAddLoginString()
		{
			return null;
		}
		public String getRemoveLoginString()
		{
			return null;
		}
	}
	
}
