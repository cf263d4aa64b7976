/*
 * Declares the user endpoints of a version 2 REST service as a Retrofit interface, so a
 * RestAdapter turns each method into one HTTP call whose path, query, form fields and multipart
 * parts come from the annotated parameters. Calls run synchronously. They return the body
 * converted to the declared model type, or the raw Response where the caller reads status or bytes
 * itself. The search, pending search, list and count methods share one set of filter parameters,
 * and the two count methods drop offset, limit and order. Null query, field and part values are
 * left out of the request, so any filter can be skipped by passing null.
 */
package cct.lucas.client.v2.api;

import cct.lucas.client.v2.model.LucasAUserInfoV2;
import cct.lucas.client.v2.model.LucasGroupModelV2;
import cct.lucas.client.v2.model.LucasLoginHistoryApplicationModelV2;
import cct.lucas.client.v2.model.LucasLoginHistoryModelV2;
import cct.lucas.client.v2.model.LucasModelSchemaV2;
import cct.lucas.client.v2.model.LucasRegisteredUserModelV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;
import cct.lucas.client.v2.model.LucasUserModelV2;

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

@SuppressWarnings("UnusedDeclaration")
public interface LucasUserRestApiV2 {

    /**
     * Fetches one user by identifier, which is placed in the URL path.
     */
    @GET("/v2/user/{userId}")
    LucasUserModelV2 getById(@Path("userId") String userId);

    /**
     * Returns the raw Response so the caller reads the avatar bytes and content type from its body
     * and headers.
     */
    @GET("/v2/user/avatar/{userId}")
    Response getUserAvatar(@Path("userId") String userId);

    /**
     * Pages through login records, with timeFrom and timeTo passed as Long values as they are and
     * offset and limit choosing the page.
     */
    @GET("/v2/user/loginHistory")
    LucasSearchResultV2<LucasLoginHistoryModelV2> getLoginHistory(
            @Query("userId") String userId, @Query("loginEmail") String loginEmail, @Query("client") String client,
            @Query("ipAddress") String ipAddress, @Query("timeFrom") Long timeFrom, @Query("timeTo") Long timeTo,
            @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("order") String order);

    /**
     * Works like getLoginHistory with an extra application filter, and the rows come wrapped in
     * LucasSearchResultV2.
     */
    @GET("/v2/user/loginHistoryApps")
    LucasSearchResultV2<LucasLoginHistoryApplicationModelV2> getLoginHistoryApps(
            @Query("userId") String userId, @Query("loginEmail") String loginEmail, @Query("application") String application,
            @Query("client") String client, @Query("ipAddress") String ipAddress, @Query("timeFrom") Long timeFrom,
            @Query("timeTo") Long timeTo, @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("order") String order);

    /**
     * Takes no filters or paging; only the user identifier in the path selects the records.
     */
    @GET("/v2/user/loginHistoryApps/{userId}")
    LucasSearchResultV2<LucasLoginHistoryApplicationModelV2> getUserLoginHistoryApps(@Path("userId") String userId);

    /**
     * Returns all avatars in one raw Response whose body is left unparsed for the caller.
     */
    @GET("/v2/user/avatars")
    Response getAllUserAvatars();

    /**
     * Looks a user up by email, with emailType sent as a second query value or left out when null.
     */
    @GET("/v2/user/byEmail")
    LucasUserModelV2 getByEmail(@Query("email") String email, @Query("emailType") String emailType);

    /**
     * Returns the field descriptions of the user model, which LucasModelSchemaV2.toString can
     * print.
     */
    @GET("/v2/user/schema")
    LucasModelSchemaV2 getSchema();

    /**
     * Returns a plain List with no wrapper, unlike search, which sends the same filters and wraps
     * the page in LucasSearchResultV2.
     */
    @GET("/v2/user/list")
    List<LucasUserModelV2> getUsers(
            @Query("userIds") Collection<String> userIds, @Query("partOfNameLike") String partOfNameLike,
            @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("address") String address,
            @Query("city") String city, @Query("country") String country, @Query("telephone") String telephone,
            @Query("mobile") String mobile, @Query("mail") String mail, @Query("mailFacebook") String mailFacebook,
            @Query("mailGoogle") String mailGoogle, @Query("mailLinkedin") String mailLinkedin, @Query("accountStatus") String accountStatus,
            @Query("active") Boolean active, @Query("offset") Integer offset, @Query("limit") Integer limit,
            @Query("order") String order);

