/*
 * Retrofit interface for project endpoints; every method returns the raw Response, so callers read
 * status and body themselves, for instance with CCloudBaseService.convertResponseToByteArray. Most
 * calls send form-encoded fields, while shareProjectFile sends a multipart body instead.
 */
package selveria.c3d.cloud.common.client.api.project.base;

import selveria.c3d.cloud.common.exception.CCloudException;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

public interface ICloudProjectService {

	public final static String ID = "CLOUD_PROJECT_SERVICE";

	/**
	 * Each element of owners is sent as its own owners field in the form body.
	 */
	@FormUrlEncoded
	@POST("/v1/project/create")
	Response createProject(@Field("rootId") String rootId, @Field("projectName") String projectName,
			@Field("owners") String[] owners, @Field("description") String description) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/project/delete")
	Response deleteProject(@Field("projectId") String projectId) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/project/deleteArchivedFile")
	Response deleteArchivedFile(@Field("fileId") String fileId) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/project/setProjectOwner")
	Response setProjectOwner(@Field("projectId") String projectId, @Field("userId") String userId) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/project/revokeProjectOwner")
	Response revokeProjectOwner(@Field("projectId") String projectId, @Field("userId") String userId) throws CCloudException;

	/**
	 * The archive flag goes out as the text true or false.
	 */
	@FormUrlEncoded
	@POST("/v1/project/unshare")
	Response unshareProjectFile(@Field("fileId") String fileId, @Field("archive") boolean archive) throws CCloudException;

	/**
	 * setAccess and revokeAccess address a principal by the same principalId and principalType
	 * pair; only setAccess carries a role.
	 */
	@FormUrlEncoded
	@POST("/v1/project/setAccess")
	Response setAccess(@Field("fileId") String fileId,
			@Field("principalId") String principalId,
			@Field("principalType") String principalType,
			@Field("role") String role) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/project/revokeAccess")
	Response revokeAccess(@Field("fileId") String fileId,
			               @Field("principalId") String principalId,
			               @Field("principalType") String principalType) throws CCloudException;

	/**
	 * Each entry of metadata becomes a separate part named by its key, alongside the fixed parts;
	 * the file content travels as a String part.
	 */
	@Multipart
	@POST("/v1/project/share")
	Response shareProjectFile(@Part("projectId") String projectId,
			                  @Part("fileName") String fileName,
			                  @Part("content") String content,
			                  @PartMap Map<String, String> metadata,
			                  @Part("description") String description,
			                  @Part("revisionNO") String revisionNO,
			                  @Part("application") String application) throws CCloudException;
}
