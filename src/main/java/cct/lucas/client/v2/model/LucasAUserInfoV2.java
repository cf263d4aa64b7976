/*
 * Holds the result of LucasUserRestApiV2.getAUser: a login email, the full user model, an
 * application id and an application-side user id. Each is nullable, and the class has no logic
 * beyond getters and setters.
 */
package cct.lucas.client.v2.model;

public class LucasAUserInfoV2 {

    private String aUserLoginEmail;

    private LucasUserModelV2 aUser;

    /**
     * Boxed Long, so a missing id stays null rather than zero.
     */
    private Long aApplicationId;

    private String aApplicationUserId;

    public String getAUserLoginEmail() {
        return aUserLoginEmail;
    }

    public void setAUserLoginEmail(String aUserLoginEmail) {
        this.aUserLoginEmail = aUserLoginEmail;
    }

    public LucasUserModelV2 getAUser() {
        return aUser;
    }

    public void setAUser(LucasUserModelV2 aUser) {
        this.aUser = aUser;
    }

    public Long getAApplicationId() {
        return aApplicationId;
    }

    public void setAApplicationId(Long aApplicationId) {
        this.aApplicationId = aApplicationId;
    }

    public String getAApplicationUserId() {
        return aApplicationUserId;
    }

    public void setAApplicationUserId(String aApplicationUserId) {
        this.aApplicationUserId = aApplicationUserId;
    }
}
