/*
 * Stores OAuth access tokens: one main token whose presence marks OAuth as in use, plus every
 * token indexed by client id and by token string.
 */
package cct.lucas.client.manager;

import cct.lucas.client.model.AccessToken;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class OAuthTokenManager {

    private AccessToken accessToken;
    private Map<String, AccessToken> accessTokensByClientId = new HashMap<>();
    private Map<String, AccessToken> accessTokensByAccessToken = new HashMap<>();

    public boolean isOAuthInUse() {
        return accessToken != null;
    }

    public AccessToken getMainToken() {
        return accessToken;
    }

    /**
     * The main token is also indexed like any other token.
     */
    public void setMainToken(AccessToken token) {
        accessToken = token;
        addToken(token);
    }

    public void addToken(AccessToken accessToken) {
        // Any older token for the same client id is removed from both indexes first, so a replaced
        // token string no longer resolves.
        removeTokenByClientId(accessToken.getClientId());
        accessTokensByClientId.put(accessToken.getClientId(), accessToken);
        accessTokensByAccessToken.put(accessToken.getToken(), accessToken);
    }

    public Collection<AccessToken> getAllTokens() {
        // Returns the live values view of the client-id index, so later changes show through it.
        return accessTokensByClientId.values();
    }

    public AccessToken getTokenByClientId(String clientId) {
        return accessTokensByClientId.get(clientId);
    }

    public AccessToken getTokenByAccessToken(String token) {
        return accessTokensByAccessToken.get(token);
    }

    public void removeTokenByClientId(String clientId) {
        AccessToken accessToken = accessTokensByClientId.remove(clientId);
        if (accessToken != null) {
            accessTokensByAccessToken.remove(accessToken.getToken());
        }
    }

    public void clearAll() {
        this.accessToken = null;
        accessTokensByClientId.clear();
        accessTokensByAccessToken.clear();
    }

}
