package selveria.c3d.security.cas.common;

import cct.lucas.client.v1.model.LucasAppGroupModelV1;
import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.cloud.common.client.connection.base.ICloudConnection;

import com.selveria.c3d.core.context.IContextObject;

import java.io.InputStream;
import java.util.List;

public interface ICASRestClient {
	
	public static final String ID = "CAS_REST_CLIENT";

	/**
	 * Authenticate user without using user or token password
	 * 
	 * @param link link of user to be authenticated
	 * @return authenticated user
	 * @throws Exception exception
	 */
	public LucasUserModelV1 authenticateUser(String link) throws Exception;

	public void applyConfiguration() throws CCASException;

	public void applyCloudConfiguration(String url, String login, boolean secure);

	public void useCloudConfiguration() throws CCASException;

	public boolean testCloudConnection(String url, String login, String password, boolean secure);

	/**
	 * Returns login page url
	 * 
	 * @return login page url
	 */
	public String getLoginPageUrl();

	public void refreshLucasServices();

	/**
	 * Returns authenticated user
	 * 
	 * @return authenticated user
	 */
	public LucasUserModelV1 getAuthenticatedUser();

	/**
	 * Reloads authenticated user
	 * 
	 * @return authenticated user
	 */
	public LucasUserModelV1 reloadAuthenticatedUser();

	public boolean isTokenOK();

	public boolean saveCloudConfiguration(String name, String serverUrl, String user, boolean saveLogin, boolean remindMe);

	/**
	 * Gets cloud connection data
	 * 
	 * @return connection data
	 */
	public ICloudConnection getCloudConnectionData();

	/**
	 * Add user event listener
	 * 
	 * @param listener user listener
	 */
	public void addUserEventListener(ICASUserListener listener);

	/**
	 * Add user event listener with the given priority
	 * 
	 * @param listener user listener
	 * @param priority listener priority
	 */
	public void addUserEventListener(ICASUserListener listener, int priority);

	/**
	 * Removes user event listener
	 * 
	 * @param listener user listener
	 */
	public void removeUserEventListener(ICASUserListener listener);

	public String getUserToken();

	public LucasUserModelV1 authenticateUser(String userName, String userPassword) throws Exception;

	/**
	 * Log out from CAS
	 */
	public void logout();

	/**
	 * Log in to application with given application code
	 * 
	 * @param applicationCode application code
	 * @throws Exception
	 */
	public void loginToApplication(String applicationCode) throws Exception;

	/**
	 * Log in to application with given application id
	 * 
	 * @param applicationId application id
	 * @throws Exception
	 */
	public void loginToApplication(Long applicationId) throws Exception;

	/**
	 * Returns logged in user login
	 * 
	 * @return user login
	 */
	public String getUserLogin();

	/**
	 * Returns logged in user details link
	 * 
	 * @return user details link
	 */
	public String getUserDetailsLink();

	/**
	 * Saves user token
	 * 
	 * @param userToken
	 */
	public void saveUserTokenToFile(String userToken, String fileUrl);

	public String getDashboardURL();

	public InputStream getUserAvatar(String user);

	/**
	 * Logs out from application
	 */
	public void logoutOfCurrentApplication();

	/**
	 * Read user token from file
	 * 
	 * @return user token
	 */
	public String readUserTokenFromFile(String path);

	/**
	 * Delete user token file
	 */
	public void deleteUserToken();

	/**
	 * Returns user groups list
	 * 
	 * @return user groups list
	 */
	public List<LucasAppGroupModelV1> getUserGroups();

	/**
	 * Fires CAS User Event
	 * 
	 * @param type event type
	 * @param object event object
	 */
	public void fireCasEvent(int type, Object object);

	/**
	 * Gets cloud service
	 * 
	 * @param clazz
	 * @return cloud service
	 */
	public <T> T getCloudService(Class<T> clazz);

	/**
	 * Gets dashboard service
	 * 
	 * @param clazz
	 * @return dashboard service
	 */
	public <T> T getDashboardService(Class<T> clazz);

	public static final String COOKIE_PATH = "/lucas/";
	public static final String TOKEN_NAME = "TGC";
	
	public void setProxyManager(IContextObject proxyManager);

	void applyConfiguration(String serverUrl, String securityServer, boolean useSecurityServer, String user,
			String password) throws Exception;

	String getServerURL();
	
	/**
	 * Serialize the token of C3D database.
	 * 
	 * @param token
	 * @return
	 */
	String encode(String token);
	
	/**
	 * Deserialize the token of LuCAS to the C3D token.
	 * 
	 * @param token
	 * @return
	 */
	String decode(String token);
}
