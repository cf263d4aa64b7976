package com.selveria.c3d.core.server;

/**
 * Description: server manager interface
 * Interface to handle all operations related to servers.
 */
public interface IServerManager {

    /**
     * get all servers.
     * @return: CServer[] array
     */
    CServer[] getServers();

    /**
     * get server by name.
     * @param serverName: String (Server name)
     * @return: CServer
     */
    CServer getServer(String serverName);

    /**
     * create new server.
     * @param name: String (Server name)
     * @param address: String (Server url)
     * @param port: String( Server port)
     * @param user: String(Server user)
     * @param password: String (server user password)
     * @param catalog: String (server catalog name)
     * @return: Cserver (created server)
     * @throws CServerManagerException
     */
    CServer createServer(String name, String address, String port, String user, String password, String catalog) throws CServerManagerException;

    /**
     * create new server.
     * @param name: String (Server name)
     * @param address: String (Server url)
     * @param port: String( Server port)
     * @param user: String(Server user)
     * @param password: String (server user password)
     * @param catalog: String (server catalog name)
     * @param optional : boolean (optional availability)
     * @return: Cserver (created server)
     * @throws CServerManagerException
     */
    CServer createServer(String name, String address, String port, String user, String password, String catalog, boolean optional) throws CServerManagerException;

    /**
     * Update given server with different parameters,
     * @param server: Cserver (existing server)
     * @param newName: String (new Server name)
     * @param newAddress: String (new Server address)
     * @param newPort: String (new Server port)
     * @param newUser: String (new Server user)
     * @throws CServerManagerException
     */
    void updateServer(CServer server, String newName, String newAddress, String newPort, String newUser) throws CServerManagerException;

    /**
     * delete certain server.
     * @param server: CServer
     * @throws CServerManagerException
     */
    void deleteServer(CServer server) throws CServerManagerException;

    /**
     * delete server with certain name
     * @param name: String (Server name)
     * @throws CServerManagerException
     */
    void deleteServer(String name) throws CServerManagerException;

    /**
     * get names of all servers.
     * @return: array of String (Servers names)
     */
    String[] getServerNames();

    /**
     * connect to certain server.
     * @param server: CServer
     * @throws CServerManagerException
     */
    void connectServer(CServer server) throws CServerManagerException;

    /**
     * connect to server by name
     * @param serverName: String
     * @throws CServerManagerException
     */
    void connectServer(String serverName) throws CServerManagerException;

    /**
     * close current connected server.
     * @throws CServerManagerException
     */
    void closeServer() throws CServerManagerException ;

    /**
     * get current connected(active) server.
     * @return: CServer (active server)
     */
    CServer getActiveServer();

    /**
     * save latest server list.
     * @throws CServerManagerException
     */
    void saveServerList() throws CServerManagerException;

    /**
     * get last attempt server name.
     * @return: String
     */
    String getLastAttemptServerName();

    /**
     * check if database is created.
     * @param serverName: String (Server name)
     * @param address: String ( server address)
     * @param port: String (server port)
     * @param user: String (server user)
     * @param password: String (server user password)
     * @param catalog: String (server catalog)
     * @return: boolean (true/false, database created or not)
     * @throws CServerManagerException
     */
    boolean isDatabaseCreated(
            String serverName,
            String address,
            String port,
            String user,
            String password,
            String catalog
    ) throws CServerManagerException;


    /**
     * add server manager listener.
     * @param listener: IServerManagerListener
     */
    void addServerManagerListener(IServerManagerListener listener);

    /**
     * remove server manager listener.
     * @param listener: IserverManagerListener
     */
    void removeServerManagerListener(IServerManagerListener listener);

    /**
     * Compile-time constant inlined into readers. Servers can be created with or without the
     * optional flag, and deleted or connected either by object or by name. updateServer takes no
     * password or catalog, so those values cannot change through it. closeServer takes no argument
     * and can only act on state the manager already holds, such as getActiveServer.
     * isDatabaseCreated takes raw connection values instead of a CServer, so it can be called
     * before a server exists. Port is always a String here, never an int. Listeners receive
     * CServerManagerEvent objects.
     */
    final static String ID = "SERVER_MANAGER";
}
