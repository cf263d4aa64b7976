/*
 * Connects the application to a LUCAS authentication server and an optional cloud REST service,
 * and keeps the login session, the cached user and the listeners told about sign-in, sign-out and
 * configuration changes. The lifecycle runs preInit to resolve the resource and argument managers,
 * then init to read the timeout, then one configuration method that builds a
 * LucasClientConfiguration from cas.info, cloud.info or explicit values, applies proxy and trust
 * store settings, and installs the server certificate and a JVM-wide default SSL socket factory.
 * Authentication creates a fresh LucasClient, and later calls check it through checkConnectionOK,
 * which signs out and fires a token-expired event when the ticket has lapsed. Cloud connection
 * details live in cloudProperties, are saved to cloud.info, and the cloud REST API is registered
 * on the client on first use.
 */
package selveria.c3d.security.lucas.authentication.manager;

import cct.lucas.client.LucasClient;
import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.error.LucasSystemRestError;
import cct.lucas.client.handlers.LucasRetrofitClientSSLHandler;
import cct.lucas.client.util.LucasClientMapper;
import cct.lucas.client.v1.api.LucasApplicationGroupRestApiV1;
import cct.lucas.client.v1.api.LucasApplicationRestApiV1;
import cct.lucas.client.v1.api.LucasApplicationUserRestApiV1;
import cct.lucas.client.v1.api.LucasServerRestApiV1;
import cct.lucas.client.v1.api.LucasUserRestApiV1;
import cct.lucas.client.v1.model.LucasAppGroupModelV1;
import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.cloud.common.client.connection.base.ICloudConnection;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.proxy.CProxyData;
import selveria.c3d.core.proxy.base.IProxyManager;
import selveria.c3d.security.cas.common.CASUserEvent;
import selveria.c3d.security.cas.common.CCASException;
import selveria.c3d.security.cas.common.ICASRestClient;
import selveria.c3d.security.cas.common.ICASUserListener;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IAppArgumentsManager;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;

import retrofit.client.Response;

public class CLucasAuthenticationClient extends CAppObject implements ICASRestClient {
  /**
   * Optional, so it is package-visible and set through setProxyManager; when null and not in JWS
   * mode, no proxy is configured.
   */
  IContextObject proxyManager;
  /**
   * Resolved in preInit, which throws if it is absent, so every later method can dereference it
   * without a null check.
   */
  private IContextObject resourceManager;
  private IContextObject appArgumentsManager;
  public static final String CAS_INFO_FILE = "cas.info";
  public static final String CLOUD_INFO_FILE = "cloud.info";
  private static final String CLOUD_REST_API_ID = "CLOUD_REST_API_ID";
  public static final String DEFAULT_CLOUD_APPLICATION_PATH = "c3dserver";
  private static final String TOKEN_PATH_PARAM = "token.path";
  /**
   * Holds the raw cas.info values; after initLucasConfiguration reads them they only feed the
   * client configuration.
   */
  private Properties lucasProperties;
  /**
   * Shared cloud settings: loaded from cloud.info on demand, overwritten by the explicit
   * configuration methods and written back by saveCloudConfiguration; it stays null until one of
   * those runs.
   */
  private Properties cloudProperties;
  private LucasClientConfiguration lucasClientConfiguration;
  private LucasClient lucasClient;
  /**
   * Set only after a successful login, so a failed login keeps the previous value; cleared by
   * logout.
   */
  private String userToken;
  /**
   * True once the cloud REST API has been registered on the current lucasClient; logout and
   * saveCloudConfiguration reset it so getCloudService registers again.
   */
  private boolean cloudRegistered;
  /**
   * Seconds, copied into each client configuration when it is built, so changing it afterwards has
   * no effect on an existing configuration.
   */
  private Integer timeout;
  /**
   * Cached user of the current session; reset to null before each login so getAuthenticatedUser
   * loads it fresh.
   */
  private LucasUserModelV1 currentUser;
  /**
   * Kept sorted by descending priority by addUserEventListener, and fireCasEvent relies on that
   * order.
   */
  private List<PriorityCASListener> listeners;
  private String tokenFileName;

  public CLucasAuthenticationClient() {
    userToken = null;
    cloudRegistered = false;
    currentUser = null;
    listeners = new ArrayList();
    tokenFileName = null;
    // Default of 300 seconds, kept when init finds no usable timeout attribute.
    timeout = 300;
  }

