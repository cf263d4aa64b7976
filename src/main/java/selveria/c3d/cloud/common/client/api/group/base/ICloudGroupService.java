/*
 * Retrofit interface for group endpoints: a client built from it turns each call into an HTTP
 * request to the path in its annotation. Query arguments go in the URL, Field arguments go in a
 * form-encoded body, and the reply is mapped to the declared return type.
 */
package selveria.c3d.cloud.common.client.api.group.base;

import selveria.c3d.cloud.common.client.model.CCloudOrgUnit;
import selveria.c3d.cloud.common.client.model.CCloudOwnedOrgUnit;
import selveria.c3d.cloud.common.client.model.CCloudUser;
import selveria.c3d.cloud.common.exception.CCloudException;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ICloudGroupService {

	public final static String ID = "CLOUD_GROUP_SERVICE";

	/**
	 * The argument is sent as the groupId query parameter; with no FormUrlEncoded, this POST
	 * carries it in the URL rather than in a body.
	 */
	@POST("/v1/group/delete")
	Response deleteGroup(@Query("groupId") String projectId) throws CCloudException;

	/**
	 * companyID goes out under the query name rootId, the same name createGroup uses for its form
	 * field.
	 */
	@GET("/v1/group/findGroups")
	CCloudOwnedOrgUnit[] findGroups(@Query("rootId") String companyID, @Query("searchString") String searchString) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/group/")
	CCloudOrgUnit createGroup(@Field("rootId") String rootId, @Field("name") String name) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/group/addMember")
	CCloudUser addMemberToGroup(@Field("groupId") String groupId, @Field("userId") String userId) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/group/removeMember")
	CCloudUser removeMemberFromGroup(@Field("groupId") String groupId, @Field("userId") String userId) throws CCloudException;

	@GET("/v1/group/getOwnerGroups")
	CCloudOwnedOrgUnit[] getOwnerGroups(@Query("userId") String userId) throws CCloudException;
}
