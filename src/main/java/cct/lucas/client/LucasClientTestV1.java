/*
 * Runs a manual end-to-end demo against a Lucas server using REST API version 1. main builds a
 * host-based configuration, constructs the client and downloads and imports the server
 * certificate. It then runs three login scenarios in a fixed order. Each scenario logs in, prints
 * the authenticated user and the elapsed milliseconds, queries dashboard resources and logs out
 * before the next one starts. One try block covers all the steps, so the first exception is
 * printed and every later step is skipped.
 */
package cct.lucas.client;

import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.error.LucasFieldError;
import cct.lucas.client.error.LucasRestError;
import cct.lucas.client.model.LucasUserModel;
import cct.lucas.client.v1.api.LucasApplicationGroupRestApiV1;
import cct.lucas.client.v1.api.LucasApplicationRestApiV1;
import cct.lucas.client.v1.model.LucasAppGroupModelV1;
import cct.lucas.client.v1.model.LucasApplicationModelV1;
import cct.lucas.client.v1.model.LucasSearchResultV1;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucasClientTestV1 {

    protected static final Logger logger = LoggerFactory.getLogger(LucasClient.class.getCanonicalName());

    public static void main(String[] args) {

        // init client
        LucasClient lucasClient = new LucasClient(getLucasRestConfiguration());

        try {

            // Runs before the logins; if it throws, the shared catch skips all three scenarios.
            lucasClient.getCertificateManager().downloadAndImportLucasServerCertificate();

            loginToLucas(lucasClient);

            loginToDesktopApp(lucasClient);
            loginToRestApiApp(lucasClient);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loginToLucas(LucasClient lucasClient) throws LucasAuthenticationError {
        System.out.println("\nLogin to desktop application");
        long start = System.currentTimeMillis();
        lucasClient.getLoginManager().loginToLucas("test.user@mail.example", "<password>");

        LucasUserModel lucasUserModel = lucasClient.getAUserInfo().getAUser();
        System.out.println("Authenticated user: "
                + lucasUserModel.getFirstName() + " " + lucasUserModel.getLastName() + " (" + lucasUserModel.getUserId() + ")");
        System.out.println("AApplication id: " + lucasClient.getAUserInfo().getAApplicationId() + " AApplication user id: " + lucasClient.getAUserInfo().getAApplicationUserId());

        // Elapsed wall-clock time in milliseconds, measured from before the login through the
        // user-info reads.
        System.out.println("Duration: " + (System.currentTimeMillis() - start));

        listAllApps(lucasClient);

        // Logout closes each scenario, so the next one begins with its own login on the same
        // client instance.
        lucasClient.getLoginManager().logout();
    }

    private static void loginToDesktopApp(LucasClient lucasClient) throws LucasAuthenticationError {

        System.out.println("\nLogin to desktop application");
        long start = System.currentTimeMillis();

        // Logs in with an extra trusted-key argument. The rest of this scenario mirrors
        // loginToLucas but also lists application groups.
        lucasClient.getLoginManager().loginToStandaloneApp("test.user@mail.example", "<password>", "<client-trusted-key>");

        LucasUserModel lucasUserModel = lucasClient.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + lucasUserModel.getFirstName() + " " + lucasUserModel.getLastName() + " (" + lucasUserModel.getUserId() + ")");
        System.out.println("AApplication id: " + lucasClient.getAUserInfo().getAApplicationId() + " AApplication user id: " + lucasClient.getAUserInfo().getAApplicationUserId());

        System.out.println("Duration: " + (System.currentTimeMillis() - start));

        listAllApps(lucasClient);

        listApplicationGroups(lucasClient);

        lucasClient.getLoginManager().logout();
    }

    private static void loginToRestApiApp(LucasClient lucasClient) throws LucasAuthenticationError {

        System.out.println("\nLogin to Rest API application");
        long start = System.currentTimeMillis();

        lucasClient.getLoginManager().loginToStandaloneApp("test.user@mail.example", "<password>", "<client-trusted-key>");
        // Registers a further application, given by a name and two URLs, after the standalone
        // login and before the user info is read.
        lucasClient.getLoginManager().registerRestApiApp("C3DServer", "https://lucas.server.example:8445/appserver/shiro-cas", "https://lucas.server.example:8445/appserver/rest");

        LucasUserModel lucasUserModel = lucasClient.getAUserInfo().getAUser();
        System.out.println("Authenticated user: " + lucasUserModel.getFirstName() + " " + lucasUserModel.getLastName() + " (" + lucasUserModel.getUserId() + ")");
        System.out.println("AApplication id: " + lucasClient.getAUserInfo().getAApplicationId() + " AApplication user id: " + lucasClient.getAUserInfo().getAApplicationUserId());

        System.out.println("Duration: " + (System.currentTimeMillis() - start));

        listApplicationGroups(lucasClient);

        lucasClient.getLoginManager().logout();
    }

    private static Long createNewApps(LucasClient lucasClient) {

        System.out.println("*****************************************");
        System.out.println("Creating new app: Test app 1");

        LucasApplicationRestApiV1 restAPI = lucasClient.getLucasDashboardRestAPI(LucasApplicationRestApiV1.class);
        Long id = null;

        try {
            id = restAPI.create(4L, "Test app 1", "Test app 1", "test_app_1", null, "alias", true, null);
        } catch (Error error) {
            error.printStackTrace();
        }

        return id;
    }

    private static void updateApp(LucasClient lucasClient, Long id) {

        System.out.println("*****************************************");
        System.out.println("Update  app: Test app 1");

        LucasApplicationRestApiV1 restAPI = lucasClient.getLucasDashboardRestAPI(LucasApplicationRestApiV1.class);

        try {
            // Reads the current app first so that its id and site id can be passed back into
            // update unchanged.
            LucasApplicationModelV1 app = restAPI.getById(id);

            restAPI.update(app.getId(), app.getSite().getId(), "Test app 2", "Test app 2", "test_app_2", null, "alias", true, null);


        } catch (LucasRestError e) {
            // Field-level errors are printed when the error info carries any; otherwise its code,
            // message and translated message are printed. Only LucasRestError is caught, so any
            // other failure propagates.
            if (e.getErrorInfo().getFieldErrors() != null) {
                for (LucasFieldError fieldError : e.getErrorInfo().getFieldErrors()) {
                    System.err.println(fieldError.getMessage());
                }
            } else {
                System.err.println(e.getErrorInfo().getErrorCode());
                System.err.println(e.getErrorInfo().getErrorMessage());
                System.err.println(e.getErrorInfo().getTranslatedMessage());
            }
        }
    }

    private static void listAllApps(LucasClient lucasClient) {
        System.out.println("*****************************************");

        LucasApplicationRestApiV1 restAPI = lucasClient.getLucasDashboardRestAPI(LucasApplicationRestApiV1.class);

        LucasSearchResultV1 searchApps = restAPI.search(null, null, null, null, 0, 0);
        System.out.println("List of all apps (" + searchApps.getTotalCount() + ") :");
        // The cast is needed because LucasSearchResultV1 is used as a raw type here; the group
        // listing below uses the typed form instead.
        for (LucasApplicationModelV1 app : (List<LucasApplicationModelV1>) searchApps.getObjects()) {
            System.out.println(app.getName() + " - " + app.getTrustedKeys());
        }
    }

    private static void listApplicationGroups(LucasClient lucasClient) {
        System.out.println("\nApplication groups:");
        LucasApplicationGroupRestApiV1 restAPI = lucasClient.getLucasDashboardRestAPI(LucasApplicationGroupRestApiV1.class);
        // Groups are requested for the application id taken from the current user info, so the
        // result depends on the state left by the preceding login.
        LucasSearchResultV1<LucasAppGroupModelV1> groups = restAPI.getAll(lucasClient.getAUserInfo().getAApplicationId());
        for (LucasAppGroupModelV1 group : groups.getObjects()) {
            String groupLabel = group.getAlias();

            // Falls back to the underlying group's name when the alias is null or empty. For
            // example, alias "" prints the group name instead of a blank line.
            if (groupLabel == null || groupLabel.isEmpty()) {
                groupLabel = group.getGroup().getName();
            }

            System.out.println(groupLabel);
        }
    }

    private static LucasClientConfiguration getLucasRestConfiguration(){
        // Uses SSL with port 8443; the constructor derives every URL from these values.
        LucasClientConfiguration lucasClientConfiguration = new LucasClientConfiguration("lucas.server.example", 8443, true);
        // Overrides the constructor's default of 2 to match the V1 interfaces this demo uses.
        lucasClientConfiguration.setLucasRestApiVersion(1);

        return lucasClientConfiguration;
    }
}
