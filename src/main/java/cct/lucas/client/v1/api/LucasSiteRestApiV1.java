/*
 * Declares the Retrofit 1 client for sites under /v1/site: lookup, paged search with a matching
 * count, create, update, delete and an admin-rights check. The admin user and admin group are
 * passed as adminUser.userId and adminGroup.id, and null filters or fields are left out of the
 * request.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasSearchResultV1;
import cct.lucas.client.v1.model.LucasSiteModelV1;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LucasSiteRestApiV1
{
	
	@GET( value = "/v1/site/{id}" )
	public abstract LucasSiteModelV1 getById( @Path( value = "id" ) Long id );
	
	/**
	 * Filters are optional and omitted when null, and offset and limit page the results.
	 */
	@GET( value = "/v1/site/search" )
	public abstract LucasSearchResultV1<LucasSiteModelV1> search( 
			@Query( "name" ) String name, 
			@Query( "description" ) String description,
			@Query( "adminUser.userId" ) String adminUserId,
			@Query( "adminGroup.id" ) String adminGroupId,
			@Query( "offset" ) Integer offset,
			@Query( "limit" ) Integer limit );
	
	/**
	 * Same four filters as search without paging, giving the total that search pages walk through.
	 */
	@GET( value = "/v1/site/count" )
	public abstract Long count( 
			@Query( "name" ) String name, 
			@Query( "description" ) String description,
			@Query( "adminUser.userId" ) String adminUserId,
			@Query( "adminGroup.id" ) String adminGroupId );
	
	/**
	 * Returns the Long that the converter decodes from the server's reply.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/site/create" )
	public abstract Long create( 
			@Field( "name" ) String name, 
			@Field( "description" ) String description,
			@Field( "adminUser.userId" ) String adminUserId,
			@Field( "adminGroup.id" ) String adminGroupId );
	
	/**
	 * Takes the site id plus the same four fields as create.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/site/update" )
	public abstract Response update( @Field( "id" ) Long id, 
			@Field( "name" ) String name, 
			@Field( "description" ) String description,
			@Field( "adminUser.userId" ) String adminUserId,
			@Field( "adminGroup.id" ) String adminGroupId );
	
	@DELETE( value = "/v1/site/{id}" )
	public abstract Response delete( @Path( "id" ) Long id );
	
	/**
	 * Asks whether the calling user has admin rights on the given site.
	 */
	@GET( value = "/v1/site/hasAdminRights/{siteId}" )
	public abstract Boolean hasAdminRights( @Path( "siteId" ) Long siteId );
	
}
