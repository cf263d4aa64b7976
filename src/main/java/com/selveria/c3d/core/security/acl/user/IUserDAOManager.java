package com.selveria.c3d.core.security.acl.user;

import selveria.c3d.core.security.acl.exception.CSecurityException;

/**
 * Description: Interface to handle user DAO manager handler.
 */

public interface IUserDAOManager{

    /**
     * add new user manager handler to user DAO.
     * @param handler: IUserDAOHandler interface
     */
    void addDAOManagerHandler(IUserDAOHandler handler);

    /**
     * remove user manager handler from user DAO.
     * @param handler: IUserDAOHandler interface (user dao handler).
     */
    void removeDAOManagerHandler(IUserDAOHandler handler);

    /**
     * reset all user information.
     * @throws CSecurityException
     */
    void resetUsers() throws CSecurityException;

    /**
     * commit array of users.
     * @throws CSecurityException
     */
    void commitUsers(CUser[] users) throws CSecurityException;

    /**
     * Compile-time constant inlined into readers. Its value differs from IUserListManager.ID, so
     * the list manager and the DAO manager have separate identifiers.
     */
    final static String ID = "USER_DAO_MANAGER";

}
