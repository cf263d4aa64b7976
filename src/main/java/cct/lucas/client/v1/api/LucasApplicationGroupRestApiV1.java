/*
 * Declares the Retrofit 1 client for application groups, with each method mapped to one HTTP call
 * under /v1/applicationGroup and implemented by a RestAdapter. Most calls are scoped by an
 * application id, sent as a query parameter or a form field. Nullable filters such as alias, group
 * id and type are left out of the request when null, so the server filters only on what is given.
 * Methods returning Response hand back the raw HTTP reply, while typed returns are decoded by the
 * adapter's converter. None takes a Callback, so each call blocks and throws RetrofitError on
 * failure.
 */
package cct.lucas.client.v1.api;

import cct.lucas.client.v1.model.LucasAppGroupModelV1;
import cct.lucas.client.v1.model.LucasAppUserModelV1;
import cct.lucas.client.v1.model.LucasCustomIdFieldV1;
import cct.lucas.client.v1.model.LucasModelSchemaV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;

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

/**
 * Application group REST API.
 */
public interface LucasApplicationGroupRestApiV1
{
	
	@GET( value = "/v1/applicationGroup/schema" )
	public abstract LucasModelSchemaV1 getSchema();
	
	/**
	 * Reuses the search endpoint with only the application filter, so paging and order are
	 * whatever the server applies when offset, limit and order are absent.
	 */
	@GET( value = "/v1/applicationGroup/search" )
	public LucasSearchResultV1<LucasAppGroupModelV1> getAll(
			@Query( "application.id" ) Long applicationId );
	
	/**
	 * Takes the same four filters as search but no paging, so it can size the pages later
	 * requested through search with equal filters.
	 */
	@GET( value = "/v1/applicationGroup/count" )
	public abstract Long count( @Query( "application.id" ) Long applicationId,
			@Query( "alias" ) String alias,
			@Query( "group.id" ) String groupId,
			@Query( "type" ) Integer type );
	
	/**
	 * offset and limit page the results and order sorts them; a null offset, limit or order is
	 * omitted from the query string rather than sent empty.
	 */
	@GET( value = "/v1/applicationGroup/search" )
	public abstract LucasSearchResultV1<LucasAppGroupModelV1> search(
			@Query( "application.id" ) Long applicationId,
			@Query( "alias" ) String alias,
			@Query( "group.id" ) String groupId,
			@Query( "type" ) Integer type,
			@Query( "offset" ) Integer offset,
			@Query( "limit" ) Integer limit,
			@Query( "order" ) String order );
	
	/**
	 * Returns the application groups the given user belongs to as a plain list, not a paged
	 * result.
	 */
	@GET( value = "/v1/applicationGroup/member/groups" )
	public abstract List<LucasAppGroupModelV1> getUserGroups(
			@Query( "applicationId" ) Long applicationId,
			@Query( "userId" ) String userId );
	
	@GET( value = "/v1/applicationGroup/availableCustomIdFields" )
	public abstract List<LucasCustomIdFieldV1> getAvailableCustomIdFields();
	
	/**
	 * Form-encoded, and a null field is dropped from the body; unlike addExistingUserGroup, no
	 * group.id is sent.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/create" )
	public abstract String createNewApplicationGroup(
			@Field( "alias" ) String alias,
			@Field( "application.id" ) Long applicationId,
			@Field( "type" ) Integer type );
	
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/update" )
	public abstract Response update( @Field( "id" ) String id,
			@Field( "application.id" ) Long applicationId,
			@Field( "alias" ) String alias,
			@Field( "group.id" ) String groupId,
			@Field( "type" ) Integer type );
	
	/**
	 * The application id goes in the query string and the group id in the path; a null path value
	 * makes Retrofit reject the call.
	 */
	@GET( value = "/v1/applicationGroup/{appGroupId}" )
	public LucasAppGroupModelV1 getAppGroupById(
			@Query( "applicationId" ) Long applicationId,
			@Path( value = "appGroupId" ) String appGroupId );
	
	/**
	 * Sends the same fields as createNewApplicationGroup plus group.id, which names the existing
	 * group to attach.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/add" )
	public abstract String addExistingUserGroup(
			@Field( "alias" ) String alias,
			@Field( "application.id" ) Long applicationId,
			@Field( "group.id" ) String groupId,
			@Field( "type" ) Integer type );
	
	/**
	 * The application id travels in the URL query while each id in the collection becomes a
	 * repeated id form field; ids a and b give the body id=a&id=b.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/deleteGroups" )
	public abstract Response deleteAppGroups(
			@Query( "applicationId" ) Long applicationId, @Field( "id" )
			Collection<String> appGroupsIds );
	
	@DELETE( value = "/v1/applicationGroup/{appGroupId}" )
	public abstract Response deleteAppGroup(
			@Query( "applicationId" ) Long applicationId,
			@Path( value = "appGroupId" ) String appGroupId );
	
	/**
	 * offset and limit are primitive ints, so they are always sent, unlike the nullable Integer
	 * paging of search.
	 */
	@GET( value = "/v1/applicationGroup/members/{appGroupId}" )
	public abstract LucasSearchResultV1<LucasAppUserModelV1> getMembers(
			@Query( "applicationId" ) Long applicationId,
			@Path( value = "appGroupId" ) String appGroupId,
			@Query( "offset" ) int offset,
			@Query( "limit" ) int limit );
	
	/**
	 * Both group ids ride in the path and only the application id is sent in the form body.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/members/import/{appGroupId}/{userGroupId}" )
	public abstract Response importUsersFromUserGroup(
			@Field( "applicationId" ) Long applicationId,
			@Path( "appGroupId" ) String appGroupId,
			@Path( "userGroupId" ) String userGroupId );
	
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/member/{appGroupId}" )
	public abstract Response addAppGroupMember(
			@Field( "applicationId" ) Long applicationId,
			@Path( "appGroupId" ) String appGroupId,
			@Field( "userId" ) String userId );
	
	/**
	 * Each user id in the collection becomes its own userId form field, so one call adds them all.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/members/add/{appGroupId}" )
	public abstract Response addAppGroupMembers(
			@Field( "applicationId" ) Long applicationId,
			@Path( "appGroupId" ) String appGroupId,
			@Field( "userId" ) Collection<String> userIds );
	
	/**
	 * A DELETE here carries no body, so the application id and user id both go in the query
	 * string.
	 */
	@DELETE( value = "/v1/applicationGroup/member/{appGroupId}" )
	public abstract Response deleteAppGroupMember(
			@Query( "applicationId" ) Long applicationId,
			@Path( value = "appGroupId" ) String appGroupId,
			@Query( "userId" ) String userId );
	
	/**
	 * Bulk counterpart of deleteAppGroupMember, with user ids sent as repeated userId form fields
	 * in a POST.
	 */
	@FormUrlEncoded
	@POST( value = "/v1/applicationGroup/members/remove/{appGroupId}" )
	public abstract Response deleteAppGroupMembers(
			@Field( "applicationId" ) Long applicationId,
			@Path( value = "appGroupId" ) String appGroupId,
			@Field( "userId" ) Collection<String> userIds );
	
}
