/*
 * Wraps the Lucas server and dashboard REST APIs behind Retrofit proxies and handles the login
 * state they need: a CAS ticket-granting ticket (tgt), OAuth access tokens and the logged-in user
 * info. The constructor validates and copies the configuration, then builds the SSL handler; only
 * after that can createNewHttpClient build pooled Apache clients, one per service id, which
 * getRestAPI, getLucasServerRestAPI and getLucasAuthenticationService wrap. A login call sets tgt
 * or the main OAuth token, and afterLogin or afterLoginOauth then loads the user and may start a
 * daemon loop that keeps the tgt alive. logout and cleanLoginData reset the tokens, user info and
 * cached clients, and each branch on restApiVersion rejects versions it does not handle.
 */
package cct.lucas.client;

import cct.lucas.client.error.InvalidLucasConfigurationError;
import cct.lucas.client.error.InvalidRestApiError;
import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.handlers.LucasClientErrorHandler;
import cct.lucas.client.handlers.LucasRetrofitClientSSLHandler;
import cct.lucas.client.handlers.LucasRetrofitRequestInterceptor;
import cct.lucas.client.handlers.LucasRetrofitTgtRequestInterceptor;
import cct.lucas.client.manager.ComponentsManager;
import cct.lucas.client.manager.LucasRestServiceManager;
import cct.lucas.client.manager.OAuthTokenManager;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.model.LucasAUserInfo;
import cct.lucas.client.model.LucasUserModel;
import cct.lucas.client.util.LucasClientMapper;
import cct.lucas.client.util.LucasClientUtil;
import cct.lucas.client.v1.api.LucasAdminRestApiV1;
import cct.lucas.client.v1.api.LucasAuthenticationRestApiV1;
import cct.lucas.client.v1.api.LucasServerRestApiV1;
import cct.lucas.client.v1.api.LucasUserRestApiV1;
import cct.lucas.client.v2.api.LucasAdminRestApiV2;
import cct.lucas.client.v2.api.LucasAuthenticationRestApiV2;
import cct.lucas.client.v2.api.LucasServerRestApiV2;
import cct.lucas.client.v2.api.LucasUserRestApiV2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.client.ApacheClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Registers itself and its validated configuration in the shared ComponentsManager, so that
 * handlers and interceptors built from that manager can reach this instance.
 */
final public class LucasClientInternal {

	protected final static Logger LOGGER = LoggerFactory.getLogger(LucasClientInternal.class.getCanonicalName());
	
	/**
	 * Shared registry handed to request interceptors and proxy checks; the constructor and
	 * beforeLogin add components to it.
	 */
	private final ComponentsManager componentsManager;
	
	/**
	 * Single converter reused by every RestAdapter; its Gson has a Date adapter that reads numeric
	 * JSON values as epoch milliseconds.
	 */
	private final GsonConverter gsonConverter;
	private final ErrorHandler restErrorHandler;
	
	/**
	 * HTTP clients cached by service id (for example "LucasServerAuthRestAPI"); reads, inserts and
	 * the clearing in cleanLoginData all run while holding this object's lock.
	 */
	private Map<String, HttpClient> httpClients = null;
	
	/**
	 * Read from the caller's configuration, not from the validated copy, because validateConfig
	 * does not copy it; branches below handle 1 and 2 and throw for other values.
	 */
	private int restApiVersion;
	
	private final LucasClientConfiguration lucasClientConfiguration;
	private LucasRetrofitClientSSLHandler lucasClientSSLHandler;
	
	private final OAuthTokenManager oauthTokenManager;
	/**
	 * At most one keep-alive loop is tracked; afterLoginCommon stops the previous one before
	 * starting another.
	 */
	private ExtendTGTExpirationTimeThread extendTGTExpirationTimeThread = null;
	
	/**
	 * Ticket-granting ticket set through setTgt; it is sent by the server API interceptor and,
	 * when present, takes priority over the main OAuth token in getAccessTokenForOAuthAppInternal.
	 */
	private String tgt;
	/**
	 * Server URL and REST prefix joined with no separator, so one of the two configured values has
	 * to carry the slash between them.
	 */
	private String dashboardRestUrlPrefix;
	
	private LucasAUserInfo aUserInfo;
	
	/**
	 * Lucas Rest Client Constructor. Validates the configuration and prepares the JSON converter,
	 * error handler, cookie handling and SSL handler.
	 * 
	 * @param configuration REST API configuration.
	 */
	public LucasClientInternal(ComponentsManager componentsManager, LucasClientConfiguration configuration){
		
		// Only validateConfig reads the raw configuration object; every later step reads the
		// validated copy.
		LOGGER.debug("Initializinig Lucas Rest Client ...");
		
		this.componentsManager = componentsManager;
		// Runs first, so a missing mandatory value throws before the cookie handler or any
		// component is registered.
		lucasClientConfiguration = validateConfig(configuration);
		
		dashboardRestUrlPrefix = lucasClientConfiguration.getLucasDashboardServerUrl() + lucasClientConfiguration.getLucasDashboardRestPrefix();
		restApiVersion = configuration.getLucasRestApiVersion();
		
		Gson gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, new DateDeserializer())
	    	.create();
        gsonConverter = new GsonConverter(gson);
        
        // Replaces the JVM-wide default each time a client is constructed, so the last constructed
        // instance decides the cookie policy for all HTTP code in the process.
        CookieHandler.setDefault(new CookieManager(null, new AcceptCasAndOriginalServersCookiePolicy()));	//Sets the system wide default cookie handler.
		restErrorHandler = new LucasClientErrorHandler();
		
