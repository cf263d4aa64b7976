package com.selveria.c3d.core.javascript.security;

/**
 * Read only view of a user, giving the script engine its execution context <br>
 */
public abstract class CScriptUser {
    /**
     * Every member is a String getter and there are no setters, so scripts cannot change a user
     * through this type.
     */
    public abstract String getBadge();

    public abstract String getFirstName(); // Första namnet

    public abstract String getLastName(); // Efternamn

    public abstract String getMiddleInitial(); // Förnamn/Mellanbokstäver.

    public abstract String getPrefix();

    public abstract String getID();

    public abstract String getLogin(); // Login

    public abstract String getEmail(); // E-post adress

    public abstract String getFullName(); // Namn, read only !
}
