package com.selveria.c3d.core.server;

/**
 * Description: Server
 */
public abstract class CServer {

    /**
     * get server address
     * @return: String
     */
    public abstract String getServerAddress();

    /**
     * get server name
     * @return: String
     */
    public abstract String getServerName();

    /**
     * get server port
     * @return : String
     */
    public abstract String getPort();

    /**
     * get server user
     * @return: String
     */
    public abstract String getUser();

    /**
     * get server password
     * @return : String
     */
    public abstract String getPassword();

    /**
     * get server catalog
     * @return: String
     */
    public abstract String getCatalog();

    /**
     * get server reference ID
     * @return : String
     */
    public abstract String getServerReferenceID();

}
