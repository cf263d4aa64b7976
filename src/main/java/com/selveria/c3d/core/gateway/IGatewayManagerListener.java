/*
 * Callback interface whose single method receives a CGatewayManagerEvent.
 */
package com.selveria.c3d.core.gateway;

public interface IGatewayManagerListener {

	void gatewayChanged(CGatewayManagerEvent e);

}
