/*
 * Describes a database on the same SQL Server, so no linked server is created. Tables are
 * addressed as catalog..table, and the table listing reads the catalog's sysobjects. The helper's
 * only statement is a login script that makes the gateway user a db_owner of the catalog.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.linkserver;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.CGatewayData;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerAdapter;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerHelper;

public  class CLocalLinkServer implements ILinkedServerAdapter
{
	/**
	 * The %1 slot receives the bracket-quoted catalog from getTablesSelectString, for example
	 * [Sales]..sysobjects; types U and V select user tables and views.
	 */
	private String tablesSelectString="SELECT name FROM %1..sysobjects WHERE type='U' OR type='V'";
	
	public String getGatewayTableStringByTableName(CGatewayData data, String tableName)
	{
		String name = data.getName();
		String catalog = data.getCatalog()	;
		
		// The empty schema part between the dots means the default schema: catalog Sales and table
		// Orders give [Sales]..Orders.
		return quoteName(catalog) + ".." + tableName;
	}
	public String getGatewayTableStringBySelect(CGatewayData data, String sql)
	{
		// This kind offers no query form; callers get null.
		return null;
	}
	public String getTablesSelectString(CGatewayData data)
	{
		return CStringUtilities.getString(this.tablesSelectString,quoteName(data.getCatalog()));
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
		return "Local";
	}
	public String toString()
	{
		return this.getName();
	}
	public boolean doesNeedIPAddress()
	{
		return false;
	}
	public boolean doesNeedLogin()
	{
		return true;
	}
	public boolean doesUsePassThru()
	{
		return false;
	}
	class LinkServerHelper implements ILinkedServerHelper
	{
		CGatewayData gatewayData;
		LinkServerHelper(CGatewayData gatewayData)
		{
			this.gatewayData=gatewayData;
		}
		/**
		 * Both linked server statements are null because a local database needs no linked server.
		 */
		public String getAddLinkServerString()
		{
			return null;
		}
		public String getRemoveLinkServerString()
		{
			return null;
		}
		public String getAddLoginString()
		{
			return getDatabaseUserPermissonString(this.gatewayData.getCatalog(),this.gatewayData.getUserName());
		}
		/**
		 * Switches to the catalog, then adds the user only if sysusers has no row with that name.
		 * This makes the script safe to rerun. For user Bob it runs sp_grantdbaccess N'Bob',
		 * N'bob' and adds bob to db_owner.
		 */
		private String getDatabaseUserPermissonString(String databaseName, String userName)
		{
			String s1 = "USE " + quoteName(databaseName) + "\n";
			String s2 = "if not exists (select name from sysusers where name = '" + quoteLiteral(userName) + "')\n";
			s2 += "BEGIN\n";
			// userName must not be null, since toLowerCase would throw a NullPointerException.
			s2 += "EXEC sp_grantdbaccess N'" + quoteLiteral(userName) + "', N'" + quoteLiteral(userName.toLowerCase()) + "'\n";
			s2 += "exec sp_addrolemember N'db_owner', N'" + quoteLiteral(userName.toLowerCase()) + "'\n";
			s2 += "END\n";
			return s1 + s2;
		}
		/**
		 * No removal script is produced, so a granted user stays in the catalog.
		 */
		public String getRemoveLoginString()
		{
			return null;
		}
		
	}
}
