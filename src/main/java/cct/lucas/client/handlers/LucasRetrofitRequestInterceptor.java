/*
 * Runs before each Retrofit request made for one registered REST service. It logs the full request
 * URL, then picks at most one Authorization header from components looked up in the
 * ComponentsManager at call time. Basic authentication, when configured, takes precedence.
 * Otherwise a service marked OAuth gets a Bearer access token, and any other service gets the
 * client's TGT with the "Lucas" scheme. If no credential is available, no header is added.
 */
package cct.lucas.client.handlers;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.LucasClientInternal;
import cct.lucas.client.manager.ComponentsManager;
import cct.lucas.client.manager.LucasRestServiceManager;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.model.ExternalRestServiceModel;
import cct.lucas.client.util.LucasClientUtil;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RequestInterceptor;

public class LucasRetrofitRequestInterceptor implements RequestInterceptor {

	protected static final Logger LOGGER = LoggerFactory.getLogger(LucasRetrofitRequestInterceptor.class.getCanonicalName());

	private final String restServiceId;
	/**
	 * Used on every request to fetch the current configuration, client and service registry, so
	 * changes to them apply to later requests.
	 */
	private final ComponentsManager componentsManager;

	public LucasRetrofitRequestInterceptor(String restServiceId,ComponentsManager componentsManager) {
		this.restServiceId=restServiceId;
		this.componentsManager=componentsManager;
	}

	@Override
	public void intercept(RequestInterceptor.RequestFacade request) {

		// logs the request URL read from the facade's private fields
		try{				
			// The URL parts are private fields of Retrofit's facade, so they are read by
			// reflection. Any failure is only printed, and the request continues without the log
			// line.
			Field field= request.getClass().getDeclaredField("apiUrl");
			field.setAccessible(true);
			String apiUrl = (String) field.get(request);
			field= request.getClass().getDeclaredField("relativeUrl");
			field.setAccessible(true);
			String realativeUrl=(String) field.get(request);
			LOGGER.debug(apiUrl+realativeUrl);
		}catch (Exception e)
		{
			e.printStackTrace();
		}

		LucasClientConfiguration lucasClientConfiguration = componentsManager.getComponent(LucasClientConfiguration.class);
		// A null auth type is treated as not Basic, so the token-based branch is used.
		if (lucasClientConfiguration.getLucasDashboardAuthType() != null && lucasClientConfiguration.getLucasDashboardAuthType().equals(LucasClientConfiguration.LucasDashboardAuthType.Basic)) {
			request.addHeader("Authorization", getBasicAuthoricationHeader(lucasClientConfiguration));
			LOGGER.debug("Setting Authorization Header - Basic authentication");
		}else{
			LucasClientInternal lucasClientInternal = componentsManager.getComponent(LucasClientInternal.class);
			LucasRestServiceManager lucasRestServiceManager = componentsManager.getComponent(LucasRestServiceManager.class);
			// Looked up by the id given at construction; null for an unregistered id, which leads
			// to the TGT branch.
			ExternalRestServiceModel externalRestService = lucasRestServiceManager.getExternalRestService(restServiceId);

			if (externalRestService != null && externalRestService.isOauth()) {
				AccessToken at = lucasClientInternal.getAccessToken(externalRestService.getClientId(), externalRestService.getScope());
				// The token is fetched for the service's client id and scope; if none comes back,
				// the request goes without any header.
				if (at != null) {
					request.addHeader("Authorization", "Bearer " + at.getToken());
					LOGGER.debug("Setting Authorization Header - OAuth2 authentication");
				}		    
			} else if (lucasClientInternal.getTgt() != null) {
				request.addHeader("Authorization", "Lucas " + lucasClientInternal.getTgt());
				LOGGER.debug("Setting Authorization Header - Lucas authentication");
			}
		}
	}
	private String getBasicAuthoricationHeader(LucasClientConfiguration lucasClientConfiguration) {
		return LucasClientUtil.getBasicAuthoricationHeader(lucasClientConfiguration.getLucasDashboardUsername(), lucasClientConfiguration.getLucasDashboardPassword());
	}
}
