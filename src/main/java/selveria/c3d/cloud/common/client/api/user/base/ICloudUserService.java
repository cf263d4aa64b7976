/*
 * Retrofit interface for user lookups: it searches users within a root and group, and lists a
 * user's companies and groups, all as GET requests whose replies are mapped to model arrays.
 */
package selveria.c3d.cloud.common.client.api.user.base;

import selveria.c3d.cloud.common.client.model.CCloudCompany;
import selveria.c3d.cloud.common.client.model.CCloudOrgUnit;
import selveria.c3d.cloud.common.client.model.CCloudUserInfo;
import selveria.c3d.cloud.common.exception.CCloudException;

import retrofit.http.GET;
import retrofit.http.Query;

public interface ICloudUserService {

	public final static String ID = "CLOUD_USER_SERVICE";

	/**
	 * max goes out as a query number alongside the search string.
	 */
	@GET("/v1/user/findUsers")
	CCloudUserInfo[] findUsers(@Query("rootId") String rootId, @Query("groupId") String groupId, @Query("searchString") String searchString, @Query("max") int max) throws CCloudException;

	@GET("/v1/user/getUserCompanies")
	CCloudCompany[] getUserCompanies(@Query("userId") String userId) throws CCloudException;

	@GET("/v1/user/getUserGroups")
	CCloudOrgUnit[] getUserGroups(@Query("userId") String userId) throws CCloudException;
}
