/*
 * Declares a synchronous Retrofit 1 client for the version-1 user endpoints, where each method
 * call becomes one HTTP request built from its annotated parameters. Lookups, counts, lists and
 * searches share one set of user filters, so a caller can pass the same arguments to count and to
 * getUsers or search to get both the total and one page. Pending users have their own count,
 * search and delete endpoints alongside the active ones. Single-user actions put the id in the
 * path, while bulk actions send repeated userId form fields. Methods returning Response give back
 * the raw reply; the others are decoded into the model classes by the adapter's converter.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasAUserInfoV1;
import cct.lucas.client.v1.model.LucasGroupModelV1;
import cct.lucas.client.v1.model.LucasLoginHistoryModelV1;
import cct.lucas.client.v1.model.LucasModelSchemaV1;
import cct.lucas.client.v1.model.LucasRegisteredUserModelV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;
import cct.lucas.client.v1.model.LucasUserModelV1;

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

public interface LucasUserRestApiV1 {

	// Resolves the user behind a trusted key
	@GET("/v1/user/aUser")
	LucasAUserInfoV1 getAUser(
			@Query("trustedKey") String trustedKey);

	/**
	 * The id goes into the URL path, so it must not be null; Retrofit rejects a null path value
	 * before sending anything.
	 */
	@GET("/v1/user/{userId}")
	LucasUserModelV1 getById(@Path("userId") String userId);

	@GET("/v1/user/byEmail")
	LucasUserModelV1 getByEmail(@Query("email") String email,
			@Query("emailType") String emailType);

	/**
	 * Every filter is an optional query parameter: a null argument is left out of the URL. Each
	 * element of userIds becomes its own parameter, so ids a and b give userIds=a&userIds=b.
	 */
	@GET("/v1/user/count")
	Long count(
			@Query("userIds") Collection<String> userIds,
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
			@Query("accountStatus") String accountStatus,
			@Query("active") Boolean active);

	/**
	 * Takes the same filters as count but calls the pending path, so the two totals are requested
	 * separately.
	 */
	@GET("/v1/user/pending/count")
	Long countPendingUsers(
			@Query("userIds") Collection<String> userIds,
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
			@Query("accountStatus") String accountStatus,
			@Query("active") Boolean active);

	/**
	 * Adds paging to the count filters: offset and limit pick the window, and order is passed
	 * through as text. Calling count with the same filters gives the total behind these pages.
	 */
	@GET("/v1/user/list")
	List<LucasUserModelV1> getUsers(
			@Query("userIds") Collection<String> userIds,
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
			@Query("accountStatus") String accountStatus,
			@Query("active") Boolean active,
			@Query("offset") Integer offset,
			@Query("limit") Integer limit,
			@Query("order") String order);

	/**
	 * The body is not decoded into a model, so the caller reads it from the returned Response.
	 */
	@GET("/v1/user/avatars")
	Response getAllUserAvatars();
	
	/**
	 * Same parameters as getUsers, but the reply is read as a LucasSearchResultV1 rather than a
	 * bare list.
	 */
	@GET("/v1/user/search")
	LucasSearchResultV1<LucasUserModelV1> search(
			@Query("userIds") Collection<String> userIds,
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
			@Query("accountStatus") String accountStatus,
			@Query("active") Boolean active,
			@Query("offset") Integer offset,
			@Query("limit") Integer limit,
			@Query("order") String order);

	@GET("/v1/user/pending/search")
	LucasSearchResultV1<LucasUserModelV1> searchPendingUsers(
			@Query("userIds") Collection<String> userIds,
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
			@Query("accountStatus") String accountStatus,
			@Query("active") Boolean active,
			@Query("offset") Integer offset,
			@Query("limit") Integer limit,
			@Query("order") String order);

	@POST("/v1/user/activate/{userId}")
	Response activateUser(@Path("userId") String userId);

	/**
	 * Overloads the single-id activateUser: this variant posts each id as a repeated userId form
	 * field to a separate bulk path.
	 */
	@FormUrlEncoded
	@POST("/v1/user/activate/users")
	Response activateUser(@Field("userId") Collection<String> userIds);

	@POST("/v1/user/disable/{userId}")
	Response disableUser(@Path("userId") String userId);

	@FormUrlEncoded
	@POST("/v1/user/disable/users")
	Response disableUsers(
			@Field("userId") Collection<String> userIds);

	@POST("/v1/user/approve/{userId}")
	Response approvePendingUser(
			@Path("userId") String userId);

	@FormUrlEncoded
	@POST("/v1/user/approve/pendingUsers")
	Response approvePendingUsers(
			@Field("userId") Collection<String> userIds);

	/**
	 * Takes an activationId rather than a user id, unlike the approve and activate calls above.
	 */
	@FormUrlEncoded
	@POST("/v1/user/activate")
	Response activatePendingUser(@Field("activationId") String activationId);
	
	@DELETE("/v1/user/{userId}")
	Response deleteUser(
			@Path("userId") String userId);

	@FormUrlEncoded
	@POST("/v1/user/deleteUsers")
	Response deleteUsers(
			@Field("userId") Collection<String> userIds);

	@DELETE("/v1/user/pending/{userId}")
	Response deletePendingUser(
			@Path("userId") String userId);

	@FormUrlEncoded
	@POST("/v1/user/pending/deleteUsers")
	Response deletePendingUsers(
			@Field("userId") Collection<String> userIds);

	@FormUrlEncoded
	@POST("/v1/user/resetMyPassword")
	Response resetMyPasswordRequest(@Field("email") String email);

	/**
	 * Second step after resetMyPasswordRequest: the code goes in the path and the new password in
	 * the form body.
	 */
	@FormUrlEncoded
	@POST("/v1/user/resetMyPassword/{resetRequestCode}")
	Response resetMyPassword(
			@Path("resetRequestCode") String resetRequestCode,
			@Field("newPassword") String newPassword);

	/**
	 * Sets a given user's password by id without the old one, unlike changeMyPassword, which sends
	 * both.
	 */
	@FormUrlEncoded
	@POST("/v1/user/resetPassword/{userId}")
	Response resetPassword(
			@Path("userId") String userId,
			@Field("newPassword") String newPassword);

	@FormUrlEncoded
	@POST("/v1/user/changeMyPassword")
	Response changeMyPassword(@Field("oldPassword") String oldPassword,
							  @Field("newPassword") String newPassword);

	/**
	 * Multipart so the avatar file can travel with the text fields; null parts are left out of the
	 * body. The reply carries the new user id, an activation URL and the account status.
	 */
	@Multipart
	@POST("/v1/user/register")
	LucasRegisteredUserModelV1 register(
			@Part("firstName") String firstName,
			@Part("lastName") String lastName,
			@Part("email") String email,
			@Part("password") String password,
			@Part("avatar") TypedFile avatar,
			@Part("address") String address,
			@Part("city") String city,
			@Part("country") String country,
			@Part("telephone") String telephone,
			@Part("mobile") String mobile);

	/**
	 * Unlike register, this returns a plain String, sends mails as one String while the social
	 * mail lists are collections, and names the file part photo.
	 */
	@Multipart
	@POST("/v1/user/create")
	String create(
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
			@Part("password") String password,
			@Part("photo") TypedFile photo);

	/**
	 * The user id travels as a part, not in the path. A Collection part is not split into repeated
	 * fields; it is passed to the adapter's converter as one value.
	 */
	@Multipart
	@POST("/v1/user/update")
	Response update(
			@Part("userId") String id,
			@Part("firstName") String firstName,
			@Part("lastName") String lastName,
			@Part("address") String address,
			@Part("city") String city,
			@Part("country") String country,
			@Part("telephone") String telephone,
			@Part("mobile") String mobile,
			@Part("mails") Collection<String> mails,
			@Part("mailsFacebook") Collection<String> mailsFacebook,
			@Part("mailsGoogle") Collection<String> mailsGoogle,
			@Part("mailsLinkedin") Collection<String> mailsLinkedin,
			@Part("photo") TypedFile photo);

	@Multipart
	@POST("/v1/user/avatar/{userId}")
	Response setUserAvatar(
			@Path("userId") String userId,
			@Part("avatar") TypedFile avatar);

	/**
	 * Returns the raw Response, so the caller reads the image bytes from its body.
	 */
	@GET("/v1/user/avatar/{userId}")
	Response getUserAvatar(@Path("userId") String userId);

	/**
	 * Filters login records. timeFrom and timeTo are sent as decimal text, and offset, limit and
	 * order work as in search.
	 */
	@GET("/v1/user/loginHistory")
	LucasSearchResultV1<LucasLoginHistoryModelV1> getLoginHistory(
			@Query("userId") String userId,
			@Query("loginEmail") String loginEmail,
			@Query("application") String application,
			@Query("client") String client,
			@Query("ipAddress") String ipAddress,
			@Query("timeFrom") Long timeFrom,
			@Query("timeTo") Long timeTo,
			@Query("offset") Integer offset,
			@Query("limit") Integer limit,
			@Query("order") String order);

	/**
	 * Takes only the id, so no filter or paging arguments are sent.
	 */
	@GET("/v1/user/loginHistory/{userId}")
	LucasSearchResultV1<LucasLoginHistoryModelV1> getUserLoginHistory(
			@Path("userId") String userId);
	

	@GET("/v1/user/groups/{userId}")
	List<LucasGroupModelV1> getUserGroups(
			@Path("userId") String userId);

	/**
	 * Returns the field list that LucasModelSchemaV1 wraps.
	 */
	@GET("/v1/user/schema")
	LucasModelSchemaV1 getSchema();
}
