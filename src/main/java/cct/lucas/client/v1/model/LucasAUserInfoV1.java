/*
 * Holds what getAUser returns: a login email, the matching user model, an application id and an
 * application user id string. Every field starts null and is filled through its setter.
 */
package cct.lucas.client.v1.model;

public class LucasAUserInfoV1 {
	private String aUserLoginEmail;
	private LucasUserModelV1 aUser;
	private Long aApplicationId;
	private String aApplicationUserId;

	/**
	 * A no-argument constructor lets a reflective deserializer create the object before it calls
	 * the setters.
	 */
	public LucasAUserInfoV1() {

	}

	public String getAUserLoginEmail() {
		return aUserLoginEmail;
	}

	public void setAUserLoginEmail(String userEmail) {
		this.aUserLoginEmail = userEmail;
	}

	public LucasUserModelV1 getAUser() {
		return aUser;
	}

	public void setAUser(LucasUserModelV1 aUser) {
		this.aUser = aUser;
	}

	public Long getAApplicationId() {
		return aApplicationId;
	}

	public void setAApplicationId(Long aApplicationId) {
		this.aApplicationId = aApplicationId;
	}

	public String getAApplicationUserId() {
		return this.aApplicationUserId;
	}

	public void setAApplicationUserId(String userId) {
		this.aApplicationUserId = userId;
	}
}
