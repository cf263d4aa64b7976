/*
 * Builds SQL text for one kind of linked source: references to its tables or to a query, a query
 * that lists its tables, and a helper for setup statements. The flags report which inputs this
 * kind needs.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.base;

public interface ILinkedServerAdapter
{
	public String getGatewayTableStringByTableName(CGatewayData  data,String tableName);
	public String getGatewayTableStringBySelect(CGatewayData  data, String select);
	public String getTablesSelectString(CGatewayData data);
	public ILinkedServerHelper getHelper(CGatewayData data);
	public String getName();
	public boolean doesNeedIPAddress();
	public boolean doesNeedLogin();
	public boolean doesUsePassThru();
	
}
