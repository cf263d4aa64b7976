/*
 * Declares the Retrofit calls for ticket sessions and OAuth 2 tokens. login posts credentials to
 * /v2/tickets, and the ticket value it yields is then placed in the {tgt} path of getServiceTicket
 * and logout. The OAuth methods each post to the token endpoint with a grant_type fixed in the
 * URL, so choosing a method chooses the grant. Every call returns the raw Response, leaving status
 * and body parsing to the caller.
 */
package cct.lucas.client.v2.api;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface LucasAuthenticationRestApiV2 {

    /**
     * rememberMe is a primitive, so it is sent on every login, while a null trustedKey is omitted.
     */
    @FormUrlEncoded
    @POST("/v2/tickets")
    Response login(@Field("username") String userId,
                   @Field("password") String password,
                   @Field("trustedKey") String trustedKey,
                   @Field("rememberMe") boolean rememberMe);

    @DELETE("/v2/tickets/{tgt}")
    Response logout(@Path("tgt") String tgt);

    /**
     * The service is sent in the form body, and the ticket identifies the session through the
     * path.
     */
    @FormUrlEncoded
    @POST("/v2/tickets/{tgt}")
    Response getServiceTicket(@Path("tgt") String tgt,
                              @Field("service") String service);

    /**
     * The caller passes the complete Authorization header value, and a null value omits the
     * header.
     */
    @GET("/oauth2.0/profile")
    Response getOAuthProfile(@Header("Authorization") String authorization);

    @GET("/v2/oAuthClientURL/{client}")
    Response getOAuthClientURL(@Path("client") String client);

    /**
     * The password grant: user credentials plus client id and scope go in the form body.
     */
    @FormUrlEncoded
    @POST("/oauth2.0/accessToken?grant_type=password")
    Response getAccessTokenForUserCredentials(@Field("client_id") String clientId,
                                              @Field("username") String userName,
                                              @Field("password") String password,
                                              @Field("scope") String scope);

    @FormUrlEncoded
    @POST("/oauth2.0/accessToken?grant_type=client_credentials")
    Response getAccessTokenForClientCredentials(@Field("client_id") String clientId,
                                                @Field("client_secret") String clientSecret);

    /**
     * The client credentials travel in the Authorization header, while client_id and scope are
     * also sent as form fields.
     */
    @FormUrlEncoded
    @POST("/oauth2.0/accessToken?grant_type=access_token")
    Response getAccessTokenForOAuthApp(@Header("Authorization") String clientIdClientSecret,
                                       @Field("client_id") String clientId,
                                       @Field("scope") String scope);

    @FormUrlEncoded
    @POST("/oauth2.0/accessToken?grant_type=refresh_token")
    Response getAccessTokenForRefreshToken(@Field("client_id") String clientId,
                                           @Field("client_secret") String clientSecret,
                                           @Field("refresh_token") String refreshToken,
                                           @Field("scope") String scope);

    /**
     * The Authorization header carries the client credentials, and the token to revoke goes in the
     * form body.
     */
    @FormUrlEncoded
    @POST("/oauth2.0/revoke")
    Response revokeOAuthToken(@Header("Authorization") String clientIdClientSecret,
							  @Field("token") String accessToken);

}
