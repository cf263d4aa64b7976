/*
 * Produces the SQL statements that add or remove a linked server and its login mapping.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.base;

public interface ILinkedServerHelper
{
	public String getAddLinkServerString();
	public String getRemoveLinkServerString();
	public String getAddLoginString();
	public String getRemoveLoginString();
}
