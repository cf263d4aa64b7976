package cct.lucas.client.v1.api;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * Ticket calls return the raw Response, and callers read the ticket values from it. A null tgt or
 * client is rejected before sending, and rememberMe is a primitive, so it is always posted.
 */
public interface LucasAuthenticationRestApiV1
{
	
	/**
	 * Login.
	 * 
	 */
	@FormUrlEncoded
	@POST( value = "/v1/tickets" )
	public abstract Response login( 
			@Field( value = "username" ) String login,
			@Field( value = "password" ) String password,
			@Field( value = "trustedKey" ) String trustedKey,
			@Field( value = "rememberMe" ) boolean rememberMe );
	
	/**
	 * Logout.
	 * 
	 */
	@DELETE( value = "/v1/tickets/{tgt}" )
	public abstract Response logout( @Path( "tgt" ) String tgt );
	
	/**
	 * Gets service ticket for Ticket TGT.
	 * 
	 * @param tgt Ticket TGT
	 * @param serviceURL Service URL
	 */
	@FormUrlEncoded
	@POST( value = "/v1/tickets/{tgt}" )
	public abstract Response getServiceTicket(
			@Path( "tgt" ) String tgt, 
			@Field( value = "service" ) String serviceURL );
	
	/**
	 * Gets the OAuth authentication client URL.
	 * 
	 * @param client The OAuth client.
	 */
	@GET( value = "/v1/oAuthClientURL/{client}" )
	public abstract Response getOAuthClientURL( @Path( "client" ) String client );
	
}
