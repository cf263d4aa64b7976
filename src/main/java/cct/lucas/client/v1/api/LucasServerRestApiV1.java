/*
 * Declares three parameterless GET calls: one reloads the server's registered services, and two
 * check and extend the TGT's expiration.
 */
package cct.lucas.client.v1.api;

import retrofit.client.Response;
import retrofit.http.GET;

/**
 * Server REST API.
 *
 */
public interface LucasServerRestApiV1
{
	/**
	 * The skipAjaxLoader=true query is fixed in the path string, so every call sends it.
	 */
	@GET( value = "/v1/reloadRegisteredServices?skipAjaxLoader=true" )
	public abstract Response reloadApplications();
	
	@GET( value = "/v1/isTGTExpired" )
	public abstract Boolean isTGTExpired();
	
	@GET( value = "/v1/extendTGTExpirationTime" )
	public abstract String extendTGTExpirationTime();
	
}
