/*
 * Receives user DAO callbacks: load a CUser, and reset and commit notices.
 */
package com.selveria.c3d.core.security.acl.user;

public interface IUserDAOHandler {

    void load(CUser user) throws Exception;

    void reset();

    void committed();
}
