/*
 * Stateless static helpers around Retrofit responses. Response bodies are read into strings, and
 * OAuth token replies or implicit-flow redirect fragments are parsed into AccessToken objects
 * through a shared key=value parser. Profile JSON is mapped to LucasAUserInfo, and
 * token-validation JSON is checked for the expected client_id and scopes. The proxy helpers read
 * LucasClientConfiguration from the ComponentsManager to decide whether a host bypasses the
 * configured proxy.
 */
package cct.lucas.client.util;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.error.LucasSystemRestError;
import cct.lucas.client.handlers.LucasClientErrorHandler;
import cct.lucas.client.manager.ComponentsManager;
import cct.lucas.client.manager.LucasRestServiceManager;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.model.ExternalRestServiceModel;
import cct.lucas.client.model.LucasAUserInfo;
import cct.lucas.client.model.LucasUserModel;
import cct.lucas.client.v2.model.LucasUserModelV2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

public class LucasClientUtil {

    /**
     * Concatenates the plain, Facebook, Google and LinkedIn mail lists in that order. Null lists
     * are skipped, duplicates are kept, and the result is an empty list when the user has no
     * mails.
     */
    public static List<String> getUserEmails(LucasUserModelV2 user) {
        List<String> emails = new ArrayList<String>();
        if (user.getMails() != null && !user.getMails().isEmpty()) {
            emails.addAll(user.getMails());
        }
        if (user.getMailsFacebook() != null && !user.getMailsFacebook().isEmpty()) {
            emails.addAll(user.getMailsFacebook());
        }
        if (user.getMailsGoogle() != null && !user.getMailsGoogle().isEmpty()) {
            emails.addAll(user.getMailsGoogle());
        }
        if (user.getMailsLinkedin() != null && !user.getMailsLinkedin().isEmpty()) {
            emails.addAll(user.getMailsLinkedin());
        }
        return emails;
    }

