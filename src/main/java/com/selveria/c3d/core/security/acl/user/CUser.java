/*
 * Abstract read-only view of a user account, covering login, name parts, prefix, password, email,
 * domain, badge, numeric role and admin flag. Subclasses supply every value, and the class itself
 * declares no setters or state.
 */
package com.selveria.c3d.core.security.acl.user;

public abstract class CUser {

    public abstract String getID();

    public abstract String getLogin();

    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getMiddleInitial();

    public abstract String getPrefix();

    public abstract String getPassword();

    public abstract String getEmail();

    public abstract String getDomain();

    public abstract String getBadge();

    public abstract int getRole();

    public abstract boolean isAdmin();

    public abstract String getFullName();
}
