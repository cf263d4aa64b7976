/*
 * Declares the Retrofit 1 client for groups under /v1/group, which, unlike application groups, are
 * addressed without an application id. search returns a paged result with a companion count
 * endpoint, while getGroups takes the same filters and returns a bare collection. Membership
 * changes either one user at a time, with both ids in the path, or in bulk, with user ids sent as
 * repeated form fields.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasGroupModelV1;
import cct.lucas.client.v1.model.LucasModelSchemaV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;
import cct.lucas.client.v1.model.LucasUserModelV1;

import java.util.Collection;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface LucasGroupRestApiV1
{
	
	@GET( value = "/v1/group/schema" )
	public abstract LucasModelSchemaV1 getSchema( );
	
	/**
	 * A null name, offset, limit or order is omitted from the query, leaving those choices to the
	 * server.
	 */
	@GET( value = "/v1/group/search" )
	public abstract LucasSearchResultV1<LucasGroupModelV1> search( 
			@Query( "name" ) String name,
					@Query( "offset" ) Integer offset,
					@Query( "limit" ) Integer limit, 
					@Query( "order" ) String order );
	
	@GET( value = "/v1/group/count" )
	public abstract Long count( @Query( "name" ) String name );
	
	/**
	 * Same parameters as search, but the groups come back as a plain collection without the
	 * search-result wrapper.
	 */
	@GET( value = "/v1/group/list" )
	public abstract Collection<LucasGroupModelV1> getGroups(
			@Query( "name" ) String name, 
			@Query( "offset" ) Integer offset,
			@Query( "limit" ) Integer limit, 
			@Query( "order" ) String order );
	
	/**
	 * offset and limit are primitive ints, so both are always sent.
	 */
	@GET( value = "/v1/group/members/{id}" )
	public abstract LucasSearchResultV1<LucasUserModelV1> getMembers( 
			@Path( value = "id" ) String groupId,
			@Query( "offset" ) int offset, 
			@Query( "limit" ) int limit );
	
	@FormUrlEncoded
	@POST( value = "/v1/group/create" )
	public abstract String create( @Field( "name" ) String name );
	
	@FormUrlEncoded
	@POST( value = "/v1/group/update" )
	public abstract Response update( @Field( "id" ) String id,
			@Field( "name" ) String name );
	
	/**
	 * Each id becomes its own id form field, so one POST deletes every listed group.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/group/deleteGroups" )
	public abstract Response deleteGroups( @Field( "id" ) Collection<String> groupIds );
	
	@DELETE( value = "/v1/group/{id}" )
	public abstract Response deleteGroup( @Path( "id" ) String id );
	
	/**
	 * Both ids are in the path and the POST has no body.
	 */
	@POST( value = "/v1/group/member/{groupId}/{userId}" )
	public abstract Response addAppGroupMember( 
			@Path( "groupId" ) String groupId, 
			@Path( "userId" ) String userId );
	
	/**
	 * Each user id in the collection becomes a repeated userId form field.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/group/members/add/{groupId}" )
	public abstract Response addAppGroupMembers( 
			@Path( "groupId" ) String groupId, 
			@Field( "userId" ) Collection<String> userId );
	
	@DELETE( value = "/v1/group/member/{groupId}/{userId}" )
	public abstract Response deleteAppGroupMember( 
			@Path( "groupId" ) String groupId, 
			@Path( "userId" ) String userId );
	
	/**
	 * Bulk removal mirroring addAppGroupMembers, with the same repeated userId fields.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/group/members/remove/{groupId}" )
	public abstract Response deleteAppGroupMembers( 
			@Path( "groupId" ) String groupId, 
			@Field( "userId" ) Collection<String> userId );
	
}
