/*
 * Mirrors a user record of the v2 API, using the same field names as LucasUserModel so
 * LucasClientMapper can copy one into the other through JSON.
 */
package cct.lucas.client.v2.model;

import java.io.Serializable;
import java.util.List;

/**
 * A Lucas user as the v2 dashboard REST API returns it.
 */
public class LucasUserModelV2 implements Serializable {

    /**
     * A fixed value lets serialized instances be read back after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String userId;
    private String firstName;
    private String lastName;
    /**
     * Each mail list may be null when the API sent none; the getters below return the list itself,
     * not a copy.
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

    public String getLastName() {
        return lastName;
    }

    public List<String> getMails() {
        return mails;
    }

    public List<String> getMailsFacebook() {
        return mailsFacebook;
    }

    public List<String> getMailsGoogle() {
        return mailsGoogle;
    }

    public List<String> getMailsLinkedin() {
        return mailsLinkedin;
    }
}
