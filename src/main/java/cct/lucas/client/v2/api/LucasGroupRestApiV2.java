/*
 * Declares the Retrofit calls for user groups that stand apart from applications. They cover
 * counting, creating, renaming, deleting, membership changes, and listing either as a paged search
 * result or as a plain collection. Single-member changes put both ids in the path, while bulk
 * changes send repeated userId form fields. Null filters are dropped from the query, and a non-2xx
 * reply throws a RetrofitError.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasGroupModelV2;
import cct.lucas.client.v2.model.LucasModelSchemaV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;
import cct.lucas.client.v2.model.LucasUserModelV2;

import java.util.Collection;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LucasGroupRestApiV2 {

    @GET("/v2/group/count")
    Long count(@Query("name") String name);

    /**
     * The reply body is converted to a String.
     */
    @POST("/v2/group/create")
    @FormUrlEncoded
    String create(@Field("name") String name);

    /**
     * Both ids are path segments, so the POST carries no body, unlike the application-group
     * version, which sends form fields.
     */
    @POST("/v2/group/member/{groupId}/{userId}")
    Response addAppGroupMember(@Path("groupId") String groupId,
                               @Path("userId") String userId);

    /**
     * Each element of userIds becomes a separate userId form pair.
     */
    @POST("/v2/group/members/add/{groupId}")
    @FormUrlEncoded
    Response addAppGroupMembers(@Path("groupId") String groupId,
                                @Field("userId") Collection<String> userIds);

    @DELETE("/v2/group/{id}")
    Response deleteGroup(@Path("id") String id);

    /**
     * Bulk counterpart of deleteGroup. It uses POST so that the ids can be sent as repeated id
     * form fields.
     */
    @POST("/v2/group/deleteGroups")
    @FormUrlEncoded
    Response deleteGroups(@Field("id") Collection<String> ids);

    /**
     * Uses the same path template as addAppGroupMember, and the DELETE verb selects removal.
     */
    @DELETE("/v2/group/member/{groupId}/{userId}")
    Response deleteAppGroupMember(@Path("groupId") String groupId,
                                  @Path("userId") String userId);

    @POST("/v2/group/members/remove/{groupId}")
    @FormUrlEncoded
    Response deleteAppGroupMembers(@Path("groupId") String groupId,
                                   @Field("userId") Collection<String> userIds);

    /**
     * Primitive offset and limit are sent on every call.
     */
    @GET("/v2/group/members/{id}")
    LucasSearchResultV2<LucasUserModelV2> getMembers(@Path("id") String groupId,
                                                     @Query("offset") int offset,
                                                     @Query("limit") int limit);

    @GET("/v2/group/schema")
    LucasModelSchemaV2 getSchema();

    /**
     * A null name is omitted, which leaves the search unfiltered and only paged and ordered.
     */
    @GET("/v2/group/search")
    LucasSearchResultV2<LucasGroupModelV2> search(@Query("name") String name,
                                                  @Query("offset") Integer offset,
                                                  @Query("limit") Integer limit,
                                                  @Query("order") String order);

    @POST("/v2/group/update")
    @FormUrlEncoded
    Response update(@Field("id") String id, @Field("name") String name);

    /**
     * Same filters as search but a different endpoint, and the reply is a bare collection instead
     * of a search-result wrapper.
     */
    @GET("/v2/group/list")
    Collection<LucasGroupModelV2> getGroups(@Query("name") String name,
                                            @Query("offset") Integer offset,
                                            @Query("limit") Integer limit,
                                            @Query("order") String order);

}