  public void preInit(IContextManager contextManager) throws Exception {
    super.preInit(contextManager);
    // Both managers must exist before init or any configuration method, because those methods cast
    // and call them directly.
    resourceManager = getContextObject("RESOURCE_MANAGER");
    if (resourceManager == null) {
      final CObjectMissingException objectMissingException = new CObjectMissingException();
      objectMissingException.setObjectName("RESOURCE_MANAGER");
      throw objectMissingException;
    }
    appArgumentsManager = getContextObject("APP_ARGUMENTS_MANAGER");
    if (appArgumentsManager == null) {
      final CObjectMissingException objectMissingException = new CObjectMissingException();
      objectMissingException.setObjectName("APP_ARGUMENTS_MANAGER");
      throw objectMissingException;
    }
  }

  public void init() throws Exception {
    super.init();
    // Must run before applyConfiguration, since the timeout is copied into the configuration only
    // when it is built; for example "60" gives 60 seconds, while "abc" fails to parse and leaves
    // 300.
    String timeoutString = getCurrentReaderObject().getAttribute("timeout");
    if (timeoutString != null && !timeoutString.isEmpty()) {
      try {
        timeout = Integer.parseInt(timeoutString);
      } catch (Exception exception) {
      }
    }
  }

  public void setProxyManager(IContextObject proxyManager) {
    this.proxyManager = proxyManager;
  }

  /**
   * Builds the LUCAS client configuration from cas.info and loads cloud.info into cloudProperties;
   * any read or parse failure, such as a missing file or a non-numeric port, is wrapped in a
   * CCASException with a translated message.
   */
  public void applyConfiguration() throws CCASException {
    try {
      InputStream is = readConfiguration(getCurrentReaderObject().getAttribute("launch.mode"));
      try {
        initLucasConfiguration(is);
      } finally {
        // Closed in finally so the stream is released even when parsing the properties or the port
        // fails.
        is.close();
      }
      IResourceManager resourceManager = (IResourceManager) this.resourceManager.getObject();
      InputStream cloudIs = resourceManager.getInputStream(CLOUD_INFO_FILE);
      initCloudConfiguration(cloudIs);
      cloudIs.close();
    } catch (Exception ex) {
      CCASException casException = new CCASException();
      casException.setPreviousException(ex);
      casException.setMessage(CI18n.getString("Missing/Incorrect LUCAS configuration file parameters.") + " ");
      throw casException;
    }

    // Outside the try so that SSL failures keep the more specific connection message from
    // createCasException instead of the configuration message.
    initSSL();
  }

  // The launch mode is ignored here; the LUCAS configuration always comes from the CAS info file.
  protected InputStream readConfiguration(String launchMode) throws Exception {
    IResourceManager resourceManager = (IResourceManager) this.resourceManager.getObject();
    return resourceManager.getInputStream(CAS_INFO_FILE);
  }

  private void initLucasConfiguration(InputStream is) throws Exception {
    lucasProperties = new Properties();
    lucasProperties.load(is);
    String host = lucasProperties.getProperty("server.host");
    String port = lucasProperties.getProperty("server.port");
    String secure = lucasProperties.getProperty("server.secure");
    String customUrl = lucasProperties.getProperty("server.customurl");
    String dashboardUrl = lucasProperties.getProperty("server.dashboard.customurl");
    boolean sec = Boolean.parseBoolean(secure);
    // A secure server on port 443 gets a null port so the client uses its default; for example
    // secure "true" with "8443" gives 8443 and secure "false" with "443" gives 443, and a missing
    // port makes Integer.valueOf throw.
    Integer nPort = sec && Objects.equals("443", port) ? null : Integer.valueOf(port);
    lucasClientConfiguration = new LucasClientConfiguration(host, nPort, sec);
    lucasClientConfiguration.setTimeoutInSec(timeout);
    lucasClientConfiguration.setLucasRestApiVersion(1);
    if (!StringUtils.isEmpty(customUrl)) {
      lucasClientConfiguration.setLucasServerUrl(customUrl.trim());
    }

    if (!StringUtils.isEmpty(dashboardUrl)) {
      lucasClientConfiguration.setLucasDashboardServerUrl(dashboardUrl.trim());
    }

    // Proxy settings go first, then the trust store path, and both write into
    // lucasClientConfiguration, so it must already exist here.
    applyProxyConfiguration(sec);
    loadTrustedStorePath();
  }

  private void initCloudConfiguration(InputStream is) throws IOException {
    cloudProperties = new Properties();
    cloudProperties.load(is);
  }

  /**
   * Uses a throwaway client only to download and import the server certificate, then builds an SSL
   * context from the same configuration and makes its socket factory the default for every
   * HttpsURLConnection in the JVM.
   */
  private void initSSL() throws CCASException {
    try {
      (new LucasClient(lucasClientConfiguration)).getCertificateManager().downloadAndImportLucasServerCertificate();
      SSLSocketFactory sslSocketFactory = (new LucasRetrofitClientSSLHandler(lucasClientConfiguration)).getSSLContext().getSocketFactory();
      HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    } catch (Exception ex) {
      // The stack trace is printed and the failure is rethrown as a CCASException carrying the
      // original as its previous exception.
      ex.printStackTrace();
      throw createCasException(ex);
    }
  }

