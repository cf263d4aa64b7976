/*
 * Shared constants for the Lucas client: REST API versions and default ports, the REST API names
 * used to build package names, service ids, and keys for user attributes, OAuth response
 * parameters and HTTP parameters. It also holds authentication types, key store types, OAuth
 * client names and application group types.
 */
package cct.lucas.client.util;

public interface LucasClientConstants {

    int REST_API_VERSION_1 = 1;
    int REST_API_VERSION_2 = 2;

    int DEFAULT_HTTP_PORT = 80;
    int DEFAULT_HTTPs_PORT = 443;

    enum LucasRestApiEnum {
        LucasAdminRestApi,
        LucasApplicationGroupRestApi,
        LucasApplicationRestApi,
        LucasApplicationUserRestApi,
        LucasAuthenticationRestApi,
        LucasGroupRestApi,
        LucasServerRestApi,
        LucasSiteRestApi,
        LucasUserRestApi
    }

    /**
     * The %d takes an API version and the %s a LucasRestApiEnum name. For example, 2 and
     * LucasUserRestApi give cct.lucas.client.rest.v2.api.LucasUserRestApi.
     */
    String REST_API_PACKAGE_TEMPLATE = "cct.lucas.client.rest.v%d.api.%s";

    final static String LUCAS_SERVER_AUTH_REST_SERVICE_ID = "LucasServerAuthRestAPI";
    final static String LUCAS_SERVER_REST_SERVICE_ID = "LucasServerRestAPI";
    final static String LUCAS_DASHBOARD_REST_SERVICE_ID = "LucasDashboardRestAPI";

    /**
     * Keys read from the "attributes" object of a profile response by
     * LucasClientUtil.convertOAuthProfileResponse.
     */
    final static String USER_KEY_APP_ID = "applicationId";
    final static String USER_KEY_APP_USER_ID = "applicationUserId";
    final static String USER_KEY_LUCAS_USER_ID = "lucasUserId";
    final static String USER_KEY_AUTH_TYPE = "authenticationType";
    final static String USER_KEY_MAIL_LOGIN = "mailLogin";
    final static String USER_KEY_GROUPS = "groups";
    final static String USER_KEY_ROLES = "roles";

    /**
     * Compared with the authenticationType attribute. Only OAuthApp selects the application-user
     * branch; any other value is handled as a normal user.
     */
    final static String AUTHENTICATION_TYPE_OAUTH_APP = "OAuthApp";
    final static String AUTHENTICATION_TYPE_USER = "user";

    final static String KEY_STORE_TYPE_DESKTOP = "JKS";
    final static String KEY_STORE_TYPE_ANDROID = "BKS";

    final static String OAUTH_CLIENT_FACEBOOK = "FacebookClient";
    final static String OAUTH_CLIENT_GOOGLE = "Google2Client";
    final static String OAUTH_CLIENT_LINKEDIN = "LinkedIn2Client";

    /**
     * LucasClientUtil matches these names exactly against the keys parsed from token responses and
     * redirect fragments.
     */
    final static String OAUTH_ACCESS_TOKEN ="access_token";
    final static String OAUTH_NEW_ACCESS_TOKEN ="new_access_token";
    final static String OAUTH_REFRESH_TOKEN ="refresh_token";
    final static String OAUTH_EXPIRES_IN ="expires_in";

    final static String HEADER_AUTHORIZATION = "Authorization";
    /**
     * The trailing space separates the prefix from the token in the Authorization header value.
     */
    final static String OAUTH_BEARER_PREFIX = "Bearer ";

    final static String HTTP_PARAM_NAME_SERVICE_TICKET = "ticket";
    /**
     * Has the same value as OAUTH_ACCESS_TOKEN, but is kept as a separate name for HTTP
     * parameters.
     */
    final static String HTTP_PARAM_NAME_ACCESS_TOKEN = "access_token";
    final static String HTTP_PARAM_NAME_REFRESH_TOKEN = "refresh_token";
    final static String HTTP_PARAM_NAME_EXPIRES_IN = "expires_in";

    /**
     * Declared as boxed Integer values, so comparisons with other Integer objects should use
     * equals rather than ==.
     */
    final static Integer APPLICATION_GROUP_TYPE_STD = 0;
    final static Integer APPLICATION_GROUP_TYPE_ADMIN = 1;
}