    /**
     * Uses the same filters and paging as search but sends them to the pending-user path.
     */
    @GET("/v2/user/pending/search")
    LucasSearchResultV2<LucasUserModelV2> searchPendingUsers(
            @Query("userIds") Collection<String> userIds, @Query("partOfNameLike") String partOfNameLike,
            @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("address") String address,
            @Query("city") String city, @Query("country") String country, @Query("telephone") String telephone,
            @Query("mobile") String mobile, @Query("mail") String mail, @Query("mailFacebook") String mailFacebook,
            @Query("mailGoogle") String mailGoogle, @Query("mailLinkedin")String mailLinkedin, @Query("accountStatus") String accountStatus,
            @Query("active") Boolean active, @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("order") String order);

    /**
     * offset and limit select the page and order the sorting, and the wrapper type carries the
     * page of users.
     */
    @GET("/v2/user/search")
    LucasSearchResultV2<LucasUserModelV2> search(
            @Query("userIds") Collection<String> userIds, @Query("partOfNameLike") String partOfNameLike,
            @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("address") String address,
            @Query("city") String city, @Query("country") String country, @Query("telephone") String telephone,
            @Query("mobile") String mobile, @Query("mail") String mail, @Query("mailFacebook") String mailFacebook,
            @Query("mailGoogle") String mailGoogle, @Query("mailLinkedin")String mailLinkedin, @Query("accountStatus") String accountStatus,
            @Query("active") Boolean active, @Query("offset") Integer offset, @Query("limit") Integer limit, @Query("order") String order);

    /**
     * Takes the search filters without offset, limit and order, and returns a single Long for that
     * filter set.
     */
    @GET("/v2/user/count")
    Long count(@Query("userIds") Collection<String> userIds, @Query("partOfNameLike") String partOfNameLike,
               @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("address") String address,
               @Query("city") String city, @Query("country") String country, @Query("telephone") String telephone,
               @Query("mobile") String mobile, @Query("mail") String mail, @Query("mailFacebook") String mailFacebook,
               @Query("mailGoogle") String mailGoogle, @Query("mailLinkedin")String mailLinkedin, @Query("accountStatus") String accountStatus,
               @Query("active") Boolean active);

    /**
     * Counts pending users with the same filters as searchPendingUsers, again without paging.
     */
    @GET("/v2/user/pending/count")
    Long countPendingUsers(@Query("userIds") Collection<String> userIds, @Query("partOfNameLike") String partOfNameLike,
               @Query("firstName") String firstName, @Query("lastName") String lastName, @Query("address") String address,
               @Query("city") String city, @Query("country") String country, @Query("telephone") String telephone,
               @Query("mobile") String mobile, @Query("mail") String mail, @Query("mailFacebook") String mailFacebook,
               @Query("mailGoogle") String mailGoogle, @Query("mailLinkedin")String mailLinkedin, @Query("accountStatus") String accountStatus,
               @Query("active") Boolean active);

    /**
     * Resolves trustedKey into a LucasAUserInfoV2, with the key sent as a URL query value.
     */
    @GET("/v2/user/aUser")
    LucasAUserInfoV2 getAUser(@Query("trustedKey") String trustedKey);

    /**
     * Each non-null String becomes one part, photo is a file part that is skipped when null, and
     * the raw Response reports the outcome.
     */
    @Multipart
    @POST("/v2/user/update")
    Response update(
            @Part("userId") String userId, @Part("firstName") String firstName, @Part("lastName") String lastName,
            @Part("address") String address, @Part("city") String city, @Part("country") String country,
            @Part("telephone") String telephone, @Part("mobile") String mobile, @Part("mails") Collection<String> mails,
            @Part("mailsFacebook") Collection<String> mailsFacebook, @Part("mailsGoogle") Collection<String> mailsGoogle,
            @Part("mailsLinkedin") Collection<String> mailsLinkedin, @Part("photo") TypedFile photo);

    /**
     * Returns the response body as a String, and mails is a single String part here while the
     * three social mail lists stay collections.
     */
    @Multipart
    @POST("/v2/user/create")
    String create(
            @Part("firstName") String firstName, @Part("lastName") String lastName, @Part("address") String address,
            @Part("city") String city, @Part("country") String country, @Part("telephone") String telephone,
            @Part("mobile") String mobile, @Part("mails") String mails, @Part("mailsFacebook") Collection<String> mailsFacebook,
            @Part("mailsGoogle") Collection<String> mailsGoogle, @Part("mailsLinkedin") Collection<String> mailsLinkedin,
            @Part("password") String password, @Part("photo") TypedFile photo);