  /**
   * Proxy values come from the application arguments in JWS launch mode and from the proxy manager
   * otherwise; they are copied both into the client configuration and into JVM-wide system
   * properties under the "https." or "http." prefix chosen by the secure flag.
   */
  private void applyProxyConfiguration(boolean secure) {
    String proxyHost = null;
    String proxyPort = null;
    String nonProxyHosts = null;
    String proxyUserName = null;
    String proxyPassword = null;
    String launchMode = getCurrentReaderObject().getAttribute("launch.mode");
    boolean behindProxy = Objects.equals("JWS", launchMode);
    if (behindProxy) {
      String noProxyValue = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("NO_PROXY");
      // Taken together, this condition holds only when NO_PROXY is exactly "false"; null, "true",
      // "FALSE" or any other value leaves the proxy unset.
      if (("true".equals(noProxyValue) || "false".equals(noProxyValue)) && !Boolean.parseBoolean(noProxyValue)) {
        proxyHost = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("PROXY_HOST");
        proxyPort = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("PROXY_PORT");
        nonProxyHosts = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("NONPROXY_HOSTS");
        proxyUserName = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("PROXY_USER");
        proxyPassword = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("PROXY_PASS");
        if (!StringUtils.isEmpty(proxyPassword)) {
          // The proxy password argument arrives Base64-encoded and is decoded with the same helper
          // used for stored tokens.
          proxyPassword = decode(proxyPassword);
        }
      }
    } else if (proxyManager != null) {
      CProxyData proxyData = ((IProxyManager) proxyManager.getObject()).getProxySettings();
      if (!proxyData.isNoProxy()) {
        proxyHost = proxyData.getProxyHost();
        proxyPort = proxyData.getProxyPort();
        nonProxyHosts = proxyData.getNonProxyHosts();
        proxyUserName = proxyData.getProxyUser();
        proxyPassword = proxyData.getProxyPassword();
      }
    }

    // Host and port are both required; with either empty, no proxy setting at all is applied,
    // including user and password.
    if (!StringUtils.isEmpty(proxyHost) && !StringUtils.isEmpty(proxyPort)) {
      String protocol = secure ? "https." : "http.";
      System.setProperty(protocol + "proxyHost", proxyHost);
      System.setProperty(protocol + "proxyPort", proxyPort);
      lucasClientConfiguration.setProxyHost(proxyHost);
      // A non-numeric port throws NumberFormatException here, which the configuration methods wrap
      // in their CCASException.
      lucasClientConfiguration.setProxyPort(Integer.parseInt(proxyPort));
      if (!StringUtils.isEmpty(nonProxyHosts)) {
        // Hosts are separated by "|", and StringTokenizer skips empty tokens, so "a||b" yields the
        // two entries a and b, while the system property keeps the raw string.
        StringTokenizer strToken = new StringTokenizer(nonProxyHosts, "|");
        List<String> nonProxyHostList = new ArrayList();

        while (strToken.hasMoreTokens()) {
          nonProxyHostList.add(strToken.nextToken());
        }

        lucasClientConfiguration.setNonProxyHosts(nonProxyHostList);
        System.setProperty(protocol + "nonProxyHosts", nonProxyHosts);
      }

      // The password is applied only together with a user name, so a password on its own is
      // ignored.
      if (!StringUtils.isEmpty(proxyUserName)) {
        lucasClientConfiguration.setProxyUsername(proxyUserName);
        System.setProperty(protocol + "proxyUser", proxyUserName);
        if (!StringUtils.isEmpty(proxyPassword)) {
          lucasClientConfiguration.setProxyPassword(proxyPassword);
          System.setProperty(protocol + "proxyPassword", proxyPassword);
        }
      }
    }

  }

  /**
   * In JWS mode the trust store path comes from the trusted_store_path argument and is left
   * untouched if absent; otherwise it is the canonical path of the certsFile resource, whose
   * parent folder is created first so the store can be written there.
   */
  private void loadTrustedStorePath() throws Exception {
    String launchMode = getCurrentReaderObject().getAttribute("launch.mode");
    boolean behindProxy = Objects.equals("JWS", launchMode);
    if (behindProxy) {
      String trustedPath = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument("trusted_store_path");
      if (trustedPath != null) {
        lucasClientConfiguration.setTrustedStorePath(trustedPath);
      }
    } else {
      IFile certsFile = ((IResourceManager) resourceManager.getObject()).getFile(getCertsFile());
      IFile parentFolder = certsFile.getParent();
      parentFolder.mkDir();
      String certsCanonicalFilePath = certsFile.getCanonicalPath();
      if (certsCanonicalFilePath.startsWith("file://")) {
        certsCanonicalFilePath = certsCanonicalFilePath.substring(7);
      }

      lucasClientConfiguration.setTrustedStorePath(certsCanonicalFilePath);
    }

  }

