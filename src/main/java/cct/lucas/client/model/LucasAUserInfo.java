/*
 * Holds the signed-in user's identity, application id and application user id, auth type, and
 * group and role names as plain fields. LucasClientMapper fills it by copying same-named fields
 * through Gson, so a field renamed here simply stays unset after mapping.
 */
package cct.lucas.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The authenticated user as the client keeps it, from a v1/v2 aUser call or an OAuth profile. The
 * field names match LucasAUserInfoV1/V2, so LucasClientMapper copies them.
 */
public class LucasAUserInfo {

	private String aUserLoginEmail;
	private LucasUserModel aUser;
	private Long aApplicationId;
	private String aApplicationUserId;
	private String authType;
	/**
	 * Groups and roles start as empty lists and have no setters, so callers add to the list the
	 * getter returns. Gson leaves null fields out of its JSON by default, so a null list in the
	 * mapped source keeps this empty one.
	 */
	private List<String> groups = new ArrayList<String>();
	private List<String> roles = new ArrayList<String>();

	public String getAUserLoginEmail() {
		return aUserLoginEmail;
	}

	public void setAUserLoginEmail(String aUserLoginEmail) {
		this.aUserLoginEmail = aUserLoginEmail;
	}

	public LucasUserModel getAUser() {
		return aUser;
	}

	public void setAUser(LucasUserModel aUser) {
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

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public List<String> getGroups() {
		return groups;
	}

	public List<String> getRoles() {
		return roles;
	}
}
