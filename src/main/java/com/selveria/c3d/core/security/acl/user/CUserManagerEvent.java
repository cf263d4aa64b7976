package com.selveria.c3d.core.security.acl.user;

/**
 * defines events types that will be fired by user manager if list of Users changes
 */
public class CUserManagerEvent {

    /**
     * Valid codes are 0 to 2. The constructor accepts any int and stores a null user unchanged.
     */
    public static final int USER_ADDED = 0;
    public static final int USER_REMOVED = 1;
    public static final int USER_UPDATED = 2;

    private int type;
    private CUser user;

    public CUserManagerEvent(int type, CUser user) {
        this.type = type;
        this.user = user;
    }

    public int getType() {
        return type;
    }

    public CUser getUser() {
        return user;
    }
}
