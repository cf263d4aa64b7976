/*
 * Declares the Retrofit 1 client for the users of one application, with the application id in the
 * path of most calls. search and count share one filter list, so a count for a given filter set
 * tells how many rows paging through search will yield; null filters are omitted from the query.
 * Profile update and avatar upload are multipart so files can travel with the text fields, while
 * enable, disable, bulk delete and password reset are form posts keyed by userId. Avatar reads
 * return the raw Response, leaving the body to the caller.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasAppUserModelV1;
import cct.lucas.client.v1.model.LucasCustomIdFieldV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;
import cct.lucas.client.v1.model.LucasUserAttributeModelV1;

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

public interface LucasApplicationUserRestApiV1
{
	/**
	 * Every filter is nullable and omitted when null, and partOfNameLike and anyMail sit alongside
	 * the exact-field filters. userIds narrows the results to the given user ids, offset and limit
	 * page the rows, and order sorts them.
	 */
	@GET( value = "/v1/applicationUser/search/{applicationId}" )
	public abstract LucasSearchResultV1<LucasAppUserModelV1> search(
			@Path( value = "applicationId" ) Long applicationId,
			@Query( value = "applicationGroupType" ) Integer applicationGroupType,
			@Query( value = "userIds" ) Set<String> userIds,
			@Query( value = "partOfNameLike" ) String partOfNameLike,
			@Query( value = "firstName" ) String firstName,
			@Query( value = "lastName" ) String lastName,
			@Query( value = "address" ) String address,
			@Query( value = "city" ) String city,
			@Query( value = "country" ) String country,
			@Query( value = "telephone" ) String telephone,
			@Query( value = "mobile" ) String mobile,
			@Query( value = "mail" ) String mail,
			@Query( value = "mailFacebook" ) String mailFacebook,
			@Query( value = "mailGoogle" ) String mailGoogle,
			@Query( value = "mailLinkedin" ) String mailLinkedin,
			@Query( value = "anyMail" ) String anyMail,
			@Query( value = "accountStatus" ) String accountStatus,
			@Query( value = "offset" ) Integer offset,
			@Query( value = "limit" ) Integer limit,
			@Query( value = "order" ) String order );
	
	/**
	 * Same filters as search in the same order, but without offset, limit or order, so the result
	 * counts all matches rather than one page.
	 */
	@GET( value = "/v1/applicationUser/count/{applicationId}" )
	public abstract Long count( 
			@Path( value = "applicationId" ) Long applicationId,
			@Query( value = "applicationGroupType" ) Integer applicationGroupType,
			@Query( value = "userIds" ) Set<String> userIds,
			@Query( value = "partOfNameLike" ) String partOfNameLike,
			@Query( value = "firstName" ) String firstName,
			@Query( value = "lastName" ) String lastName,
			@Query( value = "address" ) String address,
			@Query( value = "city" ) String city,
			@Query( value = "country" ) String country,
			@Query( value = "telephone" ) String telephone,
			@Query( value = "mobile" ) String mobile, 
			@Query( value = "mail" ) String mail,
			@Query( value = "mailFacebook" ) String mailFacebook,
			@Query( value = "mailGoogle" ) String mailGoogle,
			@Query( value = "mailLinkedin" ) String mailLinkedin,
			@Query( value = "anyMail" ) String anyMail,
			@Query( value = "accountStatus" ) String accountStatus );
	
	/**
	 * The application id is in the path and the user id in the query string, so a null userId is
	 * dropped rather than rejected.
	 */
	@GET( value = "/v1/applicationUser/{applicationId}" )
    public abstract LucasAppUserModelV1 getById( 
    		@Path( value = "applicationId" )
    		Long applicationId,
    		@Query( value = "userId" )
    		String userId );
    
	/**
	 * Has no application id: trustedKey selects the application, and the call returns that
	 * application's user id for the given lucasUserId.
	 */
	@GET( value = "/v1/applicationUser/getApplicationUserId" )
    public abstract String getApplicationUserId( 
			@Query( value = "lucasUserId" )
			String lucasUserId,
			@Query( value = "trustedKey" )
			String trustedKey );
	
	/**
	 * Multipart. String arguments become text parts and photo a file part. The mailsFacebook,
	 * mailsGoogle and mailsLinkedin collections and customAttributes are not strings, so the
	 * adapter's converter serializes each one into a single part. Arguments left null are not sent
	 * at all.
	 */
	@Multipart
	@POST( value = "/v1/applicationUser/update/{applicationId}" )
    public abstract Response update( 
    		@Path( value = "applicationId" ) Long applicationId, 
    		@Part( value = "userId" ) String userId, 
    		@Part( value = "firstName" ) String firstName, 
    		@Part( value = "lastName" ) String lastName, 
    		@Part( value = "address" ) String address, 
    		@Part( value = "city" ) String city, 
    		@Part( value = "country" ) String country, 
    		@Part( value = "telephone" ) String telephone, 
    		@Part( value = "mobile" ) String mobile, 
    		@Part( value = "mails" ) String mails, 
    		@Part( value = "mailsFacebook" ) Collection<String> mailsFacebook, 
    		@Part( value = "mailsGoogle" ) Collection<String> mailsGoogle, 
    		@Part( value = "mailsLinkedin" ) Collection<String> mailsLinkedin, 
    		@Part( value = "customAttributes" ) Collection<LucasUserAttributeModelV1> customAttributes, 
    		@Part( value = "photo" ) TypedFile photo  );
    
	/**
	 * Same arguments as LucasApplicationRestApiV1.enableAppMember, but posted to the
	 * applicationUser path.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationUser/enable/{appId}" )
    public abstract Response enableAppMember( 
    		@Path( value = "appId" ) Long applicationId, 
    		@Field( value = "userId" ) String userId );
    
	@FormUrlEncoded
	@POST( value = "/v1/applicationUser/disable/{appId}" )
    public abstract Response disableAppMember( 
    		@Path( value = "appId" ) Long applicationId, 
    		@Field( value = "userId" ) String userId );
    
	/**
	 * A DELETE with no body, so userId goes in the query string; deleteAppUsers is the bulk form.
	 */
	@DELETE( value = "/v1/applicationUser/{applicationId}" )
	public abstract Response deleteAppUser( 
			@Path( value = "applicationId" ) Long applicationId,
    		@Query( value = "userId" ) String userId );
    
	/**
	 * Each id in the collection becomes a repeated userId form field of one POST.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationUser/deleteUsers/{applicationId}" )
	public abstract Response deleteAppUsers( 
			@Path( value = "applicationId" ) Long applicationId,
    		@Field( value = "userId" ) Collection<String> userId );
    
	/**
	 * The new password travels in the form-encoded body, not in the URL.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationUser/resetPassword/{applicationId}" )
    public abstract Response resetPassword( 
    		@Path( value = "applicationId" ) Long applicationId, 
    		@Field( value = "userId" ) String userId, 
    		@Field( value = "newPassword" ) String newPassword );
	
	/**
	 * Returns the raw Response, so the caller reads the avatar from its body and checks the status
	 * itself.
	 */
	@GET( value = "/v1/applicationUser/avatar/{applicationId}" )
	public abstract Response getUserAvatar( 
			@Path( "applicationId" ) Long applicationId, 
			@Query( "userId" ) String userId );
	
	/**
	 * avatar is sent as a file part, like photo in update.
	 */
	@Multipart
	@POST( value = "/v1/applicationUser/avatar/{applicationId}" )
	public abstract Response setUserAvatar( 
			@Path( value = "applicationId" ) Long applicationId,
			@Part( "userId" ) String userId,
			@Part( "avatar" ) TypedFile avatar );
	
	/**
	 * Fetches the avatars of every user in the application in one raw response.
	 */
	@GET( value = "/v1/applicationUser/avatars/{applicationId}" )
	public abstract Response getAllUserAvatars( @Path( "applicationId" ) Long applicationId );
	
	/**
	 * Takes no application id and returns the list decoded by the converter.
	 */
	@GET( value = "/v1/applicationUser/availableCustomIdFields" )
	public abstract List<LucasCustomIdFieldV1> getAvailableCustomIdFields();
	
}
