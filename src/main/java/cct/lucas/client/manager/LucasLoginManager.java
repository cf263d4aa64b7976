/*
 * Drives the client's login flows: TGT logins with a username and password or an existing TGT,
 * standalone-app logins keyed by a trusted key, OAuth logins, and registration of external REST
 * APIs. Each public login entry point first runs beforeLogin, which resets the internal client and
 * re-registers the dashboard service in LucasRestServiceManager. Most flows then clear previous
 * login data, set new credentials and finish with afterLogin or afterLoginOauth. Collaborators are
 * fetched lazily from the ComponentsManager and cached in fields, so they must be registered there
 * before the first call.
 */
package cct.lucas.client.manager;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.LucasClientInternal;
import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.model.AccessToken;

import org.apache.http.HttpStatus;

public class LucasLoginManager {

    /**
     * Null until getLucasClientInternal first fetches it, after which the cached instance is
     * reused.
     */
    private LucasClientInternal lucasClientInternal = null;
    private LucasRestServiceManager extRestServiceManager = null;
    private final ComponentsManager componentsManager;


    public LucasLoginManager(ComponentsManager componentsManager) {
        this.componentsManager = componentsManager;
        this.componentsManager.addComponent(LucasLoginManager.class, this);
    }

    /**
     * Reads the dashboard username and password from the configuration and delegates to the
     * two-argument overload.
     */
    public void loginToLucas() throws LucasAuthenticationError {
        LucasClientConfiguration configuration =
            componentsManager.getComponent(LucasClientConfiguration.class);
        String username = configuration.getLucasDashboardUsername();
        String password = configuration.getLucasDashboardPassword();
        loginToLucas(username, password);
    }

    /**
     * Init only with TGT token
     *
     * @param tgt
     * @throws LucasAuthenticationError
     */
    public void loginToLucas(String tgt) throws LucasAuthenticationError {
        // Login data is cleared before the TGT is set. An expired TGT is cleared again and
        // rejected with status 400, so no stale TGT stays behind.
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.setTgt(tgt);

        if (lucasClientInternal.isTGTExpired()) {
            lucasClientInternal.cleanLoginData();
            throw new LucasAuthenticationError("Invalid TGT token", HttpStatus.SC_BAD_REQUEST, null);
        }

        afterLogin(null);
    }


    public void loginToLucas(String username, String password)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        // A null trusted key requests a plain Lucas TGT, which is stored before afterLogin(null)
        // runs the post-login steps.
        String tgt = lucasClientInternal.loginToLucas(username, password, null);
        lucasClientInternal.setTgt(tgt);