  /**
   * Used only for SSL initialization failures; it sets both a general message and a detail naming
   * the SSL context.
   */
  private CCASException createCasException(Exception ex) {
    CCASException casException = new CCASException();
    casException.setPreviousException(ex);
    casException.setMessage(CI18n.getString("Error connecting to LUCAS Server.") + " ");
    casException.setMessageDetail(CI18n.getString("Error initializing SSL Context.") + " ");
    return casException;
  }

  private String getCertsFile() {
    return getCurrentReaderObject().getAttribute("certsFile");
  }

  /**
   * Points the client at the cloud server instead of cas.info: it loads cloud.info if it is not
   * cached yet, then builds the configuration the same way as initLucasConfiguration, except that
   * a missing server.secure means not secure.
   */
  public void useCloudConfiguration() throws CCASException {
    try {
      if (cloudProperties == null) {
        IResourceManager resourceManager = (IResourceManager) this.resourceManager.getObject();
        InputStream is = resourceManager.getInputStream(CLOUD_INFO_FILE);
        try {
          initCloudConfiguration(is);
        } finally {
          is.close();
        }
      }

      String host = cloudProperties.getProperty("server.host");
      String port = cloudProperties.getProperty("server.port");
      String secure = cloudProperties.getProperty("server.secure");
      String customUrl = cloudProperties.getProperty("server.customurl");
      String dashboardUrl = cloudProperties.getProperty("server.dashboard.customurl");
      boolean sec = false;
      if (secure != null) {
        sec = Boolean.parseBoolean(secure);
      }

      Integer nPort = sec && Objects.equals("443", port) ? null : Integer.valueOf(port);
      lucasClientConfiguration = new LucasClientConfiguration(host, nPort, sec);
      lucasClientConfiguration.setTimeoutInSec(timeout);
      if (!StringUtils.isEmpty(customUrl)) {
        lucasClientConfiguration.setLucasServerUrl(customUrl.trim());
      }

      if (!StringUtils.isEmpty(dashboardUrl)) {
        lucasClientConfiguration.setLucasDashboardServerUrl(dashboardUrl.trim());
      }

      applyProxyConfiguration(sec);
      loadTrustedStorePath();
    } catch (Exception ex) {
      CCASException casException = new CCASException();
      casException.setPreviousException(ex);
      casException.setMessage(CI18n.getString("Missing/Incorrect LUCAS configuration file parameters.") + " ");
      throw casException;
    }

    initSSL();
  }

  /**
   * Builds the configuration from explicit values, stores the trust store as trustedStore.jks
   * inside the given folder, and replaces cloudProperties with these four values, discarding any
   * earlier cloud settings such as cloud.enabled.
   */
  public void applyConfiguration(String host, String port, boolean secure, String trustedKeyStorePath, String applicationPath) throws Exception {
    try {
      Integer nPort = secure && Objects.equals("443", port) ? null : Integer.valueOf(port);
      lucasClientConfiguration = new LucasClientConfiguration(host, nPort, secure);
      lucasClientConfiguration.setTrustedStorePath(trustedKeyStorePath + "/trustedStore.jks");
      lucasClientConfiguration.setLucasRestApiVersion(1);
      cloudProperties = new Properties();
      cloudProperties.put("server.host", host);
      cloudProperties.put("server.port", port);
      cloudProperties.put("server.secure", String.valueOf(secure));
      cloudProperties.put("application.path", applicationPath);
    } catch (Exception ex) {
      CCASException casException = new CCASException();
      casException.setPreviousException(ex);
      casException.setMessage(CI18n.getString("Missing/Incorrect LUCAS configuration file parameters. System will exit."));
      throw casException;
    }

    initSSL();
  }

  /**
   * Updates the cached cloud settings in memory only; cloudProperties must already have been
   * created by a configuration method, and nothing is written to cloud.info.
   */
  public void applyCloudConfiguration(String host, String port, boolean secure) {
    cloudProperties.put("server.host", host);
    cloudProperties.put("server.port", port);
    cloudProperties.put("server.secure", String.valueOf(secure));
  }

