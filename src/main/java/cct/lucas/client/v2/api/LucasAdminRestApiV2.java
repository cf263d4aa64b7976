/*
 * Declares two parameterless GET calls whose replies become Boolean and String.
 */
package cct.lucas.client.v2.api;

import retrofit.http.GET;

public interface LucasAdminRestApiV2 {

    @GET("/v2/admin/isSystemAdmin")
    Boolean isSystemAdmin();

    @GET("/v2/admin/ping")
    String ping();

}