    /**
     * Reads the body line by line. readLine drops line terminators, so a body "a\nb" becomes "ab".
     * An IOException is rethrown as LucasSystemRestError with status 0, and a failure while
     * closing the reader is ignored.
     */
    public static String getStringResponse(Response response) {

        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getBody().in()));
            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            throw new LucasSystemRestError(e.getMessage(), 0, e);
        } finally {
            if(reader != null) {
                try {reader.close();} catch (IOException e) {}
            }
        }

        return builder.toString();
    }

    public static String getAuthoricationHeaderOAuthValue(String accessToken) {
        return LucasClientConstants.OAUTH_BEARER_PREFIX + accessToken;
    }

    public static String getBasicAuthoricationHeader(String user, String password) {
        // Encodes "user:password" using the platform default charset. For example, user "u" and
        // password "p" give "u:p", whose Base64 form is dTpw, so the header value is "Basic dTpw".
        return "Basic " + Base64.encodeBase64String((user + ":" +password).getBytes());
    }

    public static AccessToken getAccessTokenResponse(Response response, String clientId, String clientSecret, String scope) {
        return getAccessToken(getStringResponse(response), clientId, clientSecret, scope);
    }

    /**
     * Only access_token, expires_in and refresh_token are used; other keys are ignored. Any of the
     * three that is absent stays null in the result. An expires_in value that is not numeric, or
     * that has no '=', makes new Integer throw NumberFormatException.
     */
    public static AccessToken getAccessToken(String response, String clientId, String clientSecret, String scope) {
        String accessToken = null;
        String refreshToken = null;
        Integer expiresIn = null;

        for (Map.Entry<String, String> entry: parseParameters(response).entrySet()) {
            if (entry.getKey().equals(LucasClientConstants.OAUTH_ACCESS_TOKEN)) {
                accessToken = entry.getValue();
            } else if (entry.getKey().equals(LucasClientConstants.OAUTH_EXPIRES_IN)) {
                expiresIn = new Integer(entry.getValue());
            } else if (entry.getKey().equals(LucasClientConstants.OAUTH_REFRESH_TOKEN)) {
                refreshToken = entry.getValue();
            }
        }

        Date dateNow = new Date();
        // expires_in is in seconds. For example, 3600 gives now plus 3,600,000 ms. It is optional:
        // without it the expiration time is null.
        Date expirationTime = expiresIn == null ? null : new Date(dateNow.getTime()+expiresIn*1000L);

        return new AccessToken(clientId, clientSecret, accessToken, expirationTime, refreshToken, scope);
    }

    /**
     * Only a 302 redirect counts as success; any other status rethrows the original error. The
     * token is read from the Location header of the wrapped RetrofitError's response.
     */
    public static AccessToken getAccessTokenImplicitFlowResponse(LucasAuthenticationError response, String clientId, String scope) throws Exception {
        if (response.getStatus() != HttpStatus.SC_MOVED_TEMPORARILY) throw response;

        String responseRedirectTo = (response.getCause() instanceof RetrofitError) ?
                extractLocationFromHeader(((RetrofitError)response.getCause()).getResponse().getHeaders()) :
                null;

        if (responseRedirectTo == null || responseRedirectTo.isEmpty()) throw new RuntimeException("Invalid response");

        String accessToken = null;
        Integer expiresIn = null;
        // Takes the text after '#'. For example, "cb#access_token=abc&expires_in=60" becomes
        // "access_token=abc&expires_in=60". Without a '#', indexOf returns -1, so the whole string
        // is parsed.
        String responseParams = responseRedirectTo.substring(responseRedirectTo.indexOf('#') + 1);

        for (Map.Entry<String, String> entry: parseParameters(responseParams).entrySet()) {
            if (entry.getKey().equals(LucasClientConstants.OAUTH_ACCESS_TOKEN)) {
                accessToken = entry.getValue();
            } else if (entry.getKey().equals(LucasClientConstants.OAUTH_EXPIRES_IN)) {
                expiresIn = new Integer(entry.getValue());
            }
        }

        Date dateNow = new Date();
        // expires_in is given in seconds; without it the expiration time is null
        Date expirationTime = expiresIn == null ? null : new Date(dateNow.getTime() + expiresIn * 1000L);

        // Uses the constructor without a client secret. The implicit flow also yields no refresh
        // token, so null is passed.
        return new AccessToken(clientId, accessToken, expirationTime, null, scope);
    }

    /**
     * Drops everything up to the first '?', splits on '&', and splits each item only at its first
     * '='. So "x?a=1&b=c=d&e" gives a=1, b=c=d and e=null. A repeated key keeps its last value,
     * and an empty string yields one entry with key "" and value null.
     */
    private static Map<String, String> parseParameters(String response) {
        Map<String, String> params = new HashMap<>();
        String[] paramsBuffer = (response.contains("?") ?
                response.substring(response.indexOf("?") + 1) :
                new String(response)
        ).split("&");
        for (String item: paramsBuffer) {
            String[] extractedParam = item.split("=", 2);
            String key = extractedParam[0];
            String value = null;

            if (extractedParam.length > 1) {
                value = extractedParam[1];
            }

            params.put(key, value);
        }
        return params;
    }

    /**
     * Returns the value of the first header whose name is exactly "Location"; the match is
     * case-sensitive. Headers with null names are skipped, and null is returned if no header
     * matches.
     */
    private static String extractLocationFromHeader(List<Header> headers) {
        String ret = null;
        for (Header header: headers) {
            if (header.getName() != null) {
                if (header.getName().equals("Location")) {
                    ret = header.getValue();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Expects a top-level "attributes" object. applicationUserId is read on both branches, so a
     * missing key makes get return null and getAsString fails.
     */
    public static LucasAUserInfo convertOAuthProfileResponse(Response response) {
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(getStringResponse(response));
        JsonObject attributesObject = jsonObject.get("attributes").getAsJsonObject();

        Map<String, JsonElement> attributesMap = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> attributes = attributesObject.entrySet();
        for (Map.Entry<String, JsonElement> attribute: attributes) {
            attributesMap.put(attribute.getKey(), attribute.getValue());
        }

        LucasAUserInfo lucasAUserInfo = new LucasAUserInfo();
        LucasUserModel lucasUserModel = new LucasUserModel();

        // For OAuthApp logins, the user id, first name, last name and login email are all taken
        // from applicationUserId. Otherwise, lucasUserId and mailLogin are used.
        if (attributesMap.containsKey(LucasClientConstants.USER_KEY_AUTH_TYPE) && attributesMap.get(LucasClientConstants.USER_KEY_AUTH_TYPE).getAsString().equals(LucasClientConstants.AUTHENTICATION_TYPE_OAUTH_APP)) {
            lucasUserModel.setUserId(attributesMap.get(LucasClientConstants.USER_KEY_APP_USER_ID).getAsString());
            lucasUserModel.setFirstName(lucasUserModel.getUserId());
            lucasUserModel.setLastName(lucasUserModel.getUserId());

            lucasAUserInfo.setAUserLoginEmail(attributesMap.get(LucasClientConstants.USER_KEY_APP_USER_ID).getAsString());
            lucasAUserInfo.setAuthType(LucasClientConstants.AUTHENTICATION_TYPE_OAUTH_APP);
        } else {
            lucasUserModel.setUserId(attributesMap.get(LucasClientConstants.USER_KEY_LUCAS_USER_ID).getAsString());
            lucasAUserInfo.setAUserLoginEmail(attributesMap.get(LucasClientConstants.USER_KEY_MAIL_LOGIN).getAsString());
            lucasAUserInfo.setAuthType(LucasClientConstants.AUTHENTICATION_TYPE_USER);
        }

        lucasAUserInfo.setAUser(lucasUserModel);
        lucasAUserInfo.setAApplicationUserId(attributesMap.get(LucasClientConstants.USER_KEY_APP_USER_ID).getAsString());


        // applicationId, groups and roles are optional. When groups or roles are present, their
        // array elements are appended to the lists returned by getGroups and getRoles.
        if (attributesMap.containsKey(LucasClientConstants.USER_KEY_APP_ID)) {
            lucasAUserInfo.setAApplicationId(attributesMap.get(LucasClientConstants.USER_KEY_APP_ID).getAsLong());
        }
        if (attributesMap.containsKey(LucasClientConstants.USER_KEY_GROUPS)) {
            for (JsonElement jsonElement: attributesMap.get(LucasClientConstants.USER_KEY_GROUPS).getAsJsonArray()) {
                lucasAUserInfo.getGroups().add(jsonElement.getAsString());
            }
        }
        if (attributesMap.containsKey(LucasClientConstants.USER_KEY_ROLES)) {
            for (JsonElement jsonElement: attributesMap.get(LucasClientConstants.USER_KEY_ROLES).getAsJsonArray()) {
                lucasAUserInfo.getRoles().add(jsonElement.getAsString());
            }
        }

        return lucasAUserInfo;
    }

    /**
     * A missing client_id fails with 400. A client_id different from the expected one fails with
     * the handler's invalid-client code. Only after both checks pass are the scopes checked.
     */
    public static void validateClientId(String clientId, String scope, Response response) {
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(getStringResponse(response));

        if(!jsonObject.has("client_id")) throw new LucasAuthenticationError("Access token validation: Mandatory field 'client_id' is missing in response", HttpStatus.SC_BAD_REQUEST, null);

        String cDataResponse = jsonObject.get("client_id").getAsString();
        if (!clientId.equals(cDataResponse)) throw new LucasAuthenticationError("Access token validation: Invalid client_id: " + cDataResponse, LucasClientErrorHandler.HTTP_CODE_C3D_INVALID_APP_CLIENT_ID, null);

        validateScope(scope, response);
    }

    /**
     * A null or empty scope skips the check. Otherwise the scope is split on single spaces, and
     * each requested scope must appear in the "scopes" array. For example, "read write" against
     * ["read"] fails on "write".
     */
    public static void validateScope(String scope, Response response) {
        if (scope == null || scope.isEmpty()) return;

        JsonObject jsonObject = (JsonObject) new JsonParser().parse(getStringResponse(response));

        String[] requestedScopes = scope.split(" ");
        boolean hasRequiredScope = false;
        for (String requestedScope: requestedScopes) {
            for (JsonElement jsonScope: jsonObject.getAsJsonArray("scopes")) {
                if (requestedScope.equals(jsonScope.getAsString())) {
                    hasRequiredScope = true;
                    break;
                }
            }
            if (!hasRequiredScope) throw new LucasAuthenticationError("Access token validation: Invalid scope: " + requestedScope, LucasClientErrorHandler.HTTP_CODE_C3D_USER_NOT_APP_SCOPE_MEMBER, null);
            hasRequiredScope = false;//reset flag for the next iteration
        }
    }

    /**
     * Detects Android by checking whether android.os.Environment can be loaded.
     */
    public static boolean isAndroidOS() {
        boolean isAndroid = false;
        try {
            Class.forName ("android.os.Environment");
            isAndroid = true;
        } catch (ClassNotFoundException e) {}
        return isAndroid;
    }

    /**
     * Returns false when no proxy host is set, and true when the non-proxy list is empty.
     * Otherwise the URL to check is the value returned by getTrustedKey for the registered
     * external service, or the Lucas server URL if the id is not registered; useProxyByUrl then
     * decides.
     */
    public static boolean useProxyById(ComponentsManager componentsManager, String externalRestServiceId) {
        LucasClientConfiguration lucasClientConfiguration = componentsManager.getComponent(LucasClientConfiguration.class);
        boolean useProxy = false;
        if (lucasClientConfiguration.getProxyHost() == null || lucasClientConfiguration.getProxyHost().isEmpty()) {
            return false;
        } else {
            useProxy = true;
        }

        List<String> ignoredHosts = lucasClientConfiguration.getNonProxyHosts();
        if (ignoredHosts != null  && ignoredHosts.size() > 0) {
            ExternalRestServiceModel externalRestServiceModel =
                    componentsManager
                            .getComponent(LucasRestServiceManager.class)
                            .getExternalRestService(externalRestServiceId);
            String restServiceUrl = lucasClientConfiguration.getLucasServerUrl();
            if (externalRestServiceModel != null) restServiceUrl = externalRestServiceModel.getTrustedKey();
            useProxy = useProxyByUrl(componentsManager, restServiceUrl);
        }
        return useProxy;
    }

    /**
     * Returns false when no proxy host is set or when the URL's host matches a non-proxy entry,
     * and true in every other case.
     */
    public static boolean useProxyByUrl(ComponentsManager componentsManager, String stringUrl) {
        LucasClientConfiguration lucasClientConfiguration = componentsManager.getComponent(LucasClientConfiguration.class);
        if (lucasClientConfiguration.getProxyHost() == null || lucasClientConfiguration.getProxyHost().isEmpty()) return false;

        List<String> ignoredHosts = lucasClientConfiguration.getNonProxyHosts();
        if (ignoredHosts != null  && ignoredHosts.size() > 0) {
            String restServiceHost = null;
            try {
                // If the URL cannot be parsed, the error is only printed and restServiceHost stays
                // null. No entry can then match, so the method returns true.
                URI restServiceUrl = new URI(stringUrl);
                restServiceHost = restServiceUrl.getHost().toLowerCase();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            for (String ignoredHost: ignoredHosts) {
                // strip an optional port
                if (ignoredHost.contains(":")) {
                    ignoredHost = ignoredHost.substring(0, ignoredHost.indexOf(":"));
                }
                // The comparison is exact and case-insensitive after the port is removed, with no
                // wildcards. For example, "MyHost:8080" matches a URL host of "myhost".
                if(ignoredHost.toLowerCase().equals(restServiceHost)) return false;
            }
        }

        return true;
    }

}
