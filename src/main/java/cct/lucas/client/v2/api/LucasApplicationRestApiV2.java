/*
 * Declares the Retrofit calls for applications. They cover counting, searching, creating, updating
 * and deleting applications, switching applications and their users on and off, and fetching
 * group-membership data by application id, client id or trusted key. Create and update each have
 * two overloads posting to the same URL. The multipart form can upload a theme file and sends
 * trustedKeys as a single string. The form-encoded one repeats the trustedKeys field once per
 * element. Nested model properties are flattened into dotted keys such as
 * applicationOAuthModel.clientId, and null arguments are left out of the request.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasAppGroupMembershipsModelV2;
import cct.lucas.client.v2.model.LucasApplicationModelV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;

import java.util.Collection;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface LucasApplicationRestApiV2 {

    /**
     * Null filters are omitted, so count(null, null, null, true) sends only enabled=true.
     */
    @GET("/v2/application/count")
    Long count(@Query("site.id") Long siteId,
               @Query("name") String name,
               @Query("description") String description,
               @Query("enabled") Boolean enabled);

    /**
     * Form-encoded overload: each trusted key becomes its own trustedKeys pair, and the reply body
     * is converted to a Long.
     */
    @POST("/v2/application/create")
    @FormUrlEncoded
    Long create(@Field("site.id") Long siteId,
                @Field("name") String name,
                @Field("description") String description,
                @Field("applicationOAuthModel.clientId") String clientId,
                @Field("applicationOAuthModel.clientSecret") String clientSecret,
                @Field("applicationOAuthModel.bypassApprovalPrompt") Boolean bypassApprovalPrompt,
                @Field("trustedKeys") Collection<String> trustedKeys,
                @Field("userIdFieldName") String userIdFieldName,
                @Field("appGroupIdFieldName") String appGroupIdFieldName,
                @Field("enabled") Boolean enabled,
                @Field("theme")  TypedFile theme);

    /**
     * Multipart overload: String arguments go as text parts and the TypedFile is uploaded with its
     * own MIME type and file name. trustedKeys is one string part, so how several keys are
     * combined in it is up to the caller.
     */
    @POST("/v2/application/create")
    @Multipart
    Long create(@Part("site.id") Long siteId,
                @Part("name") String name,
                @Part("description") String description,
                @Part("applicationOAuthModel.clientId") String clientId,
                @Part("applicationOAuthModel.clientSecret") String clientSecret,
                @Part("applicationOAuthModel.bypassApprovalPrompt") Boolean bypassApprovalPrompt,
                @Part("trustedKeys") String trustedKeys,
                @Part("userIdFieldName") String userIdFieldName,
                @Part("appGroupIdFieldName") String appGroupIdFieldName,
                @Part("enabled") Boolean enabled,
                @Part("theme") TypedFile theme);

    /**
     * Only the id in the path distinguishes this from getById; the DELETE verb selects removal.
     */
    @DELETE("/v2/application/{id}")
    Response delete(@Path("id") Long id);

    /**
     * POST with no fields, so the id in the path is the only data sent.
     */
    @POST("/v2/application/disable/{id}")
    Response disableApp(@Path("id") Long id);

    /**
     * The application id is in the path and the user id in the form body, matching the layout of
     * the disable call in the application-user API.
     */
    @POST("/v2/application/disableUser/{appId}")
    @FormUrlEncoded
    Response disableAppMember(@Path("appId") Long appId,
                              @Field("userId") String userId);

    /**
     * Mirrors disableApp: an empty POST with the id in the path.
     */
    @POST("/v2/application/enable/{id}")
    Response enableApp(@Path("id") Long id);

    /**
     * Same layout as disableAppMember, with the enable path.
     */
    @POST("/v2/application/enableUser/{appId}")
    @FormUrlEncoded
    Response enableAppMember(@Path("appId") Long appId,
                             @Field("userId") String userId);

    /**
     * The three getAllData calls return the same list type; this one takes the numeric id in the
     * path.
     */
    @GET("/v2/application/getAllData/{applicationId}")
    List<LucasAppGroupMembershipsModelV2> getAllData(@Path("applicationId") Long applicationId);

    /**
     * The client id is a free-form string, so it is sent as a URL-encoded query parameter rather
     * than a path segment.
     */
    @GET("/v2/application/getAllData/byClientId")
    List<LucasAppGroupMembershipsModelV2> getAllDataByClientId(@Query("clientId") String clientId);

    /**
     * Same as getAllDataByClientId but keyed by trusted key.
     */
    @GET("/v2/application/getAllData/byTrustedKey")
    List<LucasAppGroupMembershipsModelV2> getAllDataByTrustedKey(@Query("trustedKey") String trustedKey);

    /**
     * Single-application counterpart of getAllDataByClientId.
     */
    @GET("/v2/application/byClientId")
    LucasApplicationModelV2 getByClientId(@Query("clientId") String clientId);

    /**
     * Numeric id in the path; the reply is converted to the application model.
     */
    @GET("/v2/application/{id}")
    LucasApplicationModelV2 getById(@Path("id") Long id);

    /**
     * Single-application counterpart of getAllDataByTrustedKey.
     */
    @GET("/v2/application/byTrustedKey")
    LucasApplicationModelV2 getByTrustedKey(@Query("trustedKey") String trustedKey);

    /**
     * The reply body is converted to a Boolean, so a non-2xx status throws instead of yielding
     * false.
     */
    @GET("/v2/application/hasAdminRights/{applicationId}")
    Boolean hasAdminRights(@Path("applicationId") Long applicationId);

    /**
     * The Java parameter is named applicationId but binds to {id}; the annotation, not the
     * parameter name, decides the path value.
     */
    @DELETE("/v2/application/theme/{id}")
    Response removeTheme(@Path("id") Long applicationId);

    /**
     * Unlike the group and application-group searches, no order parameter is sent, so sorting
     * stays with the server.
     */
    @GET("/v2/application/search")
    LucasSearchResultV2<LucasApplicationModelV2> search(@Query("site.id") Long siteId,
                                                        @Query("name") String name,
                                                        @Query("description") String description,
                                                        @Query("enabled") Boolean enabled,
                                                        @Query("offset") Integer offset,
                                                        @Query("limit") Integer limit);

    /**
     * Multipart update: the id is sent as a part, and a theme file can be uploaded alongside the
     * fields.
     */
    @POST("/v2/application/update")
    @Multipart
    Response update(@Part("id") Long id,
                    @Part("site.id") Long siteId,
                    @Part("name") String name,
                    @Part("description") String description,
                    @Part("applicationOAuthModel.clientId") String clientId,
                    @Part("applicationOAuthModel.clientSecret") String clientSecret,
                    @Part("applicationOAuthModel.bypassApprovalPrompt") Boolean bypassApprovalPrompt,
                    @Part("trustedKeys") String trustedKeys,
                    @Part("userIdFieldName") String userIdFieldName,
                    @Part("appGroupIdFieldName") String appGroupIdFieldName,
                    @Part("enabled") Boolean enabled,
                    @Part("theme") TypedFile theme);

    /**
     * Form-encoded update, posting to the same URL as the multipart overload; trustedKeys is
     * repeated once per element here instead of being sent as one string.
     */
    @POST("/v2/application/update")
    @FormUrlEncoded
    Response update(@Field("id") Long id,
                    @Field("site.id") Long siteId,
                    @Field("name") String name,
                    @Field("description") String description,
                    @Field("applicationOAuthModel.clientId") String clientId,
                    @Field("applicationOAuthModel.clientSecret") String clientSecret,
                    @Field("applicationOAuthModel.bypassApprovalPrompt") Boolean bypassApprovalPrompt,
                    @Field("trustedKeys") Collection<String> trustedKeys,
                    @Field("userIdFieldName") String userIdFieldName,
                    @Field("appGroupIdFieldName") String appGroupIdFieldName,
                    @Field("enabled") Boolean enabled,
                    @Field("theme")  TypedFile theme);

}
