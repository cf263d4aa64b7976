package cct.lucas.client.v1.model;

import java.io.Serializable;
import java.util.List;

/**
 * A Lucas user as the v1 dashboard REST API returns it.
 */
public class LucasUserModelV1 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String firstName;
	private String lastName;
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

	public String getLastName() {
		return lastName;
	}

	/**
	 * The first plain mail, or null when the user has none.
	 */
	public String getPrimaryEmail() {
		return mails == null || mails.isEmpty() ? null : mails.get(0);
	}
}
