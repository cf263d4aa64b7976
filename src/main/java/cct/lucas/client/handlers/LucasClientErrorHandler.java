/*
 * Turns a Retrofit failure into a client-specific exception, which Retrofit then throws to the
 * caller. Network failures caused by an SSLException become LucasSSLException. Failures that carry
 * a response are first checked against a table of HTTP statuses that mean an authentication
 * problem. Requests to OAuth URLs always end as LucasAuthenticationError. Other responses become
 * LucasRestError when the body reads as LucasErrorInfo, or LucasSystemRestError with the raw body
 * when it does not. Anything else is returned unchanged as the original RetrofitError.
 */
package cct.lucas.client.handlers;

import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.error.LucasErrorInfo;
import cct.lucas.client.error.LucasRestError;
import cct.lucas.client.error.LucasSSLException;
import cct.lucas.client.error.LucasSystemRestError;
import cct.lucas.client.util.LucasClientUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LucasClientErrorHandler implements ErrorHandler {

	/**
	 * Standard HTTP statuses that the server uses for login and token outcomes.
	 */
	public static final int HTTP_CODE_C3D_INTERNAL_SERVER_ERROR = 500;
	public static final int HTTP_CODE_C3D_FORBIDDEN = 403;
	public static final int HTTP_CODE_C3D_INVALID_CREDENTIALS = 400;
	public static final int HTTP_CODE_C3D_TGT_NOT_FOUND = 404;
	
	public static final int HTTP_CODE_C3D_UNAUTHORIZED = 401;
	/**
	 * Server-specific statuses from 459 to 472, each mapped to a fixed message in
	 * handleErrorStatus.
	 */
	public static final int HTTP_CODE_C3D_INVALID_APP_TRUSTED_KEY = 459;
	public static final int HTTP_CODE_C3D_LUCAS_ACCOUNT_DISABLED = 460;
	public static final int HTTP_CODE_C3D_ACCOUNT_DISABLED = 461;
	public static final int HTTP_CODE_C3D_ACCOUNT_LOCKED = 462;
	public static final int HTTP_CODE_C3D_ACCOUNT_EXPIRED = 463;
	public static final int HTTP_CODE_C3D_PASSWORD_MUST_RESET = 464;
	public static final int HTTP_CODE_C3D_CREDENTIAL_EXPIRED = 465;
	public static final int HTTP_CODE_C3D_NOT_PERMITED_LOGIN_LOCATION = 466;
	public static final int HTTP_CODE_C3D_NOT_PERMITED_LOGIN_TIME = 467;
	public static final int HTTP_CODE_C3D_USER_NOT_APP_MEMBER = 468;
	public static final int HTTP_CODE_C3D_APP_ACCOUNT_DISABLED = 469;
	public static final int HTTP_CODE_C3D_LUCAS_ACCOUNT_NOT_FOUND = 470;
	public static final int HTTP_CODE_C3D_INVALID_APP_CLIENT_ID = 471;
	public static final int HTTP_CODE_C3D_USER_NOT_APP_SCOPE_MEMBER = 472;
	
	/**
	 * Server-specific statuses from 530 to 532; handleErrorStatus does not map them, so they
	 * follow the generic REST-error path.
	 */
	public static final int HTTP_CODE_C3D_MISSING_REQUEST_PARAMETER_EXCEPTION = 531;
	public static final int HTTP_CODE_C3D_FORM_EXCEPTION = 532;
	public static final int HTTP_CODE_C3D_SERVICE_EXCEPTION = 530;
	
	protected static final Logger LOGGER = LoggerFactory.getLogger(LucasClientErrorHandler.class.getCanonicalName());

	@Override
	public Throwable handleError(RetrofitError e) {

		// Only NETWORK gets its own handling; every other kind, HTTP errors included, goes to the
		// response-based branch.
		switch (e.getKind()) {
		case NETWORK:
			if (e.getCause() instanceof SSLException) {
				// Known JSSE messages are matched by suffix and replaced with a readable
				// explanation; any other SSL failure keeps its original message.
				if (e.getMessage().endsWith("the trustAnchors parameter must be non-empty")) {
					return new LucasSSLException("There is no any certificate in trusted keystore", e);
				} else if (e.getMessage().endsWith("unable to find valid certification path to requested target")) {
					return new LucasSSLException("There is no valid server certificate in trusted keystore", e);
				} else {
					return new LucasSSLException(e.getMessage(), e);
				}
			}
			// A network failure not caused by SSL reaches the final return and is given back
			// unchanged.
			break;
		default:
			String url = e.getUrl();
			// OAuth endpoints with a response always yield an authentication error, even when the
			// body cannot be parsed.
			if (url != null && e.getUrl().contains("/oauth") && e.getResponse() != null) {
				// The body is read into a String once, before parsing, so it can be logged or used
				// as the error message.
				String body = LucasClientUtil.getStringResponse(e.getResponse());
				Response response = e.getResponse();
				LucasAuthenticationError lucasAuthenificationError = null;
				try {
					// For example, a 500 whose body is {"status":462} becomes the "account locked"
					// error. A 500 whose body has no numeric status leaves the error null and
					// falls to the generic authentication error below.
					if (response.getStatus() == HTTP_CODE_C3D_INTERNAL_SERVER_ERROR) {
						// a 500 response may carry the actual error status in its JSON body
						JsonElement element = new JsonParser().parse(body);
						if (element.isJsonObject()) {
							if (element.getAsJsonObject().has("status")) {
								int status = element.getAsJsonObject().get("status").getAsInt();
								lucasAuthenificationError = handleErrorStatus(status, e, body);
							}
						}						
					} else {
						// Any non-500 status is looked up directly, so a 401 from an OAuth
						// endpoint becomes an authentication error whose message is the body.
						lucasAuthenificationError = handleErrorStatus(response.getStatus(), e, body);
					}
				} catch (Exception exc) {
					LOGGER.error("Error while parsing OAuth error: " + body, exc);
				} 
				// An unmapped status, such as 403 or 500 without a usable body, still gives
				// LucasAuthenticationError carrying the raw body and the HTTP status.
				if (lucasAuthenificationError == null) {
					return new LucasAuthenticationError(body, response.getStatus(), e);
				} else {
					return lucasAuthenificationError;
				}
				
			} else if (e.getResponse() != null) {
				Response response = e.getResponse();
				String body = LucasClientUtil.getStringResponse(response);
				// Authentication statuses are checked before the body is parsed, so a 400 on any
				// endpoint is reported as invalid credentials.
				LucasAuthenticationError lucasAuthenificationError = handleErrorStatus(response.getStatus(), e, body);
				if (lucasAuthenificationError != null) {
					return lucasAuthenificationError;
				}
				LucasErrorInfo lucasErrorInfo = null;
				// Conversion failures are swallowed on purpose, so a body in an unknown format
				// falls to the raw-body LucasSystemRestError below.
				try {
					lucasErrorInfo = (LucasErrorInfo) e.getBodyAs(LucasErrorInfo.class);
				} catch (Exception exc) {					
				}
				if (lucasErrorInfo == null) {
					return new LucasSystemRestError(body, response.getStatus(), e);
				} else {
					return new LucasRestError(lucasErrorInfo, e.getResponse().getStatus(), e);
				}
			}
			break;
		}
		// Reached when there is no response to inspect, for example a non-SSL network error; the
		// original RetrofitError is returned.
		return e;
	}
	/**
	 * Maps a status to an authentication error or returns null. For example, 462 gives "This
	 * account has been locked." Only 401 uses the response body as its message; 403 and 500 are
	 * not mapped, so callers must handle null.
	 */
	private LucasAuthenticationError handleErrorStatus(int status, Exception e, String errorDescription) {		
		if (status == HTTP_CODE_C3D_INVALID_CREDENTIALS) {
			return new LucasAuthenticationError("Invalid credentials", status, e);
		} else if (status == HTTP_CODE_C3D_TGT_NOT_FOUND){
			return new LucasAuthenticationError("Invalid TGT token", status, e);
		} else if (status == HTTP_CODE_C3D_INVALID_APP_TRUSTED_KEY){
			return new LucasAuthenticationError("Invalid Application Trusted key", status, e);
		} else if (status == HTTP_CODE_C3D_LUCAS_ACCOUNT_DISABLED){
			return new LucasAuthenticationError("The Lucas account has been disabled", status, e);
		} else if (status == HTTP_CODE_C3D_ACCOUNT_DISABLED){
			return new LucasAuthenticationError("This account has been disabled.", status, e);
		} else if (status == HTTP_CODE_C3D_ACCOUNT_LOCKED){
			return new LucasAuthenticationError("This account has been locked.", status, e);
		} else if (status == HTTP_CODE_C3D_ACCOUNT_EXPIRED){
			return new LucasAuthenticationError("This account has been expired.", status, e);
		} else if (status == HTTP_CODE_C3D_PASSWORD_MUST_RESET){
			return new LucasAuthenticationError("Your password must be reset.", status, e);
		} else if (status == HTTP_CODE_C3D_CREDENTIAL_EXPIRED){
			return new LucasAuthenticationError("Your credential has been expired.", status, e);
		} else if (status == HTTP_CODE_C3D_NOT_PERMITED_LOGIN_LOCATION){
			return new LucasAuthenticationError("Your account is forbidden to login from this workstation.", status, e);
		} else if (status == HTTP_CODE_C3D_NOT_PERMITED_LOGIN_TIME){
			return new LucasAuthenticationError("Your account is forbidden to login at this time.", status, e);
		} else if (status == HTTP_CODE_C3D_USER_NOT_APP_MEMBER){
			return new LucasAuthenticationError("You are not the application user.", status, e);
		} else if (status == HTTP_CODE_C3D_USER_NOT_APP_SCOPE_MEMBER){
			return new LucasAuthenticationError("You are not the application scope user.", status, e);
		} else if (status == HTTP_CODE_C3D_APP_ACCOUNT_DISABLED){
			return new LucasAuthenticationError("The Application account has been disabled", status, e);
		} else if (status == HTTP_CODE_C3D_LUCAS_ACCOUNT_NOT_FOUND){
			return new LucasAuthenticationError("The Lucas account not found", status, e);
		} else if (status == HTTP_CODE_C3D_INVALID_APP_CLIENT_ID){
			return new LucasAuthenticationError("Invalid Application Client id", status, e);
		} else if (status == HTTP_CODE_C3D_UNAUTHORIZED){
			return new LucasAuthenticationError(errorDescription, status, e);
		}
		return null;
	}
}
