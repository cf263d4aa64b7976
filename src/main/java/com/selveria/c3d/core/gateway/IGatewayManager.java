/*
 * Contract for a registry of gateways and their SQL gateway tables. Tables are created from either
 * a select string or a table name, found by gateway and name, listed per gateway, and deleted
 * singly or with their gateway. Listeners registered and removed here implement
 * IGatewayManagerListener, whose callback takes a CGatewayManagerEvent. ID is the constant key
 * string for this manager.
 */
package com.selveria.c3d.core.gateway;

import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;

public interface IGatewayManager {

	public final static String ID = "GATEWAY_MANAGER";

	void addGatewayManagerListener(IGatewayManagerListener listener);

	CSQLGatewayTable createGatewayTableBySelectString(String name, CGateway gateway, String selectString) throws CGatewayManagerException;

	CSQLGatewayTable createGatewayTableByTableName(String name, CGateway gateway, String tableName) throws CGatewayManagerException;

	void deleteGateway(CGateway gateway) throws CGatewayManagerException;

	void deleteGatewayTable(CSQLGatewayTable tableInfo) throws CGatewayManagerException;

	CGateway getGateway(String gatewayName);

	CSQLGatewayTable getGatewayTable(CGateway gateway, String name);

	CSQLGatewayTable getGatewayTable(String name, String tableName);

	CSQLGatewayTable[] getGatewayTables(CGateway gateway);

	CGateway[] getGateways();

	void removeGatewayManagerListener(IGatewayManagerListener listener);

}