        afterLogin(null);
    }

    /**
     * Same as the username login, but trustedKey is passed both to the TGT request and to
     * afterLogin.
     */
    public void loginToStandaloneApp(String username, String password, String trustedKey)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        String tgt = lucasClientInternal.loginToLucas(username, password, trustedKey);
        lucasClientInternal.setTgt(tgt);

        afterLogin(trustedKey);
    }

    public void loginToStandaloneApp(String tgt, String trustedKey)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.setTgt(tgt);

        if (lucasClientInternal.isTGTExpired()) {
            lucasClientInternal.cleanLoginData();
            throw new LucasAuthenticationError("Invalid TGT token", HttpStatus.SC_BAD_REQUEST, null);
        }

        // A service ticket is requested for trustedKey before afterLogin; its return value is not
        // used here.
        lucasClientInternal.getServiceTicket(trustedKey);
        afterLogin(trustedKey);
    }

    public void loginToStandaloneApp(String trustedKey) throws LucasAuthenticationError {
        beforeLogin();
        // The current TGT is read before cleanLoginData and restored afterwards, so this reuses an
        // existing login to get a ticket for another trusted key.
        String tgt = lucasClientInternal.getTgt();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.setTgt(tgt);

        lucasClientInternal.getServiceTicket(trustedKey);
        afterLogin(trustedKey);
    }

    /**
     * OAuth flows finish with afterLoginOauth instead of afterLogin.
     */
    public void loginOAuthClientCredentials(String clientId, String secret)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.loginOAuthClientCredentials(clientId, secret);

        lucasClientInternal.afterLoginOauth();
    }

    public void loginToStandaloneAppOAuth(String jwtToken, String scope)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.loginToOAuthApp(jwtToken, scope);

        lucasClientInternal.afterLoginOauth();
    }

    public void loginToStandaloneAppOAuth(String username, String password, String clientId,
        String clientSecret, String scope)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.loginToOAuthApp(username, password, clientId, clientSecret,
            scope);

        lucasClientInternal.afterLoginOauth();
    }

    /**
     * Chains through the TGT overload and then the service-id overload, so beforeLogin runs three
     * times in one call.
     */
    public void loginToRestApiApp(String username, String password, String serviceId,
        String trustedKey, String url)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        //get TGT
        String tgt = lucasClientInternal.loginToLucas(username, password, null);

        loginToRestApiApp(tgt, serviceId, trustedKey, url);
    }

    public void loginToRestApiApp(String tgt, String serviceId, String trustedKey,
        String url)
        throws LucasAuthenticationError {
        // Unlike the other TGT overloads, this one does not clear login data before setting the
        // TGT.
        beforeLogin();

        lucasClientInternal.setTgt(tgt);

        if (lucasClientInternal.isTGTExpired()) {
            lucasClientInternal.cleanLoginData();
            throw new LucasAuthenticationError("Invalid TGT token", HttpStatus.SC_BAD_REQUEST, null);
        }

        loginToRestApiApp(serviceId, trustedKey, url);
    }

    /**
     * Registers the service, importing its certificate first, and finishes with
     * afterLogin(trustedKey); existing login data is not cleared.
     */
    public void loginToRestApiApp(String serviceId, String trustedKey, String url)
        throws LucasAuthenticationError {
        beforeLogin();

        //registerRestApiApp
        registerRestApiApp(serviceId, trustedKey, url);

        afterLogin(trustedKey);
    }

    public String getServiceTicket(String trustedKey) throws LucasAuthenticationError {
        getLucasClientInternal();
        return lucasClientInternal.getServiceTicket(trustedKey);
    }

    /**
     * The server certificate for url is imported before registering, so a failed import stops
     * registration. Any exception from the import is wrapped as LucasAuthenticationError with
     * status 0.
     */
    public void registerRestApiApp(String serviceId, String trustedKey, String url)
        throws LucasAuthenticationError {

        getLucasExternalRestServiceManager();
        LucasCertificateManager certificateManager =
            componentsManager.getComponent(LucasCertificateManager.class);

        try {
            certificateManager.downloadAndImportServerCertificate(serviceId, url);
        }
        catch (Exception e) {
            throw new LucasAuthenticationError(e.getMessage(), 0, e);
        }

        //register service
        extRestServiceManager.registerExternalRestService(serviceId, trustedKey, url);
    }

    /**
     * Like registerRestApiApp, but registers an OAuth service and then requests an access token
     * for clientId with secret.
     */
    public void registerRestApiOAuthApp(String serviceId, String clientId, String url,
        String secret)
        throws LucasAuthenticationError {

        getLucasExternalRestServiceManager();
        getLucasClientInternal();
        LucasCertificateManager certificateManager =
            componentsManager.getComponent(LucasCertificateManager.class);

        try {
            certificateManager.downloadAndImportServerCertificate(serviceId, url);
        }
        catch (Exception e) {
            throw new LucasAuthenticationError(e.getMessage(), 0, e);
        }

        //register service
        extRestServiceManager.registerExternalOAuthRestService(serviceId, clientId, url,
            secret);

        //get Access token of OAuth App
        lucasClientInternal.getAccessTokenForOAuthApp(clientId, secret);
    }

    /**
     * Only resets state and sets the TGT, with no expiry check and no afterLogin.
     */
    public void lightTGTLogin(String tgt) throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        lucasClientInternal.setTgt(tgt);
    }

    public void lightOAuthLogin(String accessToken, String clientId)
        throws LucasAuthenticationError {
        beforeLogin();
        lucasClientInternal.cleanLoginData();

        // The token is built from only the access-token string and clientId, with the other fields
        // left null.
        AccessToken aToken =
            new AccessToken(null, accessToken, null, null, clientId);
        lucasClientInternal.setMainAccessToken(aToken);
    }

    /**
     * Ends the session in the internal client and drops every registered external service,
     * including the dashboard one, until the next beforeLogin.
     */
    public void logout() {
        getLucasClientInternal();
        getLucasExternalRestServiceManager();
        lucasClientInternal.logout();
        extRestServiceManager.clean();
    }

    private void afterLogin(String extServiceIDAutoReg) throws LucasAuthenticationError {
        getLucasClientInternal();
        lucasClientInternal.afterLogin(extServiceIDAutoReg);
    }

    private void getLucasClientInternal() {
        if (lucasClientInternal == null) {
            lucasClientInternal =
                componentsManager.getComponent(LucasClientInternal.class);
        }
    }

    /**
     * Runs on every login entry point; extRestServiceManager.init re-registers the dashboard
     * service from configuration.
     */
    private void beforeLogin() {
        getLucasClientInternal();
        getLucasExternalRestServiceManager();
        lucasClientInternal.beforeLogin();
        extRestServiceManager.init();
    }

    private void getLucasExternalRestServiceManager() {
        if (extRestServiceManager == null) {
            extRestServiceManager =
                componentsManager.getComponent(LucasRestServiceManager.class);
        }
    }

}
