/*
 * Declares the Retrofit calls for application groups and their memberships. A RestAdapter builds
 * the implementation, so each method runs as a blocking HTTP request. The reply is converted to
 * the declared type, except that methods returning Response hand back the raw reply. A non-2xx
 * status makes the call throw a RetrofitError instead of returning. Most calls carry the
 * application id, but some send it as a query parameter, others as a form field, so it must go
 * exactly where each annotation puts it. Null query and form arguments are left out of the
 * request, so count and search filter only on the criteria actually given.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasAppGroupModelV2;
import cct.lucas.client.v2.model.LucasAppUserModelV2;
import cct.lucas.client.v2.model.LucasCustomIdFieldV2;
import cct.lucas.client.v2.model.LucasModelSchemaV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;

import java.util.Collection;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LucasApplicationGroupRestApiV2 {

    /* user groups management */

    @GET("/v2/applicationGroup/count")
    Long count(@Query("application.id") Long applicationId,
               @Query("alias") String alias,
               @Query("group.id") String groupId,
               @Query("type") Integer type);

    /**
     * The key sent is exactly the annotation text, here the dotted application.id and group.id,
     * while the member calls below send applicationId; renaming a key changes the request the
     * server receives.
     */
    @POST("/v2/applicationGroup/add")
    @FormUrlEncoded
    String addExistingUserGroup(@Field("alias") String alias,
                                @Field("application.id") Long applicationId,
                                @Field("group.id") String groupId,
                                @Field("type") Integer type);

    /**
     * Takes no application id, so the reply does not depend on any particular application.
     */
    @GET("/v2/applicationGroup/availableCustomIdFields")
    List<LucasCustomIdFieldV2> getAvailableCustomIdFields();

    /**
     * Unlike addExistingUserGroup, no group.id field is sent, so only alias, application and type
     * reach the server.
     */
    @POST("/v2/applicationGroup/create")
    @FormUrlEncoded
    String createNewApplicationGroup(@Field("alias") String alias,
                                     @Field("application.id") Long applicationId,
                                     @Field("type") Integer type);

    /**
     * Retrofit does not allow a form body on DELETE, so the application id rides in the query
     * string and the group id is URL-encoded into the path.
     */
    @DELETE("/v2/applicationGroup/{appGroupId}")
    Response deleteAppGroup(@Query("applicationId") Long applicationId,
                            @Path("appGroupId") String appGroupId);

    @POST("/v2/applicationGroup/deleteGroups")
    @FormUrlEncoded
    Response deleteAppGroups(@Query("applicationId") Long applicationId,
                             @Field("id") Collection<String> groupIds);

    /**
     * Uses the same path as search with only application.id set, which makes it an unfiltered,
     * unpaged search whose paging is left to the server's defaults.
     */
    @GET("/v2/applicationGroup/search")
    LucasSearchResultV2<LucasAppGroupModelV2> getAll(@Query("application.id") Long applicationId);

    /**
     * Same path template as deleteAppGroup; only the HTTP method differs, so the verb decides
     * whether the group is read or removed.
     */
    @GET("/v2/applicationGroup/{appGroupId}")
    LucasAppGroupModelV2 getAppGroupById(@Query("applicationId") Long applicationId,
                                         @Path("appGroupId") String appGroupId);

    @GET("/v2/applicationGroup/schema")
    LucasModelSchemaV2 getSchema();

    /**
     * Each null filter is omitted, so passing only applicationId and limit=10 sends just those two
     * parameters. Offset and limit page the result, and order is passed through as given.
     */
    @GET("/v2/applicationGroup/search")
    LucasSearchResultV2<LucasAppGroupModelV2> search(@Query("application.id") Long applicationId,
                                                     @Query("alias") String alias,
                                                     @Query("group.id") String groupId,
                                                     @Query("type") Integer type,
                                                     @Query("offset") Integer offset,
                                                     @Query("limit") Integer limit,
                                                     @Query("order") String order);

    /**
     * Every field is sent when non-null; a null argument is dropped rather than sent as an empty
     * value.
     */
    @POST("/v2/applicationGroup/update")
    @FormUrlEncoded
    Response update(@Field("id") String id,
                    @Field("application.id") Long applicationId,
                    @Field("alias") String alias,
                    @Field("group.id") String groupId,
                    @Field("type") Integer type);

    /* user-group memberships */

    @POST("/v2/applicationGroup/member/{appGroupId}")
    @FormUrlEncoded
    Response addAppGroupMember(@Field("applicationId") Long applicationId,
                               @Path("appGroupId") String appGroupId,
                               @Field("userId") String userId);

    /**
     * Each element of userIds becomes its own userId pair in the body, and the application id
     * travels as a form field here, not as a query parameter.
     */
    @POST("/v2/applicationGroup/members/add/{appGroupId}")
    @FormUrlEncoded
    Response addAppGroupMembers(@Field("applicationId") Long applicationId,
                                @Path("appGroupId") String appGroupId,
                                @Field("userId") Collection<String> userIds);

    /**
     * DELETE carries no form body, so both the application id and the user id are sent as query
     * parameters.
     */
    @DELETE("/v2/applicationGroup/member/{appGroupId}")
    Response deleteAppGroupMember(@Query("applicationId") Long applicationId,
                                  @Path("appGroupId") String appGroupId,
                                  @Query("userId") String userId);

    /**
     * Uses POST rather than DELETE so that the list of user ids can travel in a form body as
     * repeated userId pairs.
     */
    @POST("/v2/applicationGroup/members/remove/{appGroupId}")
    @FormUrlEncoded
    Response deleteAppGroupMembers(@Field("applicationId") Long applicationId,
                                   @Path("appGroupId") String appGroupId,
                                   @Field("userId") Collection<String> userIds);

    /**
     * Offset and limit are primitive ints, so they are sent on every call, unlike the nullable
     * Integer paging in search.
     */
    @GET("/v2/applicationGroup/members/{appGroupId}")
    LucasSearchResultV2<LucasAppUserModelV2> getMembers(@Query("applicationId") Long applicationId,
                                                        @Path("appGroupId") String appGroupId,
                                                        @Query("offset") int offset,
                                                        @Query("limit") int limit);

    /**
     * Both ids go in the query string, and the reply is a plain list rather than a paged search
     * result.
     */
    @GET("/v2/applicationGroup/member/groups")
    List<LucasAppGroupModelV2> getUserGroups(@Query("applicationId") Long applicationId,
                                             @Query("userId") String userId);

    /**
     * The target application-group id and the source user-group id fill the two path segments, and
     * the application id goes in the form body.
     */
    @POST("/v2/applicationGroup/members/import/{appGroupId}/{userGroupId}")
    @FormUrlEncoded
    Response importUsersFromUserGroup(@Field("applicationId") Long applicationId,
                                      @Path("appGroupId") String appGroupId,
                                      @Path("userGroupId") String userGroupId);

}
