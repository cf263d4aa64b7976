/*
 * Holds what LucasUserRestApiV2.register returns: the account status as a string, an activation
 * URL and the new user id. All three are plain Strings with no checks, and each stays null until
 * set.
 */
package cct.lucas.client.v2.model;

public class LucasRegisteredUserModelV2 {

    private String accountStatus;

    private String activationUrl;

    private String userId;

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
