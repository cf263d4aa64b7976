/*
 * Binds two parameterless GET calls: a ping that returns a String and an admin check that returns
 * a Boolean.
 */
package cct.lucas.client.v1.api;

import retrofit.http.GET;

public interface LucasAdminRestApiV1
{
	
	@GET( value = "/v1/admin/ping" )
	public abstract String ping();
	
	@GET( value = "/v1/admin/isSystemAdmin" )
	public abstract Boolean isSystemAdmin();
	
}
