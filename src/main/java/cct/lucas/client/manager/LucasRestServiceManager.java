/*
 * Keeps the registry of external REST services the client may call. Each service is stored as an
 * ExternalRestServiceModel and indexed by service name, by URL, and by either its trusted key or
 * its OAuth client id. Login flows call init to register the dashboard service and then register
 * further services; clean empties all indexes on logout. Lookups serve two uses: building API
 * proxies through LucasClientInternal and finding the trusted key for an outgoing request URL.
 */
package cct.lucas.client.manager;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.LucasClientInternal;
import cct.lucas.client.error.LucasAuthenticationError;
import cct.lucas.client.error.RestServiceNotExistError;
import cct.lucas.client.model.ExternalRestServiceModel;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LucasRestServiceManager {

    protected static final Logger LOGGER =
        LoggerFactory.getLogger(LucasRestServiceManager.class.getCanonicalName());

    private LucasClientInternal lucasClientInternal = null;
    /**
     * Primary index by service name. The three maps below hold the same model objects under other
     * keys and must be updated together.
     */
    private Map<String, ExternalRestServiceModel> externalRestServices = new HashMap<>();
    private Map<String, ExternalRestServiceModel> externalRestServicesByTrustedKey =
        new HashMap<>();
    private Map<String, ExternalRestServiceModel> externalRestServicesByUrl =
        new HashMap<>();
    private Map<String, ExternalRestServiceModel> externalRestServicesByClientId =
        new HashMap<>();

    private final ComponentsManager componentsManager;

    public LucasRestServiceManager(ComponentsManager componentsManager) {
        this.componentsManager = componentsManager;
        this.componentsManager.addComponent(LucasRestServiceManager.class, this);
    }

    /**
     * Add to the list of Service - Lucas Dashboard
     */
    public void init() {
        getLucasClientInternal();
        LucasClientConfiguration lucasClientConfiguration =
            lucasClientInternal.getLucasClientConfiguration();
        String url = lucasClientConfiguration.getLucasDashboardServerUrl()
            + lucasClientConfiguration.getLucasDashboardRestPrefix();
        String clientId = lucasClientConfiguration.getLucasDashboardClientId();

        // A non-empty dashboard client id selects OAuth registration with a null secret; otherwise
        // the dashboard trusted key is used, even if it is null.
        if ((clientId != null) && !clientId.isEmpty()) {
            String serviceName = "LucasDashboardRestAPI";
            registerExternalOAuthRestService(serviceName, clientId, url, null);
        } else {
            String serviceName = "LucasDashboardRestAPI";
            String trustedKey = lucasClientConfiguration.getLucasDashboardTrustedKey();
            registerExternalRestService(serviceName, trustedKey, url);
        }
    }

    public void clean() {
        externalRestServices.clear();
        externalRestServicesByTrustedKey.clear();
        externalRestServicesByUrl.clear();
        externalRestServicesByClientId.clear();
    }

    /**
     * A trusted-key service goes into the name, trusted-key and URL indexes but never into the
     * client-id index; a repeated key replaces the earlier entry in each of those maps.
     */
    public void registerExternalRestService(String serviceName, String trustedKey,
        String url) throws LucasAuthenticationError {
        ExternalRestServiceModel extRestService = new ExternalRestServiceModel(serviceName,
            url, trustedKey, null, null);
        externalRestServices.put(serviceName, extRestService);
        externalRestServicesByTrustedKey.put(trustedKey, extRestService);
        externalRestServicesByUrl.put(url, extRestService);
    }

    public void registerExternalOAuthRestService(String serviceName, String clientId,
        String url, String secret)
        throws LucasAuthenticationError {
        ExternalRestServiceModel extRestService = new ExternalRestServiceModel(serviceName,
            url, null, clientId, secret);
        externalRestServices.put(serviceName, extRestService);
        externalRestServicesByClientId.put(clientId, extRestService);
        externalRestServicesByUrl.put(url, extRestService);
    }

    /**
     * Removes the model from the name index, then removes the entry holding that same model from
     * each secondary index through its values view; an unknown name changes nothing.
     */
    public void deregisterExternalRestService(String serviceName) {
        ExternalRestServiceModel model = externalRestServices.remove(serviceName);
        if (model != null) {
            externalRestServicesByTrustedKey.values().remove(model);
            externalRestServicesByClientId.values().remove(model);
            externalRestServicesByUrl.values().remove(model);
        }
    }

    public ExternalRestServiceModel getExternalRestService(String serviceName) {
        return externalRestServices.get(serviceName);
    }

    public ExternalRestServiceModel getExternalRestServiceByOAuthClientId(
        String clientId) {
        return externalRestServicesByClientId.get(clientId);
    }

    /**
     * True only for a registered service whose client id is non-null and non-empty.
     */
    public boolean isExternalRestServiceOAuth(String serviceName) {
        ExternalRestServiceModel model = externalRestServices.get(serviceName);
        if ((model != null) && (model.getClientId() != null) && !model.getClientId().isEmpty()) {
            return true;
        }
        return false;
    }

    public String getRestServiceTrustedKeyForRequestUrl(String url) {
        for (String servUrl : externalRestServicesByUrl.keySet()) {
            if (url.startsWith(servUrl)) {
                ExternalRestServiceModel model = externalRestServicesByUrl.get(servUrl);
                return model.getTrustedKey();
            }
        }
        return null;
    }

    /**
     * Throws RestServiceNotExistError for an unknown serviceID; otherwise LucasClientInternal
     * builds the API from the service's REST URL prefix.
     */
    public <T> T getRestAPI(String serviceID, Class<T> serviceInterface) {
        LOGGER.debug(String.format("Lucas Rest Client (%s) building service #%s ...",
            serviceID,
            serviceInterface.getName()));
        getLucasClientInternal();
        ExternalRestServiceModel extRestService = externalRestServices.get(serviceID);
        if (extRestService == null) {
            throw new RestServiceNotExistError("There is no registered Rest Service for id: " + serviceID);
        }
        T api = lucasClientInternal.getRestAPI(serviceID, extRestService.getRestUrlPrefix(),
            serviceInterface);
        LOGGER.debug(String.format("Lucas Rest Client (%s) service #%s is built",
            serviceID,
            serviceInterface.getName()));
        return api;
    }

    private void getLucasClientInternal() {
        if (lucasClientInternal == null) {
            lucasClientInternal =
                componentsManager.getComponent(LucasClientInternal.class);
        }
    }

}
