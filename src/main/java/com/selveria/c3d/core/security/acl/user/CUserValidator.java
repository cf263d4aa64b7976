/*
 * Static checks for user account fields, each throwing a CSecurityException with a localized
 * message on the first rule that fails and returning normally otherwise. Login, password and
 * prefix share one pattern: a blank test, then a length cap. Names and email add a
 * case-insensitive regex match. All checks are independent and need no call order.
 */
package com.selveria.c3d.core.security.acl.user;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.acl.exception.CSecurityException;

import com.selveria.c3d.core.log.ILog;

import java.util.regex.Pattern;

public class CUserValidator {

    /**
     * Length caps compare against the untrimmed string, so spaces count toward the limit.
     */
    private static final int MAX_LOGIN_LENGTH = 16;
    private static final int MAX_NAME_LENGTH = 32;
    private static final int MIDDLE_INITIAL_LENGTH = 1;
    private static final int MAX_PASSWORD_LENGTH = 32;
    private static final int MAX_PREFIX_LENGTH = 5;
    private static final int MAX_DOMAIN_LENGTH = 50;

    /**
     * The whole string must match: one or more letters first, then letters, digits, underscore,
     * hyphen, dot or whitespace, so "Mary-Ann O.Neil" passes and "1Bob" fails.
     */
    private static final String VALID_NAME_FORMAT = "^[a-zA-Z]+[a-zA-Z0-9\\_\\-\\.\\s]*";
    private static final String VALID_EMAIL_FORMAT = "^[\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

    /**
     * Compiled once and shared by all calls; CASE_INSENSITIVE lets the upper-case-only final label
     * accept lower-case domains.
     */
    private static final Pattern NAME_PATTERN = java.util.regex.Pattern.compile(VALID_NAME_FORMAT, Pattern.CASE_INSENSITIVE);
    private static final Pattern EMAIL_PATTERN = java.util.regex.Pattern.compile(VALID_EMAIL_FORMAT, Pattern.CASE_INSENSITIVE);

    public static void validateLogin(String login) throws CSecurityException {
        // Trimming before the empty test treats an all-space login as blank, and the null test
        // must come first so trim is never called on null.
        if (login == null || login.trim().equalsIgnoreCase("")) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Login cannot be blank"));
            throw e;
        }

        // A 17-character login fails, and a 16-character one passes.
        if (login.length() > MAX_LOGIN_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Login should not be longer than {0} characters", MAX_LOGIN_LENGTH));
            throw e;
        }
    }

    public static void validateFirstName(String firstName) throws CSecurityException {
        validateName(firstName, CI18n.getString("First Name"));
    }

    public static void validateLastName(String lastName) throws CSecurityException {
        validateName(lastName, CI18n.getString("Last Name"));
    }

    /**
     * Shared by the first and last name checks, with the localized label inserted into each
     * message. The blank test runs first so the matcher never sees null. The format check runs
     * before the length check, so a 40-character valid name fails on length only.
     */
    private static void validateName(String name, String labelName) throws CSecurityException {
        if (name == null || name.trim().equalsIgnoreCase("")) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("{0} cannot be blank", labelName));
            throw e;
        }

        java.util.regex.Matcher nameMatcher = NAME_PATTERN.matcher(name);

        if (!nameMatcher.matches()) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Invalid {0} format", labelName));
            e.setMessageDetail(CI18n.getString("Valid {0}s should start with a word character and cannot contain \n" +
                    "any non-word except for the following characters: {1}", labelName, "\n   Space, \n   dot(.), \n   hyphen(_), \n   dash(-)"));
            throw e;
        }

        if (name.length() > MAX_NAME_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("{0} should not be longer than {1} characters", labelName, MAX_NAME_LENGTH));
            throw e;
        }
    }

    /**
     * Only presence and a 32-character cap are enforced; content is not checked.
     */
    public static void validatePassword(String password) throws CSecurityException {
        if (password == null || password.trim().equalsIgnoreCase("")) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Password cannot be blank"));
            throw e;
        }

        if (password.length() > MAX_PASSWORD_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Password should not be longer than {0} characters", MAX_PASSWORD_LENGTH));
            throw e;
        }
    }

    public static void validateDomain(String domain) throws CSecurityException {
    }

    /**
     * A null badge passes, and a non-null one fails when longer than 50 characters.
     */
    public static void validateBadge(String badge) throws CSecurityException {
        if (badge != null && badge.length() > MAX_DOMAIN_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Badge should not be longer than {0} characters", MAX_DOMAIN_LENGTH));
            throw e;
        }
    }

    /**
     * Unlike the other checks, both failures here also set a warning icon, the ILog.WARNING log
     * tag and a localized "Warning" title.
     */
    public static void validateEmail(String email) throws CSecurityException {
        if (email == null || email.trim().equalsIgnoreCase("")) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Email cannot be blank"));
            e.setExceptionIcon("warningicon");
            e.setLogTag(ILog.WARNING);
            e.setExceptionTitle(CI18n.getString("Warning"));
            throw e;
        }

        java.util.regex.Matcher emailMatcher = EMAIL_PATTERN.matcher(email);

        if (!emailMatcher.matches()) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Invalid email format"));
            e.setExceptionIcon("warningicon");
            e.setLogTag(ILog.WARNING);
            e.setExceptionTitle(CI18n.getString("Warning"));
            throw e;
        }

    }

    /**
     * Blank prefixes fail; up to 5 characters pass, so "Dr." passes and "Professor" fails.
     */
    public static void validatePrefix(String prefix) throws CSecurityException {
        if (prefix == null || prefix.trim().equalsIgnoreCase("")) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Prefix cannot be blank"));
            throw e;
        }

        if (prefix.length() > MAX_PREFIX_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Prefix should not be longer than {0} characters", MAX_PREFIX_LENGTH));
            throw e;
        }
    }

    /**
     * One combined test: null, blank or any length other than 1 fails. A single space is length 1
     * but still fails as blank, and "AB" fails on length.
     */
    public static void validateMiddleInitial(String initial) throws CSecurityException {
        if (initial == null || initial.trim().equalsIgnoreCase("") || initial.length() != MIDDLE_INITIAL_LENGTH) {
            CSecurityException e = new CSecurityException();
            e.setMessage(CI18n.getString("Middle Initial should be exactly {0} character long", MIDDLE_INITIAL_LENGTH));
            throw e;
        }
    }
}
