/*
 * Holds the reply from register: the new user id, an activation URL and the account status, all
 * strings. With no constructor declared, Java supplies a public no-argument one.
 */
package cct.lucas.client.v1.model;

public class LucasRegisteredUserModelV1 {

	private String userId;
	private String activationUrl;
	private String accountStatus;

	public String getAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(String accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getActivationUrl() {
		return activationUrl;
	}

	public void setActivationUrl(String activationUrl) {
		this.activationUrl = activationUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
