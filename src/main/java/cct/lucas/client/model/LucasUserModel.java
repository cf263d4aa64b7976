/*
 * Carries a user's id, first and last name and mail lists in one form for both the v1 and v2 APIs.
 * LucasClientMapper fills it by field name through Gson.
 */
package cct.lucas.client.model;

import java.util.List;

/**
 * Version-independent user, filled from the v1 or v2 user model by LucasClientMapper.
 */
public class LucasUserModel {

	private String userId;
	private String firstName;
	private String lastName;
	/**
	 * The mail lists have no accessors here; Gson writes them directly, so they stay null when the
	 * source has none.
	 */
	private List<String> mails;
	private List<String> mailsFacebook;
	private List<String> mailsGoogle;
	private List<String> mailsLinkedin;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
