/*
 * Declares access to an authenticated CScriptUser plus user name and password strings.
 */
package com.selveria.c3d.core.javascript.security;

public abstract class CAuthenticationService {
    public abstract CScriptUser getAuthenticatedUser();

    public abstract String getUserName();

    public abstract String getUserPassword();
}
