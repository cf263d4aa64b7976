/*
 * Retrofit interface for shared file versions: it fetches one revision's metadata, lists the whole
 * history, downloads a revision's raw body, and uploads a new version as a multipart request.
 */
package selveria.c3d.cloud.common.client.api.projectfileversion.base;

import selveria.c3d.cloud.common.client.model.CCloudSharedFileVersion;
import selveria.c3d.cloud.common.exception.CCloudException;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Query;

public interface ICloudProjectFileVersionService {

    public final static String ID = "CLOUD_PROJECT_FILE_VERSION_SERVICE";

    /**
     * revisionNO is an int here, while the project and content services pass it as a String.
     */
    @GET("/v1/sharedFileVersion/get")
    CCloudSharedFileVersion getSharedFileVersion(@Query("fileId") String fileId, @Query("revisionNO") int revisionNO) throws CCloudException;

    @GET("/v1/sharedFileVersion/history")
    CCloudSharedFileVersion[] getSharedFileVersionHistory(@Query("fileId") String fileId) throws CCloudException;

    @GET("/v1/sharedFileVersion/download")
    Response downloadSharedFileVersion(@Query("fileId") String fileId, @Query("revisionNO") int revisionNO) throws CCloudException;

    /**
     * Posts under the project path rather than sharedFileVersion; each metadata entry becomes its
     * own part named by its key.
     */
    @Multipart
    @POST("/v1/project/shareNewVersion")
    Response shareNewProjectFileVersion(@Part("fileId") String fileId, @Part("content") String content,
                                        @PartMap Map<String, String> metadata,
                                        @Part("description") String description) throws CCloudException;

}