    /**
     * Uploads the file as the multipart part named avatar, with the user id in the path.
     */
    @Multipart
    @POST("/v2/user/avatar/{userId}")
    Response setUserAvatar(@Path("userId") String userId, @Part("avatar") TypedFile avatar);

    /**
     * Returns the account status, activation URL and id, and the avatar file part sits between
     * password and address in the argument order.
     */
    @Multipart
    @POST("/v2/user/register")
    LucasRegisteredUserModelV2 register(
            @Part("firstName") String firstName, @Part("lastName") String lastName, @Part("email") String email,
            @Part("password") String password, @Part("avatar") TypedFile avatar, @Part("address") String address,
            @Part("city") String city, @Part("country") String country, @Part("telephone") String telephone,
            @Part("mobile") String mobile);

    /**
     * Deletes one user by path id, and deletePendingUser below uses the same parameter on the
     * pending path.
     */
    @DELETE("/v2/user/{userId}")
    Response deleteUser(@Path("userId") String userId);

    @DELETE("/v2/user/pending/{userId}")
    Response deletePendingUser(@Path("userId") String userId);

    /**
     * The whole collection is form-encoded under the single field name userId.
     */
    @FormUrlEncoded
    @POST("/v2/user/deleteUsers")
    Response deleteUsers(@Field("userId") Collection<String> userId);

    /**
     * Pending counterpart of deleteUsers, using the same form field name.
     */
    @FormUrlEncoded
    @POST("/v2/user/pending/deleteUsers")
    Response deletePendingUsers(@Field("userId") Collection<String> userId);

    /**
     * Overloaded with the method below: a single id goes in the path, while a collection is posted
     * to activate/users as form fields.
     */
    @POST("/v2/user/activate/{userId}")
    Response activateUser(@Path("userId") String userId);

    @FormUrlEncoded
    @POST("/v2/user/activate/users")
    Response activateUser(@Field("userId") Collection<String> userId);

    /**
     * Disables one user by path id, and disableUsers below does the same for a collection.
     */
    @POST("/v2/user/disable/{userId}")
    Response disableUser(@Path("userId") String userId);

    @FormUrlEncoded
    @POST("/v2/user/disable/users")
    Response disableUsers(@Field("userId") Collection<String> userId);

    /**
     * Approves one pending user, and approvePendingUsers below takes a collection.
     */
    @POST("/v2/user/approve/{userId}")
    Response approvePendingUser(@Path("userId") String userId);

    @FormUrlEncoded
    @POST("/v2/user/approve/pendingUsers")
    Response approvePendingUsers(@Field("userId") Collection<String> userId);

    /**
     * Takes an activationId in a form field and, unlike activateUser, no user id.
     */
    @FormUrlEncoded
    @POST("/v2/user/activate")
    Response activatePendingUser(@Field("activationId") String activationId);

    /**
     * Sends no user id, only the old and new passwords as form fields.
     */
    @FormUrlEncoded
    @POST("/v2/user/changeMyPassword")
    Response changeMyPassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword);

    /**
     * Sets the password of the user named in the path without needing the old one.
     */
    @FormUrlEncoded
    @POST("/v2/user/resetPassword/{userId}")
    Response resetPassword(@Path("userId") String userId, @Field("newPassword") String newPassword);

    /**
     * Sends only the email, form-encoded; resetMyPassword below completes the reset with a request
     * code.
     */
    @FormUrlEncoded
    @POST("/v2/user/resetMyPassword")
    Response resetMyPasswordRequest(@Field("email") String email);

    /**
     * The reset request code goes in the path and the new password in a form field.
     */
    @FormUrlEncoded
    @POST("/v2/user/resetMyPassword/{resetRequestCode}")
    Response resetMyPassword(@Path("resetRequestCode") String resetRequestCode, @Field("newPassword") String newPassword);

    /**
     * Lists the groups returned for the user id in the path as plain LucasGroupModelV2 objects.
     */
    @GET("/v2/user/groups/{userId}")
    List<LucasGroupModelV2> getUserGroups(@Path("userId") String userId);
}
