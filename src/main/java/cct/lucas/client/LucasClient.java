/*
 * Builds the client's object graph and exposes it: each constructor creates one ComponentsManager
 * and hands that same instance to LucasClientInternal and to the login, REST-service and
 * certificate managers, so all four work against one shared object. The path-based constructor
 * first turns a properties file into a LucasClientConfiguration, while the other takes a
 * ready-made one. After construction every public method is a one-line call, mostly into
 * LucasClientInternal. The exceptions are getLucasExternalRestAPI, which goes to the REST-service
 * manager, and the two manager getters, which return the held instances.
 */
package cct.lucas.client;

import cct.lucas.client.error.LucasSystemRestError;
import cct.lucas.client.manager.ComponentsManager;
import cct.lucas.client.manager.LucasCertificateManager;
import cct.lucas.client.manager.LucasLoginManager;
import cct.lucas.client.manager.LucasRestServiceManager;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.model.LucasAUserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LucasClient {

    protected static final Logger logger = LoggerFactory.getLogger(LucasClient.class.getCanonicalName());

    private final LucasClientInternal lucasClientInternal;

    /**
     * Single shared instance; every collaborator below is constructed with it, so all of them see
     * the same object.
     */
    private final ComponentsManager componentsManager;

    private final LucasLoginManager loginManager;

    private final LucasRestServiceManager externalRestServiceManager;

    private final LucasCertificateManager certificateManager;

    /**
     * Initialize Client with external configuration file.
     *
     * @param externalConfigurationFilePath external configuration.
     */
    public LucasClient(String externalConfigurationFilePath) {

        logger.info("Initializinig Lucas Rest Client ...");

        // The file is parsed before any component exists, so a missing or unreadable file fails
        // with LucasSystemRestError and no managers are built.
        LucasClientConfiguration configuration = initConfiguration(externalConfigurationFilePath);

        // Created first because the four constructors that follow take it as their argument; only
        // LucasClientInternal also receives the configuration.
        componentsManager = new ComponentsManager();
        lucasClientInternal = new LucasClientInternal(componentsManager, configuration);
        loginManager = new LucasLoginManager(componentsManager);
        externalRestServiceManager = new LucasRestServiceManager(componentsManager);
        certificateManager = new LucasCertificateManager(componentsManager);

        logger.debug("Lucas Rest Client is initialized");
    }

    /**
     * Initialize Client with internal configuration object.
     *
     * @param configuration internal configuration.
     */
    public LucasClient(LucasClientConfiguration configuration) {

        // A null configuration is accepted at this point and only appears as "null" in the log; a
        // non-null one with version 2 logs "using Rest API v2".
        String configurationUsed = configuration == null ? "null" : "v" + configuration.getLucasRestApiVersion();

        logger.info("Initializinig Lucas Rest Client using Rest API " + configurationUsed + " ...");

        // Same wiring as the file-based constructor; both must be kept in step when a component is
        // added.
        componentsManager = new ComponentsManager();
        lucasClientInternal = new LucasClientInternal(componentsManager, configuration);
        loginManager = new LucasLoginManager(componentsManager);
        externalRestServiceManager = new LucasRestServiceManager(componentsManager);
        certificateManager = new LucasCertificateManager(componentsManager);

        logger.debug("Lucas Rest Client is initialized");
    }

    public LucasAUserInfo getAUserInfo() {
        return lucasClientInternal.getAUserInfo();
    }

    public LucasLoginManager getLoginManager() {
        return loginManager;
    }

    public LucasCertificateManager getCertificateManager() {
        return certificateManager;
    }

    public String getTGT() {
        return lucasClientInternal.getTgt();
    }

    public AccessToken getMainAccessToken() {
        return lucasClientInternal.getMainAccessToken();
    }

    public AccessToken getAccessToken(String key, String name) {
        return lucasClientInternal.getAccessToken(key, name);
    }

    //==================================================================================================================

    public <T> T getLucasDashboardRestAPI(Class<T> cls) {
        // The Class token selects which dashboard REST interface is returned, for example
        // LucasApplicationRestApiV1.class.
        return lucasClientInternal.getDashboardRestAPI(cls);
    }

    public <T> T getLucasExternalRestAPI(String restUrl, Class<T> cls) {
        // Unlike the other REST getters, this goes through the REST-service manager with a
        // caller-supplied URL rather than through LucasClientInternal.
        return externalRestServiceManager.getRestAPI(restUrl, cls);
    }

    public <T> T getLucasServerRestAPI() {
        // No Class argument is passed, so T is inferred from the caller's assignment target.
        return lucasClientInternal.getLucasServerRestAPI();
    }

    //==================================================================================================================

    public LucasAUserInfo reloadAUser(){
        return lucasClientInternal.reloadAUser();
    }

    //==================================================================================================================

    private LucasClientConfiguration initConfiguration(String externalConfigurationFilePath) {

        logger.debug("Parsing Lucas CLient configuration time '" + externalConfigurationFilePath + "' ...");

        // Starts from the no-arg constructor's defaults: API version 2, 60 s timeout, 30
        // connections, one-hour TGT period and 60 s recall. The optional keys below override these
        // only when present and non-empty.
        LucasClientConfiguration configuration = new LucasClientConfiguration();

        Properties properties = new Properties();
        InputStream propertyInputStream = null;

        try {
            propertyInputStream = new FileInputStream(externalConfigurationFilePath);
            // Properties.load reads ISO 8859-1 key=value text. A missing file makes the
            // FileInputStream constructor throw FileNotFoundException, an IOException that the
            // catch below wraps.
            properties.load(propertyInputStream);

            String version = properties.getProperty("lucas.restApi.version");
            if (version != null && !version.isEmpty()) {
                // Numeric keys go through Integer.valueOf or Long.valueOf. A non-numeric value
                // such as "2a" throws NumberFormatException, which is not an IOException and so
                // leaves this method unwrapped.
                configuration.setLucasRestApiVersion(Integer.valueOf(version));
            }

            // These string keys are copied unconditionally, so an absent key stores null, the same
            // as the no-arg default.
            configuration.setTrustedStorePath(properties.getProperty("lucas.client.trusted.store.path"));
            configuration.setTrustedStorePassword(properties.getProperty("lucas.client.trusted.store.password"));

            configuration.setLucasServerUrl(properties.getProperty("lucas.server.url"));

            configuration.setLucasDashboardServerUrl(properties.getProperty("lucas.dashboard.server.url"));
            configuration.setLucasDashboardTrustedKey(properties.getProperty("lucas.dashboard.trustedKey"));
            configuration.setLucasDashboardRestPrefix(properties.getProperty("lucas.dashboard.rest.prefix"));
            // The value must equal a constant name exactly, SSO or Basic, and case matters. Any
            // other value makes valueOf throw IllegalArgumentException, and an absent key gives a
            // NullPointerException; neither is wrapped.
            configuration.setLucasDashboardAuthType(
                    LucasClientConfiguration.LucasDashboardAuthType.valueOf(properties.getProperty("lucas.dashboard.auth.type")));
            configuration.setLucasDashboardUsername(properties.getProperty("lucas.dashboard.username"));
            configuration.setLucasDashboardPassword(properties.getProperty("lucas.dashboard.password"));

            String timeoutString = properties.getProperty("lucas.client.timeout");
            if (timeoutString != null && !timeoutString.isEmpty()) {
                configuration.setTimeoutInSec(Integer.valueOf(timeoutString));
            }

            String jerseyHttpClientMaxConnections = properties.getProperty("lucas.httpClient.maxConnections");
            if (jerseyHttpClientMaxConnections != null && !jerseyHttpClientMaxConnections.isEmpty()) {
                configuration.setHttpClientMaxConnections(Integer.valueOf(jerseyHttpClientMaxConnections));
            }

            String proxyHost = properties.getProperty("lucas.client.proxy.host");
            if (proxyHost != null && !proxyHost.isEmpty()) {
                configuration.setProxyHost(proxyHost);
            }

            String proxyPort = properties.getProperty("lucas.client.proxy.port");
            if (proxyPort != null && !proxyPort.isEmpty()) {
                configuration.setProxyPort(Integer.valueOf(proxyPort));
            }

            String proxyUsername = properties.getProperty("lucas.client.proxy.username");
            if (proxyUsername != null && !proxyUsername.isEmpty()) {
                configuration.setProxyUsername(proxyUsername);
            }

            String proxyPassword = properties.getProperty("lucas.client.proxy.password");
            if (proxyPassword != null && !proxyPassword.isEmpty()) {
                configuration.setProxyPassword(proxyPassword);
            }

            String proxyAuthScheme = properties.getProperty("lucas.client.proxy.auth.scheme");
            if (proxyAuthScheme != null && !proxyAuthScheme.isEmpty()) {
                configuration.setProxyAuthScheme(proxyAuthScheme);
            }

            String nonProxyHostsString = properties.getProperty("lucas.client.nonproxy.hosts");
            if (nonProxyHostsString != null && !nonProxyHostsString.isEmpty()) {
                // Splits on commas without trimming: "a,b ,c," yields ["a", "b ", "c"], because
                // String.split drops trailing empty strings but keeps surrounding spaces.
                String[] nonProxyHostsArray = nonProxyHostsString.split("[,]");
                // Copied into a new ArrayList because Arrays.asList is fixed-size, so the stored
                // list stays growable.
                configuration.setNonProxyHosts(new ArrayList<String>(Arrays.asList(nonProxyHostsArray)));
            }

            String extendTGTExpirationTimePeriodInSec = properties.getProperty("lucas.client.extend.tgt.expiration.time.period.sec");
            if (extendTGTExpirationTimePeriodInSec != null && !extendTGTExpirationTimePeriodInSec.isEmpty()) {
                configuration.setExtendTGTExpirationTimePeriodInSec(Long.valueOf(extendTGTExpirationTimePeriodInSec));
            }

            String extendTGTExpirationTimeRecallPeriodInSec = properties.getProperty("lucas.client.extend.tgt.expiration.time.recall.period.sec");
            if (extendTGTExpirationTimeRecallPeriodInSec != null && !extendTGTExpirationTimeRecallPeriodInSec.isEmpty()) {
                configuration.setExtendTGTExpirationTimeRecallPeriodInSec(Long.valueOf(extendTGTExpirationTimeRecallPeriodInSec));
            }

        } catch (IOException e) {
            throw new LucasSystemRestError("Invalid Lucas Client Configuration", 0, e);
        } finally {
            // Closing happens in finally so the stream is released whether parsing succeeds or
            // throws; a failure to close is wrapped the same way as a read failure.
            if (propertyInputStream != null) {
                try {
                    propertyInputStream.close();
                } catch (IOException e) {
                    throw new LucasSystemRestError("Invalid Lucas Client Configuration", 0, e);
                }
            }
        }

        logger.debug("Parsing Lucas CLient configuration time '" + externalConfigurationFilePath + "' is done");

        return configuration;
    }

    //==================================================================================================================

    public String pingServer() {
        return lucasClientInternal.pingServer();
    }
}
