/*
 * Retrofit interface for reading project content: projects, shared files, and transactions on
 * those files. Lookups return model arrays or single objects mapped from the reply. The two
 * download calls and the status and commit calls return the raw Response for the caller to read.
 * All reads use GET with query parameters, and the two writes post form-encoded fields.
 */
package selveria.c3d.cloud.common.client.api.projectcontent.base;

import selveria.c3d.cloud.common.client.model.CCloudSharedFile;
import selveria.c3d.cloud.common.client.model.CCloudSharedProject;
import selveria.c3d.cloud.common.client.model.CCloudTransaction;
import selveria.c3d.cloud.common.exception.CCloudException;

import java.util.Date;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ICloudProjectContentService {

	public final static String ID = "CLOUD_PROJECT_CONTENT_SERVICE";

	@GET("/v1/projectContent/listProjects")
	CCloudSharedProject[] listProjects(@Query("rootId") String rootId) throws CCloudException;
	@GET("/v1/projectContent/getProjectById")
	CCloudSharedProject getProjectById(@Query("projectId") String projectId) throws CCloudException;

	/**
	 * unreadOnly is sent as true or false; filter and state are passed through as plain text for
	 * the server to interpret.
	 */
	@GET("/v1/projectContent/listSharedFilesByProject")
	CCloudSharedFile[] listSharedFilesByProject(@Query("projectId") String projectId,
			@Query("unreadOnly") boolean unreadOnly,
			@Query("filter") String filter,
			@Query("state") String state) throws CCloudException;
	/**
	 * max, filter and state go out as query parameters unchanged; unlike listSharedFilesByProject
	 * there is no project or unread filter.
	 */
	@GET("/v1/projectContent/listAllSharedFiles")
	CCloudSharedFile[] listAllSharedFiles(@Query("max") int max,
			                              @Query("filter") String filter,
			                              @Query("state") String state) throws CCloudException;
	@GET("/v1/projectContent/getSharedFileById")
	CCloudSharedFile getSharedFileById(@Query("fileId") String fileId) throws CCloudException;

	/**
	 * Returns the file body unparsed; CCloudBaseService.convertResponseToByteArray can read it
	 * into bytes.
	 */
	@GET("/v1/projectContent/downloadSharedFile")
	Response downloadSharedFile(@Query("fileId") String fileId) throws CCloudException;

	@GET("/v1/projectContent/getTransactionInfo")
	CCloudTransaction getTransactionInfo(@Query("transactionId") String transactionId) throws CCloudException;

	@GET("/v1/projectContent/downloadTransaction")
	Response downloadTransaction(@Query("transactionId") String transactionId) throws CCloudException;

	@FormUrlEncoded
	@POST("/v1/projectContent/updateTransactionStatus")
	Response updateTransactionStatus(@Field("transactionId") String transactionId,
			@Field("status") String status) throws CCloudException;

	/**
	 * The three project transaction listings differ only in their extra query values: max, min, or
	 * a timestamp plus count, with the timestamp sent as a long number.
	 */
	@GET("/v1/projectContent/listProjectTransactions")
	CCloudTransaction[] listProjectTransactions(@Query("projectId") String projectId, @Query("max") int max) throws CCloudException;
	@GET("/v1/projectContent/listProjectLatestTransactions")
	CCloudTransaction[] listProjectLatestTransactions(@Query("projectId") String projectId, @Query("min") int min) throws CCloudException;
	@GET("/v1/projectContent/listProjectNextTransactions")
	CCloudTransaction[] listProjectNextTransactions(@Query("projectId") String projectId,
			                                        @Query("timestamp") long timestamp,
			                                        @Query("count") int count) throws CCloudException;

	/**
	 * Filters one file's transactions by revision, date range and unread state, all passed as
	 * query parameters.
	 */
	@GET("/v1/projectContent/listTransactions")
	CCloudTransaction[] listTransactions(@Query("fileId") String fileId,
			                             @Query("revisionNO") String revisionNO,
			                             @Query("fromDate") Date fromDate,
			                             @Query("toDate") Date toDate,
			                             @Query("unreadOnly") boolean unreadOnly) throws CCloudException;

	/**
	 * The content argument is posted as the form field content exactly as given; no encoding is
	 * applied to it on the client side here.
	 */
	@FormUrlEncoded
	@POST("/v1/projectContent/commitTransaction")
	Response commitTransaction(@Field("fileId") String fileId,
			                   @Field("content") String base64Content,
			                   @Field("description") String description) throws CCloudException;
}