  /**
   * Logs in with an existing encoded token: each call replaces the client, and on failure the
   * client is cleared so checkConnectionOK rejects later calls, while on success the token is
   * kept, the user is loaded and listeners receive USER_SIGNED_IN with that user.
   */
  public LucasUserModelV1 authenticateUser(String encodedUserToken) throws Exception {
    currentUser = null;
    lucasClient = new LucasClient(lucasClientConfiguration);

    try {
      lucasClient.getLoginManager().loginToLucas(encodedUserToken);
      userToken = encodedUserToken;
    } catch (Exception ex) {
      lucasClient = null;
      throw ex;
    }

    LucasUserModelV1 user = getAuthenticatedUser();
    fireCasEvent(CASUserEvent.USER_SIGNED_IN, user);
    return user;
  }

  public LucasUserModelV1 authenticateUser(String username, String password) throws Exception {
    currentUser = null;
    lucasClient = new LucasClient(lucasClientConfiguration);

    try {
      lucasClient.getLoginManager().loginToLucas(username, password);
      // For password logins the ticket-granting ticket returned by the server becomes the stored
      // user token, so getUserToken and a later re-login after an application failure can reuse
      // it.
      userToken = lucasClient.getTGT();
    } catch (Exception ex) {
      lucasClient = null;
      throw ex;
    }

    LucasUserModelV1 user = getAuthenticatedUser();
    fireCasEvent(CASUserEvent.USER_SIGNED_IN, user);
    return user;
  }

  /**
   * Requires an active, unexpired session; on success the user is reloaded so it carries the
   * application user id, then USER_SIGNED_IN_TO_APPLICATION is fired with the key.
   */
  public void loginToApplication(String applicationKey) throws Exception {
    checkConnectionOK();

    try {
      lucasClient.getLoginManager().loginToStandaloneApp(lucasClient.getTGT(), applicationKey);
    } catch (Exception ex) {
      // On failure the session is restored to a plain LUCAS login with the stored token and the
      // user is refreshed before the original error is rethrown.
      lucasClient.getLoginManager().loginToLucas(userToken);
      reloadAuthenticatedUser();
      throw ex;
    }

    reloadAuthenticatedUser();
    fireCasEvent(CASUserEvent.USER_SIGNED_IN_TO_APPLICATION, applicationKey);
  }

  public void loginToApplication(Long applicationId) throws Exception {
    checkConnectionOK();
    LucasApplicationRestApiV1 applicationRestApi = getDashboardService(LucasApplicationRestApiV1.class);
    // Uses the first trusted key of the application; an empty key list throws, and unlike the
    // key-based variant no session restore is attempted on failure.
    String applicationKey = applicationRestApi.getById(applicationId).getTrustedKeys().get(0);
    lucasClient.getLoginManager().loginToStandaloneApp(lucasClient.getTGT(), applicationKey);
    reloadAuthenticatedUser();
    fireCasEvent(CASUserEvent.USER_SIGNED_IN_TO_APPLICATION, applicationKey);
  }

  /**
   * Leaves the application but keeps the LUCAS session: the application id is cleared and the user
   * logs in again with the same ticket, so the reloaded user no longer carries an application user
   * id; with no session it does nothing.
   */
  public void logoutOfCurrentApplication() {
    if (lucasClient != null && lucasClient.getAUserInfo() != null) {
      lucasClient.getAUserInfo().setAApplicationId(null);
      lucasClient.getLoginManager().loginToLucas(lucasClient.getTGT());
      reloadAuthenticatedUser();
      fireCasEvent(CASUserEvent.USER_SIGNED_OUT_FROM_APPLICATION, null);
    }

  }

  public void refreshLucasServices() {
    checkConnectionOK();
    ((LucasServerRestApiV1) lucasClient.getLucasServerRestAPI()).reloadApplications();
  }

  /**
   * Having no client counts as OK; callers that need a session check lucasClient separately, as
   * checkConnectionOK does.
   */
  public boolean isTokenOK() {
    return lucasClient == null || !((LucasServerRestApiV1) lucasClient.getLucasServerRestAPI()).isTGTExpired();
  }

  /**
   * Returns false and writes nothing when all five values match the current connection data;
   * otherwise it updates cloudProperties, resets cloud registration, writes cloud.info and fires
   * CLOUD_CONFIGURATION_SAVED with the properties object itself.
   */
  public boolean saveCloudConfiguration(String newHost, String newPort, String newApplicationPath, boolean newSecure, boolean newCloudEnabled) {
    ICloudConnection cloudData = getCloudConnectionData();
    String actualHost = cloudData.getHost();
    String actualPort = cloudData.getPort();
    String actualApplicationPath = cloudData.getCloudApplicationPath();
    boolean actualSecure = cloudData.isSecure();
    boolean actualCloudEnabled = cloudData.isCloudEnabled();
    if (Objects.equals(actualHost, newHost) && Objects.equals(actualPort, newPort) && Objects.equals(actualApplicationPath, newApplicationPath) && actualSecure == newSecure && actualCloudEnabled == newCloudEnabled) {
      return false;
    } else {
      cloudRegistered = false;
      if (cloudProperties == null) {
        cloudProperties = new Properties();
      }

      // The in-memory properties are changed before the write, so they keep the new values even if
      // saving then fails and false is returned.
      cloudProperties.put("cloud.enabled", String.valueOf(newCloudEnabled));
      cloudProperties.put("server.host", newHost);
      cloudProperties.put("server.port", newPort);
      cloudProperties.put("application.path", newApplicationPath);
      cloudProperties.put("server.secure", String.valueOf(newSecure));

      try {
        IResourceManager resourceManager = (IResourceManager) this.resourceManager.getObject();
        OutputStream os = resourceManager.getOutputStream(CLOUD_INFO_FILE);
        try {
          cloudProperties.store(os, null);
        } finally {
          os.close();
        }
        fireCasEvent(CASUserEvent.CLOUD_CONFIGURATION_SAVED, cloudProperties);
        return true;
      } catch (Exception ex) {
        ex.printStackTrace();
        return false;
      }
    }
  }

