/*
 * Declares the Retrofit calls for users within one application. They cover removal, enabling and
 * disabling, lookups, password reset, filtered search and count, avatars and profile update. The
 * application id is a path segment in almost every call, and user ids travel as query parameters
 * on GET and DELETE and as form fields or parts on POST. Null arguments are dropped from the
 * request, and any non-2xx reply makes the call throw a RetrofitError. Search and count take the
 * same filter set, so a count with the same filters describes the result that search pages
 * through.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasAppUserModelV2;
import cct.lucas.client.v2.model.LucasCustomIdFieldV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;
import cct.lucas.client.v2.model.LucasUserAttributeModelV2;

import java.util.Collection;
import java.util.List;
import java.util.Set;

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

public interface LucasApplicationUserRestApiV2 {

    /**
     * The Java parameter is named id but binds to {applicationId}. DELETE carries no body, so the
     * user id goes in the query string.
     */
    @DELETE("/v2/applicationUser/{applicationId}")
    Response deleteAppUser(@Path("applicationId") Long id,
                           @Query("userId") String userId);

    /**
     * The annotation order does not matter. Each element of userIds becomes a separate userId form
     * pair in the POST body.
     */
    @FormUrlEncoded
    @POST("/v2/applicationUser/deleteUsers/{applicationId}")
    Response deleteAppUsers(@Path("applicationId") Long id,
                            @Field("userId") Collection<String> userIds);

    /**
     * Same layout as disableAppMember in the application API, under the applicationUser path.
     */
    @POST("/v2/applicationUser/disable/{appId}")
    @FormUrlEncoded
    Response disableAppMember(@Path("appId") Long appId,
                              @Field("userId") String userId);

    @POST("/v2/applicationUser/enable/{appId}")
    @FormUrlEncoded
    Response enableAppMember(@Path("appId") Long appId,
                             @Field("userId") String userId);

    /**
     * Same URL as search with every filter null, so it returns whatever the server's default page
     * is.
     */
    @GET("/v2/applicationUser/search/{applicationId}")
    LucasSearchResultV2<LucasAppUserModelV2> getAll(@Path("applicationId") Long applicationId);

    /**
     * Sends both values as query parameters and converts the reply body to a String.
     */
    @GET("/v2/applicationUser/getApplicationUserId")
    String getApplicationUserId(@Query("lucasUserId") String lucasUserId,
                                @Query("trustedKey") String trustedKey);

    @GET("/v2/applicationUser/availableCustomIdFields")
    List<LucasCustomIdFieldV2> getAvailableCustomIdFields();

    /**
     * The user is chosen by the userId query parameter, not by a path segment.
     */
    @GET("/v2/applicationUser/{applicationId}")
    LucasAppUserModelV2 getById(@Path("applicationId") Long applicationId,
                                @Query("userId") String userId);

    /**
     * The new password is sent as a form field in the POST body rather than in the URL, so it does
     * not show up in the query string.
     */
    @POST("/v2/applicationUser/resetPassword/{applicationId}")
    @FormUrlEncoded
    Response resetPassword(@Path("applicationId") Long applicationId,
                           @Field("userId") String userId,
                           @Field("newPassword") String newPassword);

    /**
     * Every filter is optional, and a null one is simply not sent. For example, passing only
     * applicationId, firstName="Ann" and limit=20 sends just firstName and limit. Offset, limit
     * and order control paging and sorting.
     */
    @GET("/v2/applicationUser/search/{applicationId}")
    LucasSearchResultV2<LucasAppUserModelV2> search(@Path("applicationId") Long applicationId,
                                                    @Query("applicationGroupType") Integer applicationGroupType,
                                                    @Query("userIds") Set<String> userIds,
                                                    @Query("partOfNameLike") String partOfNameLike,
                                                    @Query("firstName") String firstName,
                                                    @Query("lastName") String lastName,
                                                    @Query("address") String address,
                                                    @Query("city") String city,
                                                    @Query("country") String country,
                                                    @Query("telephone") String telephone,
                                                    @Query("mobile") String mobile,
                                                    @Query("mail") String mail,
                                                    @Query("mailFacebook") String mailFacebook,
                                                    @Query("mailGoogle") String mailGoogle,
                                                    @Query("mailLinkedin") String mailLinkedin,
                                                    @Query("anyMail") String anyMail,
                                                    @Query("accountStatus") String accountStatus,
                                                    @Query("offset") Integer offset,
                                                    @Query("limit") Integer limit,
                                                    @Query("order") String order);

    /**
     * Takes the same filters as search, without paging and order. When a filter is added to search
     * it needs adding here too, or counts and pages will describe different sets.
     */
    @GET("/v2/applicationUser/count/{applicationId}")
    Long count(@Path("applicationId") Long applicationId,
                                                    @Query("applicationGroupType") Integer applicationGroupType,
                                                    @Query("userIds") Set<String> userIds,
                                                    @Query("partOfNameLike") String partOfNameLike,
                                                    @Query("firstName") String firstName,
                                                    @Query("lastName") String lastName,
                                                    @Query("address") String address,
                                                    @Query("city") String city,
                                                    @Query("country") String country,
                                                    @Query("telephone") String telephone,
                                                    @Query("mobile") String mobile,
                                                    @Query("mail") String mail,
                                                    @Query("mailFacebook") String mailFacebook,
                                                    @Query("mailGoogle") String mailGoogle,
                                                    @Query("mailLinkedin") String mailLinkedin,
                                                    @Query("anyMail") String anyMail,
                                                    @Query("accountStatus") String accountStatus);

    /**
     * Returns the raw Response because the avatar is not converted to a model; the caller reads
     * the bytes from its body.
     */
    @GET("/v2/applicationUser/avatar/{applicationId}")
    Response getUserAvatar(@Path("applicationId") Long applicationId,
                           @Query("userId") String userId);

    /**
     * Raw Response for all avatars of the application; the body format is left to the caller to
     * interpret.
     */
    @GET("/v2/applicationUser/avatars/{applicationId}")
    Response getAllUserAvatars(@Path("applicationId") Long applicationId);

    /**
     * The avatar is uploaded as a file part with its own MIME type, next to the user id as a text
     * part.
     */
    @POST("/v2/applicationUser/avatar/{applicationId}")
    @Multipart
    Response setUserAvatar(@Path("applicationId") Long applicationId,
                           @Part("userId") String userId,
                           @Part("avatar") TypedFile avatar);

    /**
     * String arguments go as text parts. mails is a single string, while the provider mail
     * collections and the custom attributes are neither String nor file, so the adapter's
     * converter serializes them into their parts. Null arguments are left out.
     */
    @POST("/v2/applicationUser/update/{applicationId}")
    @Multipart
    Response update(@Path("applicationId") Long applicationId,
                    @Part("userId") String userId,
                    @Part("firstName") String firstName,
                    @Part("lastName") String lastName,
                    @Part("address") String address,
                    @Part("city") String city,
                    @Part("country") String country,
                    @Part("telephone") String telephone,
                    @Part("mobile") String mobile,
                    @Part("mails") String mails,
                    @Part("mailsFacebook") Collection<String> mailsFacebook,
                    @Part("mailsGoogle") Collection<String> mailsGoogle,
                    @Part("mailsLinkedin") Collection<String> mailsLinkedin,
                    @Part("customAttributes") Collection<LucasUserAttributeModelV2> customAttributes,
                    @Part("photo") TypedFile photo);
}
