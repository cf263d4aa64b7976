/*
 * Declares the Retrofit 1 client for applications under /v1/application. It covers lookup by id or
 * trusted key, paged search with a matching count, create and update, enabling and disabling an
 * application or one of its users, delete, theme removal and a full membership dump. Create and
 * update each come in two forms: a form-encoded one that sends a collection of trusted keys as
 * repeated fields, and a multipart one that sends a single trustedKeys string and uploads the
 * theme file as a part. Null query, field and part values are omitted, while a null path value
 * makes Retrofit reject the call.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasAppGroupMembershipsModelV1;
import cct.lucas.client.v1.model.LucasApplicationModelV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;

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

public interface LucasApplicationRestApiV1
{
	
	@GET( value = "/v1/application/{id}" )
	public abstract LucasApplicationModelV1 getById( @Path( value = "id" ) Long id );
	
	@GET( value = "/v1/application/byTrustedKey" )
	public abstract LucasApplicationModelV1 getByTrustedKey( 
			@Query( value = "trustedKey" ) String trustedKey );
	
	/**
	 * offset and limit page the results; any null filter is left out, so search(null, null, null,
	 * null, 0, 10) asks for the first ten applications unfiltered.
	 */
	@GET( value = "/v1/application/search" )
	public abstract LucasSearchResultV1<LucasApplicationModelV1> search(
			@Query( "site.id" ) Long siteId,
			@Query( "name" ) String name,
			@Query( "description" ) String description,
			@Query( "enabled" ) Boolean enabled,
			@Query( "offset" ) Integer offset,
			@Query( "limit" ) Integer limit );
	
	/**
	 * Takes the same filters as search without paging, giving the total that paged searches with
	 * equal filters walk through.
	 */
	@GET( value = "/v1/application/count" )
	public abstract Long count( @Query( "site.id" ) Long siteId,
			@Query( "name" ) String name,
			@Query( "description" ) String description,
			@Query( "enabled" ) Boolean enabled );
	
	/**
	 * Java chooses between the two create overloads by the static type of the fourth argument,
	 * Collection here and String in the multipart one, so a bare null there does not compile
	 * without a cast.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/application/create" )
	public abstract Long create( @Field( "site.id" ) Long siteId,
			@Field( "name" ) String name,
			@Field( "description" ) String description,
			@Field( "trustedKeys" ) Collection<String> trustedKeys,
			@Field( value = "userIdFieldName" ) String userIdFieldName,
			@Field( "appGroupIdFieldName" ) String appGroupIdFieldName,
			@Field( "enabled" ) Boolean enabled,
			@Field( "theme" ) TypedFile theme );
	
	/**
	 * Multipart form: String parts go as plain text and theme as a file upload, while the Long and
	 * Boolean parts are serialized by the adapter's converter.
	 */
	@Multipart
	@POST( value = "/v1/application/create" )
	public abstract Long create( @Part( "site.id" ) Long siteId,
			@Part( "name" ) String name,
			@Part( "description" ) String description,
			@Part( "trustedKeys" ) String trustedKey,
			@Part( value = "userIdFieldName" ) String userIdFieldName,
			@Part( "appGroupIdFieldName" ) String appGroupIdFieldName,
			@Part( "enabled" ) Boolean enabled,
			@Part( "theme" ) TypedFile theme );
	
	/**
	 * Form-encoded update with a collection of trusted keys; it pairs with the multipart overload
	 * below in the same way as the two create methods.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/application/update" )
	public abstract Response update( @Field( "id" ) Long id,
			@Field( "site.id" ) Long siteId,
			@Field( "name" ) String name,
			@Field( "description" ) String description,
			@Field( "trustedKeys" ) Collection<String> trustedKeys,
			@Field( "userIdFieldName" ) String userIdFieldName,
			@Field( "appGroupIdFieldName" ) String appGroupIdFieldName,
			@Field( "enabled" ) Boolean enabled,
			@Field( "theme" ) TypedFile theme );
	
	/**
	 * Multipart update; as with create, choose this overload by passing a String for trustedKeys,
	 * and the theme travels as a file part.
	 */
	@Multipart
	@POST( value = "/v1/application/update" )
	public abstract Response update( @Part( "id" ) Long id,
			@Part( "site.id" ) Long siteId,
			@Part( "name" ) String name,
			@Part( "description" ) String description,
			@Part( "trustedKeys" ) String trustedKeys,
			@Part( "userIdFieldName" ) String userIdFieldName,
			@Part( "appGroupIdFieldName" ) String appGroupIdFieldName,
			@Part( "enabled" ) Boolean enabled,
			@Part( "theme" ) TypedFile theme );
	
	/**
	 * The POST carries no body, so the application id in the path selects the target; enableApp
	 * mirrors it.
	 */
	@POST( value = "/v1/application/disable/{id}" )
	public abstract Response disableApp( @Path( "id" ) Long applicationId );
	
	@POST( value = "/v1/application/enable/{id}" )
	public abstract Response enableApp( @Path( "id" ) Long applicationId );
	
	@DELETE( value = "/v1/application/{id}" )
	public abstract Response delete( @Path( "id" ) Long id );
	
	/**
	 * Enables one user within the application, with userId sent in the form body.
	 * LucasApplicationUserRestApiV1 declares the same signature at a different path.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/application/enableUser/{appId}" )
	public abstract Response enableAppMember(
			@Path( value = "appId" ) Long applicationId,
			@Field( "userId" ) String userId );
	
	@FormUrlEncoded
	@POST( value = "/v1/application/disableUser/{appId}" )
	public abstract Response disableAppMember(
			@Path( value = "appId" ) Long applicationId,
			@Field( "userId" ) String userId );
	
	@GET( value = "/v1/application/hasAdminRights/{applicationId}" )
	public abstract Boolean hasAdminRights(
			@Path( "applicationId" ) Long applicationId );
	
	/**
	 * Deletes only the theme of the given application, not the application itself.
	 */
	@DELETE( value = "/v1/application/theme/{id}" )
	public abstract Response removeTheme( @Path( "id" ) Long id );
	
	/**
	 * The overloads differ by argument type: a Long id goes in the path, and a String trusted key
	 * is sent to the byTrustedKey path as a query parameter.
	 */
	@GET( value = "/v1/application/getAllData/{applicationId}" )
	public List<LucasAppGroupMembershipsModelV1> getAllData( @Path( "applicationId" ) Long applicationId );
	
	@GET( value = "/v1/application/getAllData/byTrustedKey" )
	public List<LucasAppGroupMembershipsModelV1> getAllData( @Query( "trustedKey" ) String trustedKey );
	
}
