/*
 * SQL Server gateway manager that looks up linked server adapters by type and lists them all. It
 * creates a gateway from an adapter plus a name, address, catalog and credentials, and fails with
 * CGatewayManagerException.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.base;

import com.selveria.c3d.core.gateway.CGateway;
import com.selveria.c3d.core.gateway.CGatewayManagerException;
import com.selveria.c3d.core.gateway.IGatewayManager;

public interface IMSSQLGatewayManager extends IGatewayManager
{
	public ILinkedServerAdapter getLinkedServerAdapter(String type);
	public ILinkedServerAdapter[] getLinkedServerAdapters();
	public CGateway createGateway(
		ILinkedServerAdapter  linkedServerAdapter,
		String name,
		String ip,
		String catalog,
		String userName,
		String password)throws CGatewayManagerException;
}
