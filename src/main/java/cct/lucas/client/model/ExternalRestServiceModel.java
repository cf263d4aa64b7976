package cct.lucas.client.model;

/**
 * A REST service registered with the client: its URL prefix and either a CAS trusted key or an
 * OAuth client id and secret.
 */
public class ExternalRestServiceModel {

	private final String serviceName;
	private final String restUrlPrefix;
	private final String trustedKey;
	private final String clientId;
	private final String secret;
	private String scope;

	public ExternalRestServiceModel(String serviceName, String restUrlPrefix, String trustedKey, String clientId, String secret) {
		this.serviceName = serviceName;
		this.restUrlPrefix = restUrlPrefix;
		this.trustedKey = trustedKey;
		this.clientId = clientId;
		this.secret = secret;
	}

	public String getRestUrlPrefix() {
		return restUrlPrefix;
	}

	public String getTrustedKey() {
		return trustedKey;
	}

	public String getClientId() {
		return clientId;
	}

	public String getScope() {
		return scope;
	}

	public boolean isOauth() {
		return clientId != null && !clientId.isEmpty();
	}
}
