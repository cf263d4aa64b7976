package com.selveria.c3d.core.sql.tablesource;

import com.selveria.c3d.core.gateway.CGateway;

/**
 * 
 * This class represents the basic class for all gateway sources.
 */
public abstract class CSQLGatewayTable extends CSQLView {

	/**
	 * Returns the gateway source name
	 * @return name of the gateway source
	 */
	public abstract String getGatewaySourceString();
	
	/**
	 * Returns the gateway
	 * @return the gateway
	 */
	public abstract CGateway getGateway();
	
}