		this.componentsManager.addComponent(LucasClientConfiguration.class, lucasClientConfiguration);
		this.componentsManager.addComponent(LucasClientInternal.class, this);

        httpClients = new HashMap<String, HttpClient>();
        
        oauthTokenManager = new OAuthTokenManager();
		
		// Must run before any HTTP client is built, since createNewHttpClient takes its SSL
		// context from the handler created here.
		beforeLogin();
		
		LOGGER.debug("Lucas Rest Client is initialized");
	}
	
	/**
	 * Initialization before login.
	 */
	public void beforeLogin(){
		// Built from the validated configuration and registered so other components can look it up
		// by class.
		lucasClientSSLHandler = new LucasRetrofitClientSSLHandler(lucasClientConfiguration);
		componentsManager.addComponent(LucasRetrofitClientSSLHandler.class, lucasClientSSLHandler);
	}
	
	/**
	 * Initialization after successful login (with service TGT ticket).
	 */
	public void afterLogin(String username){
		// Fetches and maps the user through the dashboard API, which needs the HTTP client and
		// interceptor set up, then starts the tgt keep-alive loop.
		aUserInfo = getAUser(username);
		
		afterLoginCommon();
	}
	
	/**
	 * Only REST API v2 has an OAuth profile endpoint; the token is sent as a bearer header, the
	 * response is checked against clientId and scope, and the resulting profile replaces
	 * aUserInfo.
	 */
	private void validateAccesTokenAndGetAuthUserData(String accessToken, String clientId, String scope) {
		if (restApiVersion == 2) {
			String oauthToken = LucasClientUtil.getAuthoricationHeaderOAuthValue(accessToken);
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getOAuthProfile(oauthToken);
			
			LucasClientUtil.validateClientId(clientId, scope, resp);
			aUserInfo = LucasClientUtil.convertOAuthProfileResponse(resp);

		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	

	/**
	 * Initialization after successful login (with OAuth AccessToken).
	 */
	public void afterLoginOauth() {
		// Expects aUserInfo to be set by an earlier OAuth login, since it is dereferenced below;
		// the dashboard client id comes from the registered external service
		// "LucasDashboardRestAPI".
		String clientId = componentsManager.getComponent(LucasRestServiceManager.class).getExternalRestService("LucasDashboardRestAPI").getClientId();
		// The returned token is not used here; the call matters because it stores a dashboard
		// access token in the token manager for later dashboard requests.
		getAccessTokenForOAuthApp(clientId, null);
		
		// Only profiles of auth type "user" carry a user id worth loading; other auth types keep
		// the profile as returned.
		if ("user".equals(aUserInfo.getAuthType())) {
			aUserInfo.setAUser(this.getUserById(aUserInfo.getAUser().getUserId()));
		}
	}
	
	/**
	 * Common initialization operation for both {@link LucasClientInternal#afterLogin(String)} 
	 * and {@link LucasClientInternal#afterLoginOauth()} 
	 */
	public void afterLoginCommon() {
		// Stopping the previous loop first keeps one keep-alive request stream per client when a
		// login is repeated.
		if (this.extendTGTExpirationTimeThread != null) {
			this.extendTGTExpirationTimeThread.stopRunning();
		}
		
		extendTGTExpirationTimeThread = new ExtendTGTExpirationTimeThread(this, 
				this.lucasClientConfiguration.getExtendTGTExpirationTimePeriodInSec(), this.lucasClientConfiguration.getExtendTGTExpirationTimeRecallPeriodInSec());
		Thread t = new Thread(extendTGTExpirationTimeThread);
		// Daemon so that the sleeping loop does not keep the JVM running after the application
		// ends.
		t.setDaemon(true);
		t.start();
	}


	/********************************************************************************
	 * 
	 * Infrastructure
	 * 
	 ********************************************************************************/
	
	
	public LucasClientConfiguration getLucasClientConfiguration() {
		return lucasClientConfiguration;
	}
	

	public void setAUserInfo(LucasAUserInfo aUserInfo){
		this.aUserInfo = aUserInfo;
	}


	public LucasAUserInfo getAUserInfo() {
		return aUserInfo;
	}


	public void setTgt(String tgt) {
		this.tgt = tgt;
	}
	
	public void setMainAccessToken(AccessToken accessToken) {
		oauthTokenManager.setMainToken(accessToken);
	}


	public String getTgt() {
		return tgt;
	}
	
	public AccessToken getMainAccessToken() {
		return oauthTokenManager.getMainToken();
	}
	
	/**
	 * Returns the cached token for clientId if there is one, otherwise requests one from the
	 * server, which also caches it; a null clientId yields null without any call.
	 */
	public AccessToken getAccessToken(String clientId, String oauthScope) {
		AccessToken ret = null;
		if (clientId != null) {
			ret = oauthTokenManager.getTokenByClientId(clientId);
			
			if (ret == null) {
				ret = getAccessTokenForOAuthApp(clientId, oauthScope);
			}
		}
		return ret;
	}
	
	
	/********************************************************************************
	 * 
	 * Lucas REST Services
	 * 
	 ********************************************************************************/
	
	public <T> T getDashboardRestAPI(Class<T> service){
		// Checks the package of the interface against the configured version: with version 2,
		// LucasUserRestApiV2 in package ...v2.api contains ".v2." and passes, while a ...v1.api
		// interface throws.
		if(!service.getCanonicalName().contains(".v"+restApiVersion+".")){
			throw new InvalidRestApiError("Invalid Rest API service '" + service.getCanonicalName() + "'. Lucas client is configured to use Rest API v"+restApiVersion);
		}
		return getRestAPI("LucasDashboardRestAPI", dashboardRestUrlPrefix, service);
	}
	
	/**
	 * Each call builds a new RestAdapter and proxy but reuses the HTTP client cached under
	 * clientId, so connection pools and the redirect handler are shared between proxies of the
	 * same id.
	 */
	public <T> T getRestAPI(String clientId, String serverUrl, Class<T> service){
		LOGGER.debug(String.format("Lucas Rest Client (%s) building service #%s ...", serverUrl, service.getName()));
		
		HttpClient httpClient = getHttpClient(clientId);
		
		T ret = new RestAdapter.Builder()
		    .setClient(new ApacheClient(httpClient))		//set HTTP client implementation
		    .setRequestInterceptor(new LucasRetrofitRequestInterceptor(clientId, componentsManager))
		    .setEndpoint(serverUrl)							//server url
		    .setConverter(gsonConverter)					//set message converter
		    .setErrorHandler(restErrorHandler)				//set error handler
		    .setLogLevel(RestAdapter.LogLevel.FULL)
		    .setLog(new HTTPRequestLogger())
		    .build().create(service);
		
		LOGGER.debug(String.format("Lucas Rest Client (%s) service #%s is built", serverUrl, service.getName()));
		return ret;
	}

	
	/**
	 * The tgt interceptor is built from the tgt stored at call time, so a proxy keeps the ticket
	 * it was created with; the keep-alive loop calls this again on every cycle.
	 */
	public <T> T getLucasServerRestAPI(){
		LOGGER.debug(String.format("Lucas Rest Client building service #%s ...", LucasServerRestApiV2.class.getName()));
		
		HttpClient httpClient = getHttpClient("LucasServerRestAPI");
		
		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setClient(new ApacheClient(httpClient))		//set HTTP client implementation
				.setRequestInterceptor(new LucasRetrofitTgtRequestInterceptor(getTgt()))
				.setEndpoint(lucasClientConfiguration.getLucasServerUrl())	//server url
				.setConverter(gsonConverter)					//set message converter
				.setErrorHandler(restErrorHandler)				//set error handler
				.setLogLevel(RestAdapter.LogLevel.FULL);
		
		T ret = null;
		RestAdapter adapter = builder.setLog(new HTTPRequestLogger()).build();
		
		// For a version other than 1 or 2 the result stays null, which isTGTExpired turns into an
		// InvalidRestApiError.
		if(restApiVersion == 1){
			//proxy creation using RestAdapter
			ret = (T)adapter.create(LucasServerRestApiV1.class);
		} else if(restApiVersion == 2){
			//proxy creation using RestAdapter
			ret = (T)adapter.create(LucasServerRestApiV2.class);
		}
		
		LOGGER.debug(String.format("Lucas Rest Client service #%s is built", LucasServerRestApiV2.class.getName()));
		return ret;
	}

	
	public LucasAUserInfo reloadAUser(){
		// Requires a prior login, since aUserInfo and its user are dereferenced; the refreshed
		// user replaces the cached one and the same info object is returned.
		this.aUserInfo.setAUser(this.getUserById(this.aUserInfo.getAUser().getUserId()));
		return this.aUserInfo;
	}

	
	/********************************************************************************
	 * 
	 * Cas Initialization
	 * 
	 ********************************************************************************/
	
	public synchronized HttpClient getHttpClient(String serviceId) {
		// Synchronized together with createNewHttpClient and the block in cleanLoginData, so two
		// threads asking for the same id cannot both build and cache a client.
		HttpClient httpClient = httpClients.get(serviceId);
		
		if (httpClient == null) {
			httpClient = createNewHttpClient(serviceId);
		}
		
		return httpClient; 
	}
	
	public synchronized HttpClient createNewHttpClient(String serviceId){
		// The SSL context comes from the handler built in beforeLogin; plain http is registered
		// too, so endpoints may use either scheme.
		SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(lucasClientSSLHandler.getSSLContext());

        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslsf)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        // allow multi-threaded use
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        // Total and per-route limits are the same value, so a single route may take the whole
        // pool.
        connectionManager.setMaxTotal(lucasClientConfiguration.getHttpClientMaxConnections());
        connectionManager.setDefaultMaxPerRoute(lucasClientConfiguration.getHttpClientMaxConnections());

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
        	//Timeout in milliseconds until a connection is established. 
        	//A timeout value of zero is interpreted as an infinite timeout. 
        	//A negative value is interpreted as undefined (system default if applicable).
            .setConnectTimeout(lucasClientConfiguration.getTimeoutInSec() * 1000)
            //Timeout in milliseconds used when requesting a connection from the connection manager.
            .setConnectionRequestTimeout(lucasClientConfiguration.getTimeoutInSec() * 1000);	//in milliseconds
        HttpClientBuilder builder = HttpClientBuilder.create();
        
        builder
        	.setDefaultRequestConfig(requestConfigBuilder.build())
        	.setConnectionManager(connectionManager);

        //OAUTH Redirect Hadler
		builder.setRedirectStrategy(new RedirectStrategy() {
			
			// Uses a redirect to resend a request once with a renewed OAuth token: it fires only
			// on 401, only while OAuth is in use, and only when the request's bearer token is one
			// the token manager knows.
			@Override
			public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext ctx) throws ProtocolException {
				// The attribute is set below when a renewal succeeds; once present, later checks
				// on the same context return false, so one request is retried at most once.
				String newAccessToken = (String) ctx.getAttribute("new_access_token");
				
				//If we have already redirected to new url stop next redirect(not support)
				if (newAccessToken == null || newAccessToken.isEmpty()) {
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {		// The authentication failed because of the invalid token. Try to renew token and redirect once again
						//Check if OAuth token is in use
						if (oauthTokenManager.isOAuthInUse()) {
							Header authHeader = request.getFirstHeader("Authorization");
							if (authHeader != null) {
								// Strips the "Bearer " prefix so the raw token can be looked up in
								// the token manager.
								String accessToken = authHeader.getValue().replace("Bearer ", "");
								AccessToken oldToken = oauthTokenManager.getTokenByAccessToken(accessToken);
								if (oldToken != null) {
									// Get new access token for oauth application from Lucas Server
									AccessToken newToken = getAccessTokenForOAuthApp(oldToken.getClientId(), oldToken.getScope());
									if (newToken != null) {
										ctx.setAttribute("new_access_token", newToken.getToken());
										return true;
									}
								}
							}
						} 
					}
				}
				return false;
			}
			
			@Override
			public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext ctx) throws ProtocolException {
				String newAccessToken = (String) ctx.getAttribute("new_access_token");
				
				//Check if Oauth is used
				if (newAccessToken != null && !newAccessToken.isEmpty()) {
					// Update authorisation header with new access token
					request.removeHeaders("Authorization");
					request.addHeader("Authorization", LucasClientUtil.getAuthoricationHeaderOAuthValue(newAccessToken));
				}
				return (HttpUriRequest) request;
			}
		});
        
        //Proxy settings
        if(LucasClientUtil.useProxyById(componentsManager, serviceId)){
	        // Without a configured port the HttpHost uses its default port.
	        if(lucasClientConfiguration.getProxyPort() != null){
	        	builder.setProxy(new HttpHost(lucasClientConfiguration.getProxyHost(), lucasClientConfiguration.getProxyPort()));
	        } else {
	        	builder.setProxy(new HttpHost(lucasClientConfiguration.getProxyHost()));
	        }
	        
	        // Credentials are installed only when both user name and password are non-empty;
	        // otherwise the proxy is used without authentication.
	        if(lucasClientConfiguration.getProxyUsername() != null && !lucasClientConfiguration.getProxyUsername().isEmpty() &&
	        	lucasClientConfiguration.getProxyPassword() != null && !lucasClientConfiguration.getProxyPassword().isEmpty()){
				builder.setDefaultCredentialsProvider(new CredentialsProvider() {
					// NT credentials are built once with no workstation or domain and returned for
					// every matching scope; setCredentials and clear do nothing, so the pair
					// cannot change later.
					private Credentials credentials = new NTCredentials(lucasClientConfiguration.getProxyUsername(), lucasClientConfiguration.getProxyPassword(), null, null);
					
			        @Override
			        public void setCredentials(AuthScope authScope, Credentials credentials) {
			        }
			        @Override
			        public Credentials getCredentials(AuthScope authScope) {
		        		//Credentials are only given for the configured authentication scheme (or for all schemes with "ALL")
		        		if(lucasClientConfiguration.getProxyAuthScheme() != null &&
		        			(lucasClientConfiguration.getProxyAuthScheme().toUpperCase().equals("ALL") ||
		        			authScope.getScheme().toUpperCase().equals(lucasClientConfiguration.getProxyAuthScheme().toUpperCase()))){
		        			return credentials;
		        		} else {
		        			return null;
		        		}
			                
			        }
			        @Override
			        public void clear() {
			        }
			    });
	        }
        }

        //LucasServerAuthRestAPI client
        if(serviceId.equals("LucasServerAuthRestAPI")){
        	// Authentication calls get their responses as returned, so a 401 there reaches the
        	// caller instead of starting the token-renewal redirect, which itself calls these
        	// endpoints.
        	builder.disableRedirectHandling();
        }
        
        CloseableHttpClient httpClient = builder.build();
        
        // Cached under the service id; a second call for the same id replaces the map entry
        // without closing the client it held.
        httpClients.put(serviceId, httpClient);
		return httpClient;
	}

	
	
	
	/**
	 * On 201 Created the ticket is the last path segment of the Location header: a value ending in
	 * "/tickets/TGT-1" yields "TGT-1"; any other status, or a missing header, ends in the error
	 * below.
	 */
	public String loginToLucas(String username, String crypt, String service) throws LucasAuthenticationError  {
		Response resp = null;
		if (restApiVersion == 1) {

			resp = getLucasAuthenticationService(LucasAuthenticationRestApiV1.class).login(username, crypt, service, true);
		
		} else if (restApiVersion == 2) {
				
			resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).login(username, crypt, service, true);
			
		} else {
			// Thrown before any request, so resp is set whenever the status check below runs.
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
		
		if (resp.getStatus() == HttpStatus.SC_CREATED) {
			for (retrofit.client.Header h: resp.getHeaders()) {
				if (h.getName() != null && h.getName().equals("Location")) {
					int pos = h.getValue().lastIndexOf('/');
					return h.getValue().substring(pos + 1);
				}
			}
		}
		// Reports 400 regardless of which status the server returned.
		throw new LucasAuthenticationError("Unsuccessful login", HttpStatus.SC_BAD_REQUEST, null);
	}
	
	/**
	 * Needs tgt to be set by a previous login; the body of the response is returned as the service
	 * ticket.
	 */
	public String getServiceTicket(String service) throws LucasAuthenticationError {
		Response resp = null;
		if (restApiVersion == 1) {
				
			resp = getLucasAuthenticationService(LucasAuthenticationRestApiV1.class).getServiceTicket(tgt, service);
		
		} else if (restApiVersion == 2) {
				
			resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getServiceTicket(tgt, service);
			
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
		
		return LucasClientUtil.getStringResponse(resp);
	}
		
	/**
	 * The JWT is checked against the server's OAuth profile; its exp claim is in seconds and is
	 * scaled to milliseconds, so an exp of 1000 becomes a Date 1000000 ms after the epoch.
	 */
	public AccessToken loginToOAuthApp(String jwtToken, String scope) throws LucasAuthenticationError {
		if (restApiVersion == 2) {
			String oauthToken = LucasClientUtil.getAuthoricationHeaderOAuthValue(jwtToken);
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getOAuthProfile(oauthToken);
			
			LucasClientUtil.validateScope(scope, resp);
			
			JsonObject jsonObject = (JsonObject)new JsonParser().parse(LucasClientUtil.getStringResponse(resp));
			String clientId = jsonObject.get("client_id").getAsString();
			String expiresAt = jsonObject.get("exp").getAsString();
			Date expirationTime = new Date(Long.valueOf(expiresAt) * 1000); 
			
			// No client secret is known for a JWT login, so renewMainAccessToken refuses this
			// token and logout revokes nothing for it.
			AccessToken at = new AccessToken(clientId, jwtToken, expirationTime, null, scope);
			
			// Fetches the profile a second time to check the client id and fill aUserInfo before
			// the token becomes the main token.
			validateAccesTokenAndGetAuthUserData(at.getToken(), clientId, scope);
			oauthTokenManager.setMainToken(at);
			return at;
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	
	/**
	 * Password grant for an OAuth client; the client secret goes into the resulting token so that
	 * renewMainAccessToken and logout can later use it.
	 */
	public AccessToken loginToOAuthApp(String username, String password, String clientId, String clientSecret, String scope) throws LucasAuthenticationError {
		if (restApiVersion == 2) {
			
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getAccessTokenForUserCredentials(clientId, username, password, scope);
			
			AccessToken at = LucasClientUtil.getAccessTokenResponse(resp, clientId, clientSecret, scope);
			validateAccesTokenAndGetAuthUserData(at.getToken(), clientId, scope);
			oauthTokenManager.setMainToken(at);
			return at;
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	
	
	/**
	 * A 401 from the first attempt triggers one renewal of the main token and a single retry; a
	 * second failure, or any other status, reaches the caller.
	 */
	public AccessToken getAccessTokenForOAuthApp(String clientId, String scope) throws LucasAuthenticationError {
		try {
			return getAccessTokenForOAuthAppInternal(clientId, scope);
		} catch (LucasAuthenticationError e) {
			if (e.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
				renewMainAccessToken();
				//Retry to get oauth app access token with refreshed access token
				return getAccessTokenForOAuthAppInternal(clientId, scope);
			}
			
			throw e;
		}
	}
	
	
	
	/**
	 * Uses the main token's refresh token with its client id and secret; the new token keeps the
	 * old client id, secret, refresh token and scope and takes only the token value and expiry
	 * from the response.
	 */
	public AccessToken renewMainAccessToken() throws LucasAuthenticationError {
		AccessToken oldToken = oauthTokenManager.getMainToken();
		if (oldToken == null) {
			throw new LucasAuthenticationError("User is not authenticated", HttpStatus.SC_UNAUTHORIZED, null);
		}
	
		// A main token without client id or secret cannot be refreshed, which covers tokens from
		// the JWT login.
		if (StringUtils.isEmpty(oldToken.getClientId()) || StringUtils.isEmpty(oldToken.getClientSecret())) {
			throw new LucasAuthenticationError("Access token cannot be renew because clientId or clientSecret is missing.", HttpStatus.SC_BAD_REQUEST, null);
		}
		
		
		
		if (restApiVersion == 2) {
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getAccessTokenForRefreshToken(oldToken.getClientId(), oldToken.getClientSecret(), oldToken.getRefreshToken(), oldToken.getScope());
			
			AccessToken accessToken = LucasClientUtil.getAccessTokenResponse(resp, 
					oldToken.getClientId(), null, oldToken.getScope());
			
			// Validates the new token against the profile without a scope, refreshing aUserInfo as
			// a side effect.
			validateAccesTokenAndGetAuthUserData(accessToken.getToken(), oldToken.getClientId(), null);
			
			AccessToken at = new AccessToken(oldToken.getClientId(), oldToken.getClientSecret(), accessToken.getToken(), 
					accessToken.getExpirationTime(), oldToken.getRefreshToken(), oldToken.getScope());
			
			oauthTokenManager.setMainToken(at);
			return at;
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	
	private AccessToken getAccessTokenForOAuthAppInternal(String clientId, String scope) throws LucasAuthenticationError {
		if (restApiVersion == 2) {
			// The tgt is preferred as the bearer value; only when it is null or empty is the main
			// OAuth token used, and with neither available the header is built from null.
			String token = tgt;
			if ((token == null || token.isEmpty()) && oauthTokenManager.getMainToken() != null) {
				token = oauthTokenManager.getMainToken().getToken();
			}
			String oauthToken = LucasClientUtil.getAuthoricationHeaderOAuthValue(token);
			
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getAccessTokenForOAuthApp(oauthToken, clientId, scope);
			AccessToken accessToken = LucasClientUtil.getAccessTokenResponse(resp, clientId, null, scope);
			
			// Stored so that getAccessToken and the redirect handler can later find it by client
			// id or by token value.
			oauthTokenManager.addToken(accessToken);
			return accessToken;
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	
	private void revokeOAuthToken(String clientId, String clientSecret, String token) throws LucasAuthenticationError {
		if (restApiVersion == 2) {
			// Revocation authenticates with HTTP Basic using the client credentials rather than a
			// bearer token.
			String oauthToken = LucasClientUtil.getBasicAuthoricationHeader(clientId, clientSecret);
			
			getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).revokeOAuthToken(oauthToken, token);
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	
	
	/**
	 * Client-credentials grant: username and password act as client id and secret, and the secret
	 * is kept in the token so it can be renewed and revoked later.
	 */
	public AccessToken loginOAuthClientCredentials(String username, String password) throws LucasAuthenticationError {
		if (restApiVersion == 2) {
			
			Response resp = getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).getAccessTokenForClientCredentials(username, password);
			
			AccessToken at = LucasClientUtil.getAccessTokenResponse(resp, username, password, null);
			validateAccesTokenAndGetAuthUserData(at.getToken(), username, null);
			oauthTokenManager.setMainToken(at);
			return at;
		} else {
			throw new InvalidLucasConfigurationError("Invalid REST API version");
		}
	}
	

	
	
	public void logout(){
		// Stopped first so the loop does not try to extend a tgt that is about to be destroyed.
		if (extendTGTExpirationTimeThread != null) {
			extendTGTExpirationTimeThread.stopRunning();
		}
        
		if(tgt != null) {
			if (restApiVersion == 1) {
					
				getLucasAuthenticationService(LucasAuthenticationRestApiV1.class).logout(tgt);
			
			} else if (restApiVersion == 2) {
				getLucasAuthenticationService(LucasAuthenticationRestApiV2.class).logout(tgt);
					
			} else {
				throw new InvalidLucasConfigurationError("Invalid REST API version");
			}
		}
		
		//Cancel main and oauth access tokens
		AccessToken mainToken = oauthTokenManager.getMainToken();
		// Every stored token, and its refresh token if present, is revoked with the main token's
		// client credentials; this needs a main token with a secret and must happen before
		// cleanLoginData empties the token manager.
		if (mainToken != null && !StringUtils.isEmpty(mainToken.getClientSecret())) {
			Iterator<AccessToken> it = oauthTokenManager.getAllTokens().iterator();
			while (it.hasNext()) {
				AccessToken at = it.next();
				
				revokeOAuthToken(mainToken.getClientId(), mainToken.getClientSecret(), at.getToken());
				if (at.getRefreshToken() != null) {
					revokeOAuthToken(mainToken.getClientId(), mainToken.getClientSecret(), at.getRefreshToken());
				}
			}
		}

		// Runs only when the steps above did not throw, since an error during server logout or
		// revocation propagates out of logout.
		cleanLoginData();
	}
	
	public void cleanLoginData(){
		aUserInfo = null;
		tgt = null;
		// Closing and clearing under the same lock as getHttpClient means the next request builds
		// a fresh client instead of reusing a closed one.
		synchronized (this) {
			for (HttpClient client : httpClients.values()) {
				if (client instanceof CloseableHttpClient) {
					try {
						((CloseableHttpClient) client).close();
					} catch (IOException e) {
						// A close failure is only logged, so the remaining clients are still
						// closed and the map is still cleared.
						LOGGER.warn("Error when HTTP client is closed: " + e.getMessage());
					}
				}
			}
			httpClients.clear();
		}
		oauthTokenManager.clearAll();
	}
	
	
	public boolean isTGTExpired(){
		// Goes through the server API proxy with the current tgt; the fallback value true is never
		// returned, since other results throw.
		Object service = getLucasServerRestAPI();

		boolean ret = true;
		if(service instanceof LucasServerRestApiV1){
			ret = ((LucasServerRestApiV1)service).isTGTExpired();
		} else if(service instanceof LucasServerRestApiV2){
			ret = ((LucasServerRestApiV2)service).isTGTExpired();
		} else {
			throw new InvalidRestApiError("Invalid Rest API version: v" + restApiVersion);
		}
		return ret;
	}
	
	/**
	 * Uses the dashboard admin API of the configured version, so it goes through the dashboard
	 * HTTP client and interceptor.
	 */
	public String pingServer(){
		String ret = null;
		if(restApiVersion == 1){
			ret = getDashboardRestAPI(LucasAdminRestApiV1.class).ping();
		} else if(restApiVersion == 2){
			ret = getDashboardRestAPI(LucasAdminRestApiV2.class).ping();
		} else {
			throw new InvalidRestApiError("Invalid Rest API version: v" + restApiVersion);
		}
		return ret;
	}

	
	
	/********************************************************************************
	 * 
	 * CAS Helpers
	 * 
	 ********************************************************************************/
	
	private LucasAUserInfo getAUser(String username){
		// Both versions map the raw response into the shared LucasAUserInfo model, so callers do
		// not depend on the API version.
		LucasAUserInfo ret = null;
		if(restApiVersion == 1){
			ret = LucasClientMapper.map(LucasAUserInfo.class, getDashboardRestAPI(LucasUserRestApiV1.class).getAUser(username));
		} else if(restApiVersion == 2){
			ret = LucasClientMapper.map(LucasAUserInfo.class, getDashboardRestAPI(LucasUserRestApiV2.class).getAUser(username));
		} else {
			throw new InvalidRestApiError("Invalid Rest API version: v" + restApiVersion);
		}
		return ret;
	}

	private LucasUserModel getUserById(String userId){
		LucasUserModel ret = null;
		if(restApiVersion == 1){
			ret = LucasClientMapper.map(LucasUserModel.class, getDashboardRestAPI(LucasUserRestApiV1.class).getById(userId));
		} else if(restApiVersion == 2){
			ret = LucasClientMapper.map(LucasUserModel.class, getDashboardRestAPI(LucasUserRestApiV2.class).getById(userId));
		} else {
			throw new InvalidRestApiError("Invalid Rest API version: v" + restApiVersion);
		}
		return ret;
	}

	/**
	 * All authentication proxies share the HTTP client cached as "LucasServerAuthRestAPI", which
	 * has redirects disabled; no request interceptor is set, so each call passes its own tickets
	 * or headers.
	 */
	private <T> T getLucasAuthenticationService(Class<T> service){
		LOGGER.debug(String.format("Lucas Rest Client building service #%s ...", service.getName()));
		
		HttpClient httpClient = getHttpClient("LucasServerAuthRestAPI");
		
		T ret = new RestAdapter.Builder()
		    .setClient(new ApacheClient(httpClient))		//set HTTP client implementation
		    .setEndpoint(lucasClientConfiguration.getLucasServerUrl()) 	//server url
		    .setConverter(gsonConverter)					//set message converter
		    .setErrorHandler(restErrorHandler)				//set error handler
		    .setLogLevel(RestAdapter.LogLevel.BASIC)		//bodies carry passwords, client secrets and tokens
		    .setLog(new HTTPRequestLogger())
		    .build().create(service);
		
		LOGGER.debug(String.format("Lucas Rest Client service #%s is built", service.getName()));
		return ret;
	}

	
	
	
	private LucasClientConfiguration validateConfig(LucasClientConfiguration config){
		// Builds a new configuration object instead of changing the caller's, so later edits to
		// the caller's object do not affect this client.
		LucasClientConfiguration ret = new LucasClientConfiguration();
		
		ret.setTrustedStorePath(validateManadatoryConfigParam(config.getTrustedStorePath(), "trusted store path"));
		ret.setTrustedStorePassword(validateManadatoryConfigParam(config.getTrustedStorePassword(), "trusted store password"));
		
		ret.setLucasServerUrl(validateManadatoryConfigParam(config.getLucasServerUrl(), "Lucas server URL"));
		ret.setLucasDashboardServerUrl(validateManadatoryConfigParam(config.getLucasDashboardServerUrl(), "Lucas Dashboard server URL"));
		ret.setLucasDashboardTrustedKey(config.getLucasDashboardTrustedKey());
		ret.setLucasDashboardRestPrefix(validateManadatoryConfigParam(config.getLucasDashboardRestPrefix(), "Lucas Dashboard Rest URL prefix"));
		
		ret.setLucasDashboardClientId(config.getLucasDashboardClientId());
		
		// Username and password are mandatory only for Basic dashboard authentication; for other
		// or missing auth types they are copied as given, possibly null.
		if (config.getLucasDashboardAuthType() != null && config.getLucasDashboardAuthType().equals(LucasClientConfiguration.LucasDashboardAuthType.Basic)) {
			ret.setLucasDashboardUsername(validateManadatoryConfigParam(config.getLucasDashboardUsername(), "Lucas Dashboard auth username"));
			ret.setLucasDashboardPassword(validateManadatoryConfigParam(config.getLucasDashboardPassword(), "Lucas Dashboard auth password"));
		} else {
			ret.setLucasDashboardUsername(config.getLucasDashboardUsername());
			ret.setLucasDashboardPassword(config.getLucasDashboardPassword());
		}

		ret.setLucasDashboardAuthType(config.getLucasDashboardAuthType());
		
		ret.setTimeoutInSec(config.getTimeoutInSec());
		ret.setHttpClientMaxConnections(config.getHttpClientMaxConnections());
		ret.setProxyHost(config.getProxyHost());
		ret.setProxyPort(config.getProxyPort());	
		ret.setProxyUsername(config.getProxyUsername());
		ret.setProxyPassword(config.getProxyPassword());
		ret.setProxyAuthScheme(config.getProxyAuthScheme());
		ret.setNonProxyHosts(config.getNonProxyHosts());
		
		ret.setExtendTGTExpirationTimePeriodInSec(config.getExtendTGTExpirationTimePeriodInSec());
		
		// A recall period is required only when keep-alive is on: an extension period of 600 with
		// a recall period of 0 throws, while an extension period of 0 accepts any recall period.
		if(config.getExtendTGTExpirationTimePeriodInSec() > 0){
			ret.setExtendTGTExpirationTimeRecallPeriodInSec(validateManadatoryConfigParam(Long.valueOf(config.getExtendTGTExpirationTimeRecallPeriodInSec()), "Extend TGT expiration time recall period in seconds"));
		} else {
			ret.setExtendTGTExpirationTimeRecallPeriodInSec(config.getExtendTGTExpirationTimeRecallPeriodInSec());
		}
		return ret;
	}
	
	private String validateManadatoryConfigParam(String param, String name){
		// Whitespace-only values count as missing, so "  " fails just like null.
		if(param == null || param.trim().length() == 0){
			throw new InvalidLucasConfigurationError("Mandatory configuration parameter '" + name + "' is missing");
		}
		return param;
	}
	
	private Long validateManadatoryConfigParam(Long param, String name){
		if(param == null){
			throw new InvalidLucasConfigurationError("Mandatory configuration parameter '" + name + "' is missing");
		} else if(param < 1){
			throw new InvalidLucasConfigurationError("Mandatory configuration parameter '" + name + "' value should be grater than 0");
		}
		return param;
	}
	
	private class AcceptCasAndOriginalServersCookiePolicy implements CookiePolicy {
		
		@Override
		public boolean shouldAccept(URI uri, HttpCookie cookie) {
			
			// Cookies from any URL that starts with the dashboard server URL are accepted even
			// when set for another domain; all other cookies follow the original-server rule.
			if(uri.toString().startsWith(lucasClientConfiguration.getLucasDashboardServerUrl())) {
				return true;
			}
			return ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie);
		}
	}
	
	/**
	 * Sends Retrofit's request and response logging to this class's logger at debug level.
	 */
	private class HTTPRequestLogger implements RestAdapter.Log {
		@Override
		public void log(String message) {
			LOGGER.debug(message);
		}
	}
	
	private static class DateDeserializer implements JsonDeserializer<Date>
	{
	    @Override
	    public Date deserialize(JsonElement json, Type typeOfT,
	            JsonDeserializationContext context) throws JsonParseException {
	    	// Reads the JSON value as epoch milliseconds: 86400000 becomes one day after the
	    	// epoch.
	    	if(json != null) {
	    		return new Date(json.getAsLong());
	    	}
	    	return null;
	    }
	}

	
	
	
	/**
	 * Repeatedly asks the server to extend the tgt: it sleeps the normal period after a success
	 * and the shorter recall period after a failure, until stopRunning is called.
	 */
	private static class ExtendTGTExpirationTimeThread implements Runnable {

		private final LucasClientInternal lucasClientInternal;
		
		private final long periodInSec;
		private final long recallPeriodInSec;
		
		/**
		 * Read and written only by the loop thread, so it needs no volatile, unlike keepRunning,
		 * which another thread sets.
		 */
		private boolean errorOccurs;
		private volatile boolean keepRunning;
		
		public ExtendTGTExpirationTimeThread(LucasClientInternal lucasClientInternal, long periodInSec, long recallPeriodInSec){
			this.lucasClientInternal = lucasClientInternal;
			this.periodInSec = periodInSec;
			this.recallPeriodInSec = recallPeriodInSec;
			
			errorOccurs = false;
			keepRunning = true;
		}
		
		@Override
		public void run() {
			// A period of zero or less ends the loop at once, which turns keep-alive off.
			if(this.periodInSec > 0){
				LOGGER.debug(ExtendTGTExpirationTimeThread.class.getSimpleName() + " will be executed every " + periodInSec + " sec");
				while (this.keepRunning) {
					try {
						// With period 300 and recall period 30, a failed extension is retried
						// after 30 s and a successful one waits 300 s.
						if(this.errorOccurs) {
							Thread.sleep(recallPeriodInSec * 1000);
						} else {
							Thread.sleep(periodInSec * 1000);
						}
					} catch (InterruptedException e) {
						// An interrupt only prints the stack trace; the loop then goes on, so
						// stopRunning is the way to end it.
						e.printStackTrace();
					}
					
					try {
						// Checked again after sleeping so that a loop stopped during its sleep
						// makes no more server calls.
						if (this.keepRunning) {
							LOGGER.debug(ExtendTGTExpirationTimeThread.class.getSimpleName() + " executed after " + periodInSec + " s");

							String ret = null;
							// A new proxy on every cycle picks up the tgt stored at that moment.
							Object lucasServerRestAPI = lucasClientInternal.getLucasServerRestAPI();
							if(lucasServerRestAPI instanceof LucasServerRestApiV1){
								ret = ((LucasServerRestApiV1)lucasServerRestAPI).extendTGTExpirationTime();
							}else if(lucasServerRestAPI instanceof LucasServerRestApiV2){
								ret = ((LucasServerRestApiV2)lucasServerRestAPI).extendTGTExpirationTime();
							}
							
							// Any reply other than "ok", ignoring case, or no reply at all, counts
							// as a failure and switches to the recall period.
							if(ret == null || !ret.toLowerCase().equals("ok")) {
								LOGGER.warn("Error when TGT expiration time is tried to be extended: " + ret + "\n New attempt will be tried in " + recallPeriodInSec + " s.");
								this.errorOccurs = true;
							} else {
								this.errorOccurs = false;
							}
						}
					} catch (Exception e) {
						// Exceptions from the call are logged and handled the same way as a failed
						// reply, so the loop keeps running.
						LOGGER.warn("Error when TGT expiration time is tried to be extended: " + e.getMessage() + "\n New attempt will be tried in " + recallPeriodInSec + " s.");
						this.errorOccurs = true;
					}
				}
			}
		}

		public void stopRunning(){
			// Takes effect after the current sleep ends, since the sleeping thread is not
			// interrupted.
			this.keepRunning = false;
		}
	}
}
