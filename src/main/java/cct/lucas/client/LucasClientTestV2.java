/*
 * Drives a Lucas client by hand against a server, printing what each step returns. main runs only
 * the OAuth scenario: it builds a client from an OAuth-enabled configuration, imports the server
 * certificate, logs in, lists applications and groups, gets an access token and logs in again with
 * it, then logs out. The other scenarios follow the same steps: log in through the login manager,
 * read the signed-in user from getAUserInfo, print the elapsed time, call the dashboard REST APIs,
 * then log out. Failures are printed rather than rethrown.
 */
package cct.lucas.client;

import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.error.LucasFieldError;
import cct.lucas.client.error.LucasRestError;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.model.LucasUserModel;
import cct.lucas.client.v2.api.LucasApplicationGroupRestApiV2;
import cct.lucas.client.v2.api.LucasApplicationRestApiV2;
import cct.lucas.client.v2.model.LucasAppGroupModelV2;
import cct.lucas.client.v2.model.LucasApplicationModelV2;
import cct.lucas.client.v2.model.LucasSearchResultV2;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucasClientTestV2 {

    /**
     * The logger is named after LucasClient's canonical name, not this class, so its output falls
     * under that logger category.
     */
    protected final static Logger logger = LoggerFactory.getLogger(LucasClient.class.getCanonicalName());

    /**
     * Command-line arguments are ignored; main always runs just the OAuth scenario.
     */
    public static void main(String[] args) {
        oauthProtocolTest();
    }

    /**
     * Uses a configuration with the oauth flag false. The certificate is imported before any
     * login. The three logins then run in order, and each logs out itself, so the next one starts
     * without a session. The first exception stops the rest and its stack trace is printed.
     */
    private static void casProtocolTest() {
        LucasClient client = new LucasClient(getLucasRestConfiguration(false));
        try {
            client.getCertificateManager().downloadAndImportLucasServerCertificate();
            loginToLucas(client);
            loginToDesktopApp(client);
            loginToRestApiApp(client);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as the CAS scenario but with the oauth flag true and a single login scenario.
     */
    private static void oauthProtocolTest() {
        LucasClient client = new LucasClient(getLucasRestConfiguration(true));
        try {
            client.getCertificateManager().downloadAndImportLucasServerCertificate();
            loginToDesktopOAuthApp(client);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in with only a user name and password. The timing is taken after the user-info reads,
     * so the printed milliseconds cover the login plus those lookups.
     */
    private static void loginToLucas(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin to desktop application");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToLucas("test.user@example.com", "<password>");
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        // The app listing runs before logout so the search is made inside the signed-in session.
        listAllApps(client);
        client.getLoginManager().logout();
    }

    /**
     * Signs in to a standalone application named by its key. The group listing reads the
     * application id set by this login, so it has to come before logout.
     */
    private static void loginToDesktopApp(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin to desktop application");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToStandaloneApp("test.user@example.com", "<password>", "ns_c3d_client_tk");
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        listAllApps(client);
        listApplicationGroups(client);
        client.getLoginManager().logout();

    }

    /**
     * Runs two sessions on one client, one after the other. The first is logged out before the
     * second login, so the user info printed the second time comes from the second login.
     */
    private static void loginOAndGetAT(LucasClient client) throws LucasAuthenticationError {

        System.out.println("\nLogin to desktop application - CAS");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToStandaloneAppOAuth("demo.user@example.com", "<password>", "novi_sad_c3d_collaboration_server", null, null);
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        System.out.println("Geting AT for: athens_c3d_client ...");
        // Asks for a token for a different application name, with null as the second argument.
        AccessToken accessToken = client.getAccessToken("athens_c3d_client", null);
        System.out.println("AT: " + accessToken.getToken());
        // The token is requested a second time and the result is discarded.
        client.getAccessToken("athens_c3d_client", null);
        client.getLoginManager().logout();

        // login to OAuth 2.0 app here
        System.out.println("\nLogin to desktop application - OAuth 2.0");
        long startTime1 = System.currentTimeMillis();
        // Second session under a different user and application key. It requests the same target
        // token so the two printed tokens can be compared.
        client.getLoginManager().loginToStandaloneAppOAuth("test.user@example.com", "<password>", "ns_c3d_client", null, null);
        LucasUserModel aUser1 = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser1.getFirstName() + " " + aUser1.getLastName() + " (" + aUser1.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime1));
        System.out.println("Geting AT for: athens_c3d_client ...");
        AccessToken accessToken1 = client.getAccessToken("athens_c3d_client", null);
        System.out.println("AT: " + accessToken1.getToken());
        client.getLoginManager().logout();

    }

    /**
     * After the password login and the listings, it gets a token for the same application it
     * logged into. It then hands that token to the two-argument overload of
     * loginToStandaloneAppOAuth, which logs in again with the token instead of credentials before
     * the single logout.
     */
    private static void loginToDesktopOAuthApp(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin to desktop application OAuth");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToStandaloneAppOAuth("demo.user@example.com", "<password>", "novi_sad_c3d_collaboration_server", null, null);
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        listAllApps(client);
        listApplicationGroups(client);
        AccessToken accesToken = client.getAccessToken("novi_sad_c3d_collaboration_server", null);
        client.getLoginManager().loginToStandaloneAppOAuth(accesToken.getToken(), null);
        client.getLoginManager().logout();
    }

    /**
     * Logs in with a client id and secret instead of a user password. The same user-info reads and
     * listings follow, so the login has to fill in the user info for this path too.
     */
    private static void loginOAuthClientCredentials(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin OAuth Client Credentials");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginOAuthClientCredentials("ns_c3d_client", "<client-secret>");
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        listAllApps(client);
        listApplicationGroups(client);
        client.getLoginManager().logout();
    }

    /**
     * Same as the OAuth login, but passes a client secret as the fourth argument. After login it
     * registers a REST API OAuth app by name, target application and redirect URL.
     */
    private static void loginToDesktopOAuthApp_ImplicitFlowWithError(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin to desktop application OAuth");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToStandaloneAppOAuth("test.user@example.com", "<password>", "ns_c3d_client", "<client-secret>", null);
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        client.getLoginManager().registerRestApiOAuthApp("appp1", "athens_c3d_server", "https://www.google.com", null);
        client.getLoginManager().logout();
    }

    /**
     * Registering the REST API app needs an existing login. It gets a name, a login URL and a REST
     * base URL, and the user info is read only after registration.
     */
    private static void loginToRestApiApp(LucasClient client) throws LucasAuthenticationError {
        System.out.println("\nLogin to Rest API application");
        long startTime = System.currentTimeMillis();
        client.getLoginManager().loginToStandaloneApp("test.user@example.com", "<password>", "ns_c3d_client_tk");
        client.getLoginManager().registerRestApiApp("C3DServer", "https://lucas.example:8445/c3dserver/shiro-cas", "https://lucas.example:8445/c3dserver/rest");
        LucasUserModel aUser = client.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + aUser.getFirstName() + " " + aUser.getLastName() + " (" + aUser.getUserId() + ")");
        System.out.println("AApplication id: " + client.getAUserInfo().getAApplicationId() + " AApplication user id: " + client.getAUserInfo().getAApplicationUserId());
        System.out.println("Duration: " + (System.currentTimeMillis() - startTime));
        listApplicationGroups(client);
        client.getLoginManager().logout();
    }

    /**
     * Returns the id that create gives back for the new application. All arguments are passed as
     * literals, with 4L as the first.
     */
    private static Long createNewApps(LucasClient client) {
        System.out.println("*****************************************");
        System.out.println("Creating new app: Test app 1");
        LucasApplicationRestApiV2 lucasDashboardRestAPI = client.getLucasDashboardRestAPI(LucasApplicationRestApiV2.class);
        Long id;
        try {
            id = lucasDashboardRestAPI.create(
                    4L,
                    "Test app 1",
                    "Test app 1",
                    "test_app_1",
                    "test_app_1",
                    true,
                    "test_app_1",
                    null,
                    "alias",
                    true,
                    null);
        } catch (Error ex) {
            // When an Error is caught the trace is printed and null is returned, so a caller such
            // as updateApp must check the id before using it.
            ex.printStackTrace();
            id = null;
        }
        return id;
    }

    /**
     * Reads the current application first so its own id and its site's id can be reused. The other
     * fields are replaced with new literal values.
     */
    private static void updateApp(LucasClient client, Long appId) {
        System.out.println("*****************************************");
        System.out.println("Update  app: Test app 1");
        LucasApplicationRestApiV2 lucasDashboardRestAPI = client.getLucasDashboardRestAPI(LucasApplicationRestApiV2.class);
        try {
            LucasApplicationModelV2 byId = lucasDashboardRestAPI.getById(appId);
            lucasDashboardRestAPI.update(
                    byId.getId(),
                    byId.getSite().getId(),
                    "Test app 2",
                    "Test app 2",
                    "test_app_1",
                    "test_app_1",
                    true,
                    "test_app_2",
                    null,
                    "alias",
                    true,
                    null);
        } catch (LucasRestError ex) {
            // A LucasRestError holds either per-field errors or a single code and message. When a
            // field list is present, each field message is printed on its own line to standard
            // error.
            if (ex.getErrorInfo().getFieldErrors() != null) {
                for (LucasFieldError fieldError : ex.getErrorInfo().getFieldErrors()) {
                    System.err.println(fieldError.getMessage());
                }
            } else {
                // With no field errors, the code, the raw message and the translated message are
                // printed in that order.
                System.err.println(ex.getErrorInfo().getErrorCode());
                System.err.println(ex.getErrorInfo().getErrorMessage());
                System.err.println(ex.getErrorInfo().getTranslatedMessage());

            }
        }
    }

    /**
     * Lists applications through the search endpoint with every filter null, printing the total
     * count and then each name with its trusted keys.
     */
    private static void listAllApps(LucasClient client) {
        System.out.println("*****************************************");
        LucasApplicationRestApiV2 lucasDashboardRestAPI = client.getLucasDashboardRestAPI(LucasApplicationRestApiV2.class);
        Integer start;
        // Chained assignment: start is set to 0 first, then limit takes start's value, so both are
        // 0.
        Integer limit = start = 0;
        LucasSearchResultV2<LucasApplicationModelV2> result = lucasDashboardRestAPI.search(null, null, null, null, start, limit);
        System.out.println("List of all apps (" + result.getTotalCount() + ") :");
        // The loop covers only the objects the search returns, and their number may differ from
        // the total count printed above.
        for (LucasApplicationModelV2 app : result.getObjects()) {
            System.out.println(app.getName() + " - " + app.getTrustedKeys());
        }
    }

    private static void listApplicationGroups(LucasClient client) {
        System.out.println("\nApplication groups:");
        // Groups are fetched for the application id set by the current login, so this has to run
        // while a session is active.
        for (LucasAppGroupModelV2 group : client.getLucasDashboardRestAPI(LucasApplicationGroupRestApiV2.class).getAll(client.getAUserInfo().getAApplicationId()).getObjects()) {
            String alias = group.getAlias();
            // Falls back to the group's own name when the alias is null or empty. For example, an
            // alias of "" prints the group name, while an alias of "Team A" prints "Team A".
            if (alias == null || alias.isEmpty())
                alias = group.getGroup().getName();
            System.out.println(alias);
        }
    }

    /**
     * Every scenario uses the same host, port 443 and a fixed true flag. Only the oauth flag
     * passed in changes between the CAS and OAuth runs.
     */
    private static LucasClientConfiguration getLucasRestConfiguration(boolean oauth) {
        return new LucasClientConfiguration("cloud.example", 443, true, oauth);

    }
}