  /**
   * Registers against a separate client built from the current configuration, so the live session
   * and its cloudRegistered flag are untouched; it returns true if the registration call does not
   * throw.
   */
  public boolean testCloudConnection(String host, String port, String applicationPath, boolean secure) {
    boolean connected = false;
    LucasClient testClient = new LucasClient(lucasClientConfiguration);

    try {
      registerCloudApi(host, port, applicationPath, secure, testClient);
      connected = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      connected = false;
    }

    return connected;
  }

  /**
   * Prefers the cached properties; otherwise it reads cloud.info without caching it, and returns
   * null if the file cannot be read.
   */
  public ICloudConnection getCloudConnectionData() {
    Properties props = cloudProperties;
    if (props == null) {
      try {
        IResourceManager resourceManager = (IResourceManager) this.resourceManager.getObject();
        InputStream is = resourceManager.getInputStream(CLOUD_INFO_FILE);
        try {
          props = new Properties();
          props.load(is);
        } finally {
          is.close();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    }

    return createConnectionData(props);
  }

  /**
   * The user is captured before the state is cleared so the USER_SIGNED_OUT event can carry it;
   * server logout errors are only printed, and local state is always reset, even when no one was
   * logged in.
   */
  public void logout() {
    LucasUserModelV1 user = currentUser;
    if (lucasClient != null) {
      try {
        lucasClient.getLoginManager().logout();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    lucasClient = null;
    userToken = null;
    cloudRegistered = false;
    currentUser = null;
    fireCasEvent(CASUserEvent.USER_SIGNED_OUT, user);
  }

  /**
   * Returns null without a client, and otherwise loads the user once per login and then serves the
   * cached instance.
   */
  public LucasUserModelV1 getAuthenticatedUser() {
    if (lucasClient != null) {
      if (currentUser == null) {
        reloadCurrentUser();
      }

      return currentUser;
    } else {
      return null;
    }
  }

  /**
   * When the session is inside an application, the mapped user's id is replaced by the application
   * user id, so the id depends on whether loginToApplication has run.
   */
  private void reloadCurrentUser() {
    lucasClient.reloadAUser();
    currentUser = LucasClientMapper.map(LucasUserModelV1.class, lucasClient.getAUserInfo().getAUser());
    if (lucasClient.getAUserInfo() != null && lucasClient.getAUserInfo().getAApplicationUserId() != null) {
      currentUser.setUserId(lucasClient.getAUserInfo().getAApplicationUserId());
    }

  }

  /**
   * An expired ticket yields null without clearing the session; without a client the token counts
   * as OK and the cached user, null after logout, is returned.
   */
  public LucasUserModelV1 reloadAuthenticatedUser() {
    if (isTokenOK()) {
      if (lucasClient != null) {
        reloadCurrentUser();
      }

      return currentUser;
    } else {
      return null;
    }
  }

  public String getUserLogin() {
    return lucasClient != null ? lucasClient.getAUserInfo().getAUserLoginEmail() : null;
  }

  /**
   * Queries groups by the current application and application user ids, so the result is
   * meaningful only after loginToApplication.
   */
  public List<LucasAppGroupModelV1> getUserGroups() {
    checkConnectionOK();
    LucasApplicationGroupRestApiV1 applicationGroupRestApi = lucasClient.getLucasDashboardRestAPI(LucasApplicationGroupRestApiV1.class);
    return applicationGroupRestApi.getUserGroups(lucasClient.getAUserInfo().getAApplicationId(), lucasClient.getAUserInfo().getAApplicationUserId());
  }

  /**
   * Picks the application-scoped avatar endpoint when the session is inside an application and the
   * global user endpoint otherwise; it returns null when the body reports no available bytes or
   * reading it fails.
   */
  public InputStream getUserAvatar(String userLogin) {
    checkConnectionOK();
    Response response;
    if (lucasClient.getAUserInfo().getAApplicationId() != null) {
      LucasApplicationUserRestApiV1 userService = lucasClient.getLucasDashboardRestAPI(LucasApplicationUserRestApiV1.class);
      response = userService.getUserAvatar(lucasClient.getAUserInfo().getAApplicationId(), userLogin);
    } else {
      LucasUserRestApiV1 userService = lucasClient.getLucasDashboardRestAPI(LucasUserRestApiV1.class);
      response = userService.getUserAvatar(userLogin);
    }

    InputStream is = null;

    try {
      is = response.getBody().in();
      if (is.available() == 0) {
        is = null;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return is;
  }

  public String getUserToken() {
    // Falls back to the client's ticket when no token was stored, and returns null when neither
    // exists.
    return userToken == null && lucasClient != null ? lucasClient.getTGT() : userToken;
  }

  /**
   * Requires a configuration to have been applied first, as do the other URL getters, since they
   * read lucasClientConfiguration directly.
   */
  public String getUserDetailsLink() {
    return lucasClientConfiguration.getLucasDashboardServerUrl() + "/user/myprofile.htm?noBackground=true&availableActions=profile";
  }

  public String getServerURL() {
    return lucasClientConfiguration.getLucasServerUrl();
  }

  public String getDashboardURL() {
    return lucasClientConfiguration.getLucasDashboardServerUrl();
  }

  public String getLoginPageUrl() {
    return lucasClientConfiguration.getLucasServerUrl() + "/login" + "?noBackground=true";
  }

  /**
   * A missing file or key gives null, and a found value is Base64-decoded; read errors are printed
   * and also give null.
   */
  public String readUserTokenFromFile(String key) {
    try {
      Properties props = new Properties();
      IFile userTokenFile = ((IResourceManager) resourceManager.getObject()).getFile(getTokenFileName());
      if (userTokenFile.exists() && !userTokenFile.isDirectory()) {
        InputStream is = ((IResourceManager) resourceManager.getObject()).getInputStream(userTokenFile);
        props.load(is);
        is.close();
      }

      String tokenWrite = props.getProperty(key);
      return tokenWrite != null ? decode(tokenWrite) : null;
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Read from the reader's token.path attribute on first use and cached for every later token file
   * operation.
   */
  private String getTokenFileName() {
    if (tokenFileName == null) {
      tokenFileName = getCurrentReaderObject().getAttribute("token.path");
    }

    return tokenFileName;
  }

  /**
   * Writes a new properties file holding only this key, so any other keys stored earlier in the
   * file are replaced; the token is Base64-encoded first.
   */
  public void saveUserTokenToFile(String key, String userToken) {
    Properties props = new Properties();
    props.put(key, encode(userToken));

    try {
      OutputStream os = ((IResourceManager) resourceManager.getObject()).getOutputStream(getTokenFileName());
      props.store(os, null);
      os.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  public void deleteUserToken() {
    IFile userTokenFile = ((IResourceManager) resourceManager.getObject()).getFile(getTokenFileName());
    if (userTokenFile.exists()) {
      try {
        userTokenFile.delete();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

  }

  public <T> T getDashboardService(Class<T> restApiClass) {
    checkConnectionOK();
    return lucasClient.getLucasDashboardRestAPI(restApiClass);
  }

  /**
   * Registers the cloud REST API on the current client the first time it is needed after each
   * login or cloud settings change, then returns the proxy under the same API id.
   */
  public <T> T getCloudService(Class<T> restApiClass) {
    checkConnectionOK();
    if (!cloudRegistered) {
      registerCloudApi();
    }

    return lucasClient.getLucasExternalRestAPI("CLOUD_REST_API_ID", restApiClass);
  }

  /**
   * Requires cloudProperties and a live client; a missing application.path falls back to c3dserver
   * and a missing server.secure parses as false.
   */
  private void registerCloudApi() {
    String host = cloudProperties.getProperty("server.host");
    String port = cloudProperties.getProperty("server.port");
    String secure = cloudProperties.getProperty("server.secure");
    registerCloudApi(host, port, cloudProperties.getProperty("application.path") != null ? cloudProperties.getProperty("application.path") : "c3dserver", Boolean.parseBoolean(secure), lucasClient);
    cloudRegistered = true;
  }

  public String encode(String rawValue) {
    // Uses the platform default charset in both directions, so encode and decode round-trip only
    // on the same platform settings.
    return Base64.encodeBase64String(rawValue.getBytes());
  }

  public String decode(String stringToDecode) {
    return new String(Base64.decodeBase64(stringToDecode));
  }

  public void addUserEventListener(ICASUserListener userEventListener) {
    this.addUserEventListener(userEventListener, 0);
  }

  // Keeps the listeners ordered by descending priority.
  public void addUserEventListener(ICASUserListener userEventListener, int priority) {
    for (int i = 0; i < listeners.size(); ++i) {
      // The new entry goes before the first entry whose priority is equal or lower, so among equal
      // priorities the newest runs first; for example [5, 0] plus a new 0 gives [5, new 0, old 0].
      if ((listeners.get(i)).priority <= priority) {
        listeners.add(i, new PriorityCASListener(userEventListener, priority));
        return;
      }
    }

    listeners.add(new PriorityCASListener(userEventListener, priority));
  }

  public void removeUserEventListener(ICASUserListener userEventListener) {
    // Only the first matching entry is removed, and the loop breaks right after removal so the
    // iterator is not advanced over the changed list.
    for (PriorityCASListener entry : listeners) {
      if (Objects.equals(entry.getListener(), userEventListener)) {
        listeners.remove(entry);
        break;
      }
    }

  }

  /**
   * Listeners run synchronously on the caller's thread in list order, highest priority first; an
   * exception from one stops the rest, and a listener must not add or remove listeners during the
   * loop.
   */
  public void fireCasEvent(int eventType, Object eventData) {
    CASUserEvent event = new CASUserEvent(eventType, eventData);
    for (PriorityCASListener entry : listeners) {
      entry.getListener().userEventFired(event);
    }

  }

  /**
   * Builds the CAS service URL and the REST base URL from the same prefix: a secure server on port
   * 443 omits the port, while for example port 8080 appends ":8080"; an empty or null path becomes
   * c3dserver, followed by "/shiro-cas" or "/rest".
   */
  private void registerCloudApi(String host, String port, String applicationPath, boolean secure, LucasClient client) {
    String urlPrefix = secure ? "https://" : "http://";
    String portPrefix = secure && Objects.equals("443", port) ? "" : ":" + port;
    if (applicationPath == null || "".equals(applicationPath)) {
      applicationPath = "c3dserver";
    }

    String casAppUrl = urlPrefix + host + portPrefix + "/" + applicationPath + "/shiro-cas";
    String restApiUrl = urlPrefix + host + portPrefix + "/" + applicationPath + "/rest";
    client.getLoginManager().registerRestApiApp("CLOUD_REST_API_ID", casAppUrl, restApiUrl);
  }

  /**
   * Values are read once into final locals, so the returned connection is a snapshot that later
   * property changes do not affect; a missing cloud.enabled or server.secure gives false, and a
   * missing path gives c3dserver.
   */
  private ICloudConnection createConnectionData(Properties props) {
    boolean secure = Boolean.parseBoolean(props.getProperty("server.secure"));
    final String port = props.getProperty("server.port");
    final String host = props.getProperty("server.host");
    boolean cloudEnabled = false;
    String cloudEnabledString = props.getProperty("cloud.enabled");
    if (cloudEnabledString != null) {
      cloudEnabled = Boolean.parseBoolean(cloudEnabledString);
    }

    final String applicationPath = props.getProperty("application.path") != null ? props.getProperty("application.path") : "c3dserver";
    final boolean isCloudEnabled = cloudEnabled;
    final boolean isSecure = secure;
    return new ICloudConnection() {
      public boolean isCloudEnabled() {
        return isCloudEnabled;
      }

      public String getHost() {
        return host;
      }

      public String getPort() {
        return port;
      }

      public String getCloudApplicationPath() {
        return applicationPath;
      }

      public boolean isSecure() {
        return isSecure;
      }
    };
  }

  /**
   * Throws an unauthorized error when there is no session; when the ticket has expired it logs out
   * and fires USER_TOKEN_EXPIRED, and it throws unless a listener re-authenticated while handling
   * that event.
   */
  private void checkConnectionOK() {
    if (lucasClient == null) {
      throw new LucasSystemRestError("Unauthorized", HttpStatus.SC_UNAUTHORIZED, null);
    }
    if (!isTokenOK()) {
      this.logout();
      this.fireCasEvent(CASUserEvent.USER_TOKEN_EXPIRED, null);
      if (this.getAuthenticatedUser() == null) {
        throw new LucasSystemRestError("Unauthorized", HttpStatus.SC_UNAUTHORIZED, null);
      }
    }

  }

  /**
   * Pairs a listener with the priority used to order the listener list; the private constructor
   * limits creation to the enclosing class.
   */
  protected class PriorityCASListener {
    private ICASUserListener listener;
    private int priority;

    private PriorityCASListener(ICASUserListener listener, int priority) {
      this.listener = listener;
      this.priority = priority;
    }

    public ICASUserListener getListener() {
      return listener;
    }

    public int getPriority() {
      return priority;
    }
  }
}
