/*
 * Immutable holder for an OAuth access token, together with the client it was issued to, its
 * optional client secret, refresh token, scope and absolute expiry time.
 */
package cct.lucas.client.model;

import java.util.Date;

public class AccessToken {
    private final String clientId;
    private final String clientSecret;
    private final String token;
    /**
     * Absolute expiry time. LucasClientUtil sets it to null when the server sent no expires_in, so
     * callers must handle a missing expiry.
     */
    private final Date expirationTime;
    private final String refreshToken;
    private final String scope;

    /**
     * Leaves clientSecret null. LucasClientUtil's implicit-flow parsing uses this constructor, and
     * it also passes a null refresh token.
     */
    public AccessToken(String clientId, String token, Date expirationTime, String refreshToken, String scope) {
        this.clientId = clientId;
        this.clientSecret = null;
        this.token = token;
        this.expirationTime = expirationTime;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    public AccessToken(String clientId, String clientSecret, String token, Date expirationTime, String refreshToken, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.token = token;
        this.expirationTime = expirationTime;
        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
    public String getToken() {
        return token;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }
}
