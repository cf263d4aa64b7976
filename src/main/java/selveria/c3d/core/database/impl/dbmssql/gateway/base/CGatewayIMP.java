/*
 * Abstract gateway whose subclasses must supply the CGatewayData they are built on.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.base;

import com.selveria.c3d.core.gateway.CGateway;

public abstract class CGatewayIMP extends CGateway
{
	  public abstract CGatewayData getGatewayData();
}
