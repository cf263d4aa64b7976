/*
 * Event handed to IGatewayManagerListener.gatewayChanged, carrying a type code, a gateway and an
 * SQL gateway table, all set only by the constructor and read back through getters.
 */
package com.selveria.c3d.core.gateway;

import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;

public class CGatewayManagerEvent {

	/**
	 * Gateway-level codes are 0 and 1; table-level codes start at 10.
	 */
	public final static int GATEWAY_ADDED = 0;
	public final static int GATEWAY_REMOVED = 1;

	public final static int GATEWAY_TABLE_ADDED = 10;
	public final static int GATEWAY_TABLE_REMOVED = 11;

	private int type;
	private CGateway gateway;
	private CSQLGatewayTable gatewayTable;

	public CGatewayManagerEvent(int type, CGateway gateway, CSQLGatewayTable gatewayTable) {
		this.type = type;
		this.gateway = gateway;
		this.gatewayTable = gatewayTable;
	}

	public int getType() {
		return this.type;
	}

	public CGateway getGateway() {
		return this.gateway;
	}

	public CSQLGatewayTable getSQLGatewayTable() {
		return this.gatewayTable;
	}
}
