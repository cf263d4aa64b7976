/*
 * Declares three parameterless GET calls for reloading registered services and checking or
 * extending ticket expiry.
 */
package cct.lucas.client.v2.api;

import retrofit.client.Response;
import retrofit.http.GET;

public interface LucasServerRestApiV2 {

    /**
     * The skipAjaxLoader flag is part of the fixed URL, so it is sent on every call.
     */
    @GET("/v2/secure/reloadRegisteredServices?skipAjaxLoader=true")
    Response reloadApplications();

    @GET("/v2/extendTGTExpirationTime")
    String extendTGTExpirationTime();

    @GET("/v2/isTGTExpired")
    Boolean isTGTExpired();

}
