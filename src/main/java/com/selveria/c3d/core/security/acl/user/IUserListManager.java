package com.selveria.c3d.core.security.acl.user;

import selveria.c3d.core.security.acl.exception.CSecurityException;

/**
 * Description: Interface to handle different user operations.
 */

public interface IUserListManager {
    /**
     * add Manager listener.
     * @param listener
     */
    void addUserManagerListener(IUserManagerListener listener);

    /**
     * remove Manager listener,
     * @param listener
     */
    void removeUserManagerListener(IUserManagerListener listener);

    /**
     * create new user.
     * @return : CUser
     */
    CUser createNewUser() throws CSecurityException;

    /**
     * create dummy user
     * @param username: String
     */
    CUser createDummyUser(String username) throws CSecurityException;

    /**
     * create admin user with different parts of information.
     * @return : CUser
     * @throws CSecurityException
     */
    CUser createAdminUser(String firstName, String lastName) throws CSecurityException;

    /**
     * create new user with different parts of information.
     * @return : CUser
     * @throws CSecurityException
     */
    CUser createUser(String login, String password, String firstName, String lastName, String initial, String prefix,
                     String email, String domain, String badge, String comment, int role) throws CSecurityException;

    /**
     * create new user with different parts of information.
     * @return : CUser
     * @throws CSecurityException
     */
    CUser createUser(String login, String password, String firstName, String lastName, String initial, String prefix,
                     String email, String domain, String badge, int role) throws CSecurityException;

    /**
     * update existing user with different information/parameters.
     * @param targetUser : CUser
     * @param login: String
     * @param password: String
     * @param firstname: String
     * @param lastName: String
     * @param prefix: String
     * @param email: String
     * @param domain: String
     * @param badge: String
     * @param role : int :
     * @return : CUser
     * @throws CSecurityException
     */
    CUser updateUser(CUser targetUser, String login, String password,
                     String firstname, String lastName, String prefix,
                     String email, String domain, String badge, int role) throws CSecurityException;

    /**
     * change user password.
     * @param user : CUser
     * @param password: String
     * @return : CUser
     * @throws CSecurityException
     */
    CUser changeUserPassword(CUser user, String password) throws CSecurityException;

    /**
     * delete user
     * @param user: CUser
     * @return : CUser
     */
    CUser deleteUser(CUser user);

    /**
     * Commit users to DAO
     * @throws CSecurityException
     */
    void commitUsers() throws CSecurityException;

    /**
     * Reset all users
     * @throws CSecurityException
     */
    void resetUsers() throws CSecurityException;


    /**
     * get User by ID
     * @param id : String
     * @return : CUser
     */
    CUser getUserByID(String id);

    /**
     * get users
     * @return : CUser[]
     */
    CUser[] getUsers();

    /**
     * get users by role.
     * @param role
     * @return : CUser[]
     */
    CUser[] getUsers(int role);

    /**
     * Compile-time constant inlined into readers. In this interface, the two createUser overloads
     * differ only in the comment parameter. updateUser takes no middle initial, so the initial
     * cannot be changed through it. Create, update, password, commit and reset methods throw
     * CSecurityException, but deleteUser and the getters declare no checked exception. commitUsers
     * here takes no argument, unlike IUserDAOManager.commitUsers, which receives the users
     * explicitly. getUsers(int role) takes the int role id, as CUser.getRole returns it.
     */
    final static String ID = "USER_LIST_MANAGER";
}
