/*
 * Declares the Retrofit calls for sites: count, search, create, read, update, delete and an
 * admin-rights check. Sites are keyed by a numeric id. The admin user and admin group are sent as
 * the dotted keys adminUser.userId and adminGroup.id. Null filters and fields are omitted from the
 * request.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasSearchResultV2;
import cct.lucas.client.v2.model.LucasSiteModelV2;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LucasSiteRestApiV2 {

    /**
     * Null filters are omitted, so count(null, null, "u1", null) sends only adminUser.userId=u1.
     */
    @GET("/v2/site/count")
    Long count(@Query("name") String name,
               @Query("description") String description,
               @Query("adminUser.userId") String adminUserId,
               @Query("adminGroup.id") String adminGroupId);

    /**
     * The reply body is converted to a Long.
     */
    @POST("/v2/site/create")
    @FormUrlEncoded
    Long create(@Field("name") String name,
                @Field("description") String description,
                @Field("adminUser.userId") String adminUserId,
                @Field("adminGroup.id") String adminGroupId);

    @DELETE("/v2/site/{id}")
    Response delete(@Path("id") Long id);

    @GET("/v2/site/{id}")
    LucasSiteModelV2 getById(@Path("id") Long id);

    /**
     * A non-2xx reply throws rather than yielding false.
     */
    @GET("/v2/site/hasAdminRights/{siteId}")
    Boolean hasAdminRights(@Path("siteId") Long siteId);

    /**
     * Same filters as count plus offset and limit; no order parameter is sent.
     */
    @GET("/v2/site/search")
    LucasSearchResultV2<LucasSiteModelV2> search(@Query("name") String name,
                @Query("description") String description,
                @Query("adminUser.userId") String adminUserId,
                @Query("adminGroup.id") String adminGroupId,
                @Query("offset") Integer offset,
                @Query("limit") Integer limit);


    /**
     * Form-encoded update with the id as a field, not a path segment; null arguments are not sent.
     */
    @POST("/v2/site/update")
    @FormUrlEncoded
    Response update(@Field("id") Long id,
                    @Field("name") String name,
                    @Field("description") String description,
                    @Field("adminUser.userId") String adminUserId,
                    @Field("adminGroup.id") String adminGroupId);

}
