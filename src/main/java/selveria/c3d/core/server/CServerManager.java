package selveria.c3d.core.server;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.server.base.IServerDAOHandler;
import selveria.c3d.core.server.base.IServerDAOManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.CServerManagerException;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CServerManager extends CAppObject implements IServerManager, IServerDAOHandler {
  // attributes
  private CServerIMP activeServer;
  /**
   * Keyed by server name, so a name maps to at most one server.
   */
  private ServerHashMap serverHashMap;
  private IContextObject dbEngine;
  private IContextObject connectionManager;
  private IContextObject propertyManager;
  private IContextObject serverDAOManager;
  private ArrayList listeners;
  /**
   * Set at the start of every connect attempt, including failed ones.
   */
  private String lastAttemptServer;
  // A flag used to let the manager know if the serverlist changed with update,
  private boolean isServerListChanged;
  private IContextObject dbCreator;

  /**
   * A map that Maps the vbc server names to the server reference ids
   */
  protected HashMap<String, String> vbcServerIDMap;

  /**
   * Constructor
   */
  public CServerManager() {
    dbEngine = null;
    lastAttemptServer = null;
    serverHashMap = new ServerHashMap();
    vbcServerIDMap = new HashMap<String, String>();
    listeners = new ArrayList();
  }

  /**
   * Initialisation method
   */
  @Override
  public void init() throws Exception {
    super.init();
    // initialize references
    propertyManager = getContextObject("PROPERTY_MANAGER");
    // init fails on the first missing context object, and the exception names that object.
    if (propertyManager == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Property Manager");
      throw e;
    }
    connectionManager = getContextObject("CONNECTION_MANAGER");
    if (connectionManager == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Connection Manager");
      throw e;
    }
    dbEngine = getContextObject("DB_ENGINE");
    if (dbEngine == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("DB Engine");
      throw e;
    }
    dbCreator = getContextObject("DB_CREATOR");
    if (dbCreator == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Database Creator");
      throw e;
    }
    // Looked up last. Only once all five context objects are found does the manager register
    // itself as DAO handler, so a failed init registers nothing.
    serverDAOManager = getContextObject("SERVER_DAO_MANAGER");
    if (serverDAOManager == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Server DAO Manager");
      throw e;
    }
    ((IServerDAOManager)serverDAOManager.getObject()).addDAOManagerHandler(this);
  }

  /**
   * Additional initialisation method
   */
  @Override
  public void postInit() throws Exception {
    super.postInit();
  }

  /**
   * Load the given serverData to the application
   */
  public void load(CServerData serverData) throws Exception {
    // Null data is ignored. A server with the same name replaces the earlier entry.
    if (serverData == null) return;
    CServerIMP server = (CServerIMP)(new ServerIMP(serverData));
    serverHashMap.put(server.getServerName(), server);
  }

  /**
   * Map the given server name to its vbc server reference id
   */
  public void loadVBCServerID(String serverName, String vbcServerID) throws Exception {
    // A null or empty name or ID is ignored. A repeated name overwrites the earlier ID.
    if ((serverName != null) && (!serverName.equals(""))
        && (vbcServerID != null) && (!vbcServerID.equals("")))
      vbcServerIDMap.put(serverName, vbcServerID);
  }

  /**
   * Delete the serverReferenceID of the given server name from the vbcServerIDMap
   */
  public void deleteVBCServerID(String serverName) {
    if ((serverName != null) && (!serverName.equals(""))) {
      vbcServerIDMap.remove(serverName);
    }
  }

  /**
   * Returns the active server
   */
  public CServer getActiveServer() {
    return activeServer;
  }

  public CServer getServer(String serverName) {
    // Returns null for an unknown name.
    return serverHashMap.get(serverName);
  }

  /**
   * Returns a list of server names
   */
  public String[] getServerNames() {
    // Order follows HashMap iteration, not load order. An empty map gives an empty array, unlike
    // getServers.
    Iterator iter = serverHashMap.keySet().iterator();
    ArrayList list = new ArrayList();
    while (iter.hasNext()) {
      list.add(iter.next());
    }
    String[] ret = new String[list.size()];
    list.toArray(ret);
    return ret;
  }

  /**
   * Returns the list of servers, or null if there is none
   */
  public CServer[] getServers() {
    // get the server hash set
    Iterator iter = serverHashMap.values().iterator();
    ArrayList list = new ArrayList();
    while (iter.hasNext()) {
      list.add(iter.next());
    }
    // convert to array
    int size = list.size();
    // Returns null, not an empty array, when no servers are registered.
    if (size == 0) return null;
    CServer[] ret = new CServer[size];
    list.toArray(ret);
    return ret;
  }

  /**
   * Open and close a connection to the given server
   */
  public void connectServer(String serverName) throws CServerManagerException {
    // Recorded before the lookup, so getLastAttemptServerName reports the name even when no such
    // server exists.
    lastAttemptServer = serverName;
    // find the server data
    CServer server = serverHashMap.get(serverName);
    if (server == null) {
      // Listeners receive event 4 with a null server when the name is unknown.
      fireEvent(CServerManagerEvent.SERVER_ABORT_CONNECTION, server);
      CServerManagerException e = new CServerManagerException();
      e.setMessage(CI18n.getString("Server link not found"));
      throw e;
    }
    //open the server
    connectServer(server);
  }

  /**
   * Open and close a connection to the given server
   */
  public void connectServer(CServer server) throws CServerManagerException {

    //Server null
    CServerIMP serverIMP = (CServerIMP)server;
    // Casting null succeeds, so the null check comes after the cast.
    if (serverIMP == null)
    {
      CServerManagerException e = new CServerManagerException();
      e.setMessage(CI18n.getString("Server link not found"));
      throw e;
    }
    lastAttemptServer = server.getServerName();
    //fire start events
    fireEvent(CServerManagerEvent.SERVER_OPENING, serverIMP);
    fireEvent(CServerManagerEvent.SERVER_OPENED, serverIMP);
    // The connection is only a probe: it is opened, the server is made active, and then it is
    // closed at once. activeServer stays set after the close, so "connected" here means "last
    // probe succeeded".
    try {
      fireEvent(CServerManagerEvent.SERVER_CONNECTING, serverIMP);
      //open a connection to the specified database
      IConnection connection = (IConnection)createConnection(serverIMP);
      // activeServer is assigned before disconnectServer so that events 5 and 6 and any close
      // error name the new server, not the previous one.
      fireEvent(CServerManagerEvent.SERVER_CONNECTED, serverIMP);
      // set the active server
      activeServer = serverIMP;
      // close the connection
      disconnectServer(connection);
    }
    catch (Exception e){
      //fire error open action
      fireEvent(CServerManagerEvent.SERVER_ABORT_CONNECTION,serverIMP);

      //fire the close events
      fireEvent(CServerManagerEvent.SERVER_DISCONNECTING,activeServer);
      fireEvent(CServerManagerEvent.SERVER_DISCONNECTED,activeServer);
      fireEvent(CServerManagerEvent.SERVER_CLOSING,activeServer);
      fireEvent(CServerManagerEvent.SERVER_CLOSED,activeServer);
      // The close events above carry activeServer. That is the new server only if the failure came
      // from closing. If createConnection failed, it is whatever was active before, possibly null.
      // activeServer is not reset here.
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Can't connect to server:{0}",serverIMP.getServerName()));
      managerException.setPreviousException(e);
      throw managerException;
    }
  }

  /**
   * Creates a new connection to the given database
   */
  protected Object createConnection(CServerIMP server) throws CServerManagerException {
    // Besides returning the connection, this installs it in the DB engine. Any failure is wrapped
    // with the server name.
    try{
      //create the connection
      IConnection connection = ((IConnectionManager)connectionManager.getObject()).createConnection(server.getServerAddress(), server.getPort(),
                              server.getUser(), server.getPassword(),
                              server.getCatalog());
      //set the connection
      ((IDBEngine)dbEngine.getObject()).setConnection(connection);
      return connection;
    }
    catch (Exception e){
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Can't create connection to server:{0}",server.getServerName()));
      managerException.setPreviousException(e);
      throw managerException;
    }
  }

  /**
   * Closes the given connection
   */
  protected void closeConnection(Object connection) throws CServerManagerException {
    // The connection is removed from the DB engine first and only then closed. The error message
    // reads the active server's name.
    try
    {
      //unset the connection
      ((IDBEngine)dbEngine.getObject()).unsetConnection((IConnection)connection);
      //close the connection
      ((IConnection)connection).closeConnection();
    }
    catch (Exception e)
    {
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Can't close connection to server:{0}",activeServer.getServerName()));
      managerException.setPreviousException(e);
      throw managerException;
    }
  }
  /**
   * This function checks if the given catalog exists on the server
   * @param serverName
   * @param serverAddress
   * @param port
   * @param user
   * @param password
   * @param catalog
   * @return true: if the catalog exists
   * @throws CServerManagerException
   */
  public boolean isDatabaseCreated(String serverName,
      String serverAddress,
      String port,
      String user,
      String password,
      String catalog) throws CServerManagerException {
    CServerData serverData =
      ((IServerDAOManager)serverDAOManager.getObject()).createServerData(serverName,serverAddress,port,user,password,catalog);
    ServerIMP serverIMP = new ServerIMP(serverData);
    Set databases;
    try {
      // This builds a temporary server that is never added to the map. Without a creator the
      // catalog is assumed to exist. A null database set counts as not created.
      if (dbCreator != null) {
        databases = ((IDBCreator)dbCreator.getObject()).getDatabasesSet(serverIMP);
        return (databases != null) && databases.contains(serverIMP.getCatalog())
          ;
      }
    else return true;
    }
    catch (Exception e) {
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Error creating database:{0}", e.getMessage()));
      managerException.setPreviousException(e);
      throw managerException;
    }

  }

  /**
   * This function calls the DBCreator to create the catalog of the given server
   * @throws CServerManagerException
   */
  protected boolean createCatalog(ServerIMP server) throws CServerManagerException {
    Set databases;
    try {
      if (dbCreator != null) {
        //check whether the database is existing or not
        databases = ((IDBCreator)dbCreator.getObject()).getDatabasesSet(server);
        // An existing catalog is an error. The catch below rewraps it, so the message arrives
        // prefixed by "Error creating database".
        if ((databases != null) && databases.contains(server.getCatalog())) {
          CServerManagerException e = new CServerManagerException();
          e.setMessage(CI18n.getString("Database already exists"));
          throw e;
        }
        // A null database set means the creator could not list databases. Return false without
        // creating anything, which makes createServer return null.
        if (databases == null) return false;
        ((IDBCreator)dbCreator.getObject()).createSystemDataBase(server);
      }
    }
    catch (Exception e) {
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Error creating database:{0}",e.getMessage()));
      managerException.setPreviousException(e);
      throw managerException;
    }
    return true;
  }

  /**
   * This function calls the DBCreator to delete the catalog of the given server
   * @throws CServerManagerException
   */
  protected boolean deleteCatalog(CServer server) throws CServerManagerException {
    try {
      if (dbCreator != null) {
        // The creator's result decides whether deleteServer goes on to remove the server data.
        // Without a creator, deletion always goes ahead.
        return ((IDBCreator)dbCreator.getObject()).deleteDataBase(server,server.getCatalog());
      }
      else return true;
    }
    catch (Exception e) {
      CServerManagerException managerException = new CServerManagerException();
      // The exception message is concatenated into the format string, so only %1 is filled with
      // the catalog name.
      managerException.setMessage(CStringUtilities.getString("Couldn't delete the database %1:" + e.getMessage(),new Object[] {server.getCatalog()}));
      managerException.setPreviousException(e);
      throw managerException;
    }
  }


  /**
   * Close a connection to the given server
   */
  private void disconnectServer(IConnection connection) throws CServerManagerException {
    // Event 5 fires before closing, event 6 after a successful close and event 7 on failure.
    try{
      //fire the pre close event
      fireEvent(CServerManagerEvent.SERVER_DISCONNECTING, activeServer);
      //disconnect the connection
      closeConnection(connection);
      //fire the post close event
      fireEvent(CServerManagerEvent.SERVER_DISCONNECTED, activeServer);
    }
    catch (Exception e){
      //fire the close error event
      fireEvent(CServerManagerEvent.SERVER_ABORT_DISCONNECTION,activeServer);
      // throw exception
      CServerManagerException managerException = new CServerManagerException();
      managerException.setMessage(CI18n.getString("Can't connect to server:{0}",activeServer.getServerName()));
      managerException.setPreviousException(e);
      throw managerException;
    }
  }

  public void closeServer() throws CServerManagerException {
    // This is a no-op when nothing is active. activeServer is cleared before events 8 and 9 fire,
    // so both events carry a null server.
    if (activeServer == null) return;
    // remove the active server
    activeServer = null;
    //fire event
    fireEvent(CServerManagerEvent.SERVER_CLOSING,activeServer);
    fireEvent(CServerManagerEvent.SERVER_CLOSED,activeServer);
  }

  /**
   * Pre end and cleanup time we need to persist the servers
   */
  public void preEnd() {
    // The list is saved only when it changed. Any failure is swallowed so shutdown continues, and
    // in that case the flag stays set.
    if (isServerListChanged) {
      try {
        saveServerList();
      }
      catch (Exception ex) {
      }
    }
  }


  /**
   * when called, will store the server list into the storage controlled by the
   * DAO manager
   */
  public void saveServerList() throws CServerManagerException {
    // This is null when no servers are registered and is passed on as is. The changed flag is
    // cleared only if the save returns normally.
    CServerList serverList = serverHashMap.getServerList();
    // save the server list
    ((IServerDAOManager)serverDAOManager.getObject()).saveServerList(serverList);
    isServerListChanged = false;
  }


  /**
   * Create a new server and its database
   */
  public CServer createServer(String serverName, String serverAddress, String port,
                             String user, String password, String catalog) throws
      CServerManagerException {
    // Defaults noOpen to false, so the catalog is created.
    return createServer(serverName, serverAddress, port, user, password, catalog, false);
  }

  /**
   * the same as createServer with one more property that allows to create a server
   * without db
   * @throws CServerManagerException
   */
  public CServer createServer(String serverName, String serverAddress, String port,
                             String user, String password, String catalog, boolean noOpen) throws
      CServerManagerException {
    //check if the server already exists in the hashmap
    CServer server = serverHashMap.get(serverName);
    // Names are unique, and the check is exact, case-sensitive string equality.
    if (server != null) {
      CServerManagerException e = new CServerManagerException();
      e.setMessage(serverName + " already exists");
      throw e;
    }
    //then check if the application doesn't have an open database
    if (activeServer != null) {
      CServerManagerException e = new CServerManagerException();
      e.setMessage(CI18n.getString("Database open: can't create another one"));
      throw e;
    }
    // create the server data object
    CServerData serverData =
   ((IServerDAOManager)serverDAOManager.getObject()).createServerData(serverName,serverAddress,port,user,password,catalog);
    //convert it to a hardwired class
    ServerIMP serverIMP = new ServerIMP(serverData);
    // With noOpen set, no catalog is checked or created and the server is registered directly.
    if (!noOpen) {
      boolean isNull;
      //Create the database from the IDBCreator
      try {
        // createCatalog already wraps its own failures, so this wraps them a second time and the
        // message text is nested.
        isNull = !createCatalog(serverIMP);
      }
      catch (Exception e) {
        CServerManagerException managerException = new CServerManagerException();
        managerException.setMessage(CI18n.getString("Error creating database:{0}",e.getMessage()));
        managerException.setPreviousException(e);
        throw managerException;
      }
      // A false result from createCatalog (the creator returned no database set) returns null. The
      // server is not added, the list is not marked changed and no event fires.
      if (isNull != false) return null;
    }
    // add the server to the hash map
    serverHashMap.put(serverName, serverIMP);
    // set the list has been changed
    isServerListChanged = true;
    // send notification to all listeners
    fireEvent(CServerManagerEvent.SERVER_CREATED, serverIMP);
    //return the server for the caller
    return serverIMP;
  }

  public void updateServer(CServer oldServer,
                            String newServerName,
                            String newServerAddress,
                            String newPort,
                             String newUser)
      throws CServerManagerException {
    // The old server is looked up by name in the map, so a CServer that is no longer registered is
    // rejected even if it is non-null.
    ServerIMP oldServerIMP = oldServer == null ? null : (ServerIMP)serverHashMap.get(oldServer.getServerName());
    // check for servers
    if (oldServerIMP == null) {
      CServerManagerException e = new CServerManagerException();
      e.setMessage(CI18n.getString("{0} can't be updated: Server not found", newServerName));
      throw e;
    }
    // Keeping the same name is allowed. Taking the name of another registered server is refused.
    if ((serverHashMap.get(newServerName) != null) &&
        !newServerName.equals(oldServer.getServerName())) {
      CServerManagerException e = new CServerManagerException();
      e.setMessage(CI18n.getString("Server name \"{0}\" already exists",
                                   newServerName));
      throw e;
    }
    //remove the server from the hashmap
    serverHashMap.remove(oldServer.getServerName());
    // create the server data object
    CServerData newServerData = ((IServerDAOManager)serverDAOManager.getObject()).updateServerData(oldServerIMP.getServerData(),newServerName,newServerAddress,newPort,newUser);
    //convert it to a hardwired class
    ServerIMP newServerIMP = new ServerIMP(newServerData);
    // add the server to the hash map
    serverHashMap.put(newServerData.getServerName(), newServerIMP);
    // set the list has been changed
    isServerListChanged = true;
    // send notification to all listeners
    fireEvent(CServerManagerEvent.SERVER_UPDATED, newServerIMP);
  }


  /**
   * delete the specified server
   */
  public void deleteServer(String serverName) throws CServerManagerException {
    // check for servers
    CServerIMP server = (CServerIMP)serverHashMap.get(serverName);
    //check that the server exists
    if (server == null) return;
    deleteServer(server);
  }

  /**
   * delete the specified server
   */
  public void deleteServer(CServer server) throws CServerManagerException {
    //check that the server exists
    if (server == null) return;
      // Deletion is refused while any server is active, not only when the server being deleted is
      // the active one.
      CServerIMP activeServer = this.activeServer;

      //check if the active server is not null
      if (activeServer != null) {
        CServerManagerException e = new CServerManagerException();
        e.setMessage(CI18n.getString("Database open: delete can't be performed"));
        throw e;
      }

      //check if you delete the active server
      if ((activeServer != null) &&
          server.getServerName().equals(this.activeServer.getServerName())) {
        CServerManagerException e = new CServerManagerException();
        e.setMessage(CI18n.getString("Can't delete {0}:server already opened",
                                     server.getServerName()));
        throw e;
      }
      boolean isNull;
      //delete the specified database
      try {
        isNull = !deleteCatalog(server);
      }
      catch (Exception e) {
        CServerManagerException managerException = new CServerManagerException();
        managerException.setMessage(CStringUtilities.getString(
          "Couldn't delete the database %1:" + e.getMessage(), new Object[] {server.getCatalog()}));
        managerException.setPreviousException(e);
        throw managerException;
      }
      // A false result from deleteCatalog stops here. The DAO data is kept and the server stays in
      // the map.
      if (isNull != false) return;

    //delete the server Data
    ((IServerDAOManager)serverDAOManager.getObject())
        .deleteServerData(((ServerIMP)server).getServerData());
    // remove the server from the hashmap
    CServer serverObject = serverHashMap.remove(server.getServerName());
    // flag to inform that we need to save server list to persistent storage
    isServerListChanged = true;
    // then send event to remove the server
    fireEvent(CServerManagerEvent.SERVER_DELETED, serverObject);
  }

  /**
   * add event listener
   */
  public void addServerManagerListener(IServerManagerListener listener) {
    // Duplicates are not rejected. A listener added twice gets each event twice, and remove takes
    // out one occurrence.
    listeners.add(listener);
  }

  /**
   * remove a given event listener
   */
  public void removeServerManagerListener(IServerManagerListener listener) {
    listeners.remove(listener);
  }

  /**
   * fire a given event to all listeners
   */
  private void fireEvent(int type, CServer server) {
    CServerManagerEvent event = new CServerManagerEvent(type, server);
    // The size is read on every pass, so a listener added during dispatch also receives the
    // current event.
    for (int i = 0; i < listeners.size(); i++) {
      IServerManagerListener listener = (IServerManagerListener)listeners.get(
          i);
      listener.serverEventFired(event);
    }
  }

  /**
   * return the name of the server that was used in the last connection attempt
   */
  public String getLastAttemptServerName() {
    // This may name a server that does not exist or was never connected.
    return lastAttemptServer;
  }

  /**
  * implementation of the CServer interface
  */
 public class ServerIMP extends CServerIMP {
   //server Data associated with the Server
   private CServerData serverData;

   /**
    * Every accessor delegates to serverData, so setters change the same CServerData object that
    * getServerList hands to the DAO manager. This is an inner class so that getServerReferenceID
    * can read the manager's vbcServerIDMap.
    */
   public ServerIMP(CServerData serverData){
     this.serverData=serverData;
   }

   /**
    * return the server Data associated with the Server
    */
   public CServerData getServerData(){
     return serverData;
   }

   //set the servername on the serverData
   public void setServerName(String serverName) {
     serverData.setServerName(serverName);
   }

   //get the servername from the serverData
   public String getServerName() {
     return serverData.getServerName();
   }

   //set the Port on the serverData
   public void setPort(String port) {
     serverData.setPort(port);
   }

   //get the Port from the serverData
   public String getPort() {
     return serverData.getPort();
   }

   public void setServerAddress(String serverAddress) {
     serverData.setServerAddress(serverAddress);
   }

   //get the ServerAddress from the serverData
   public String getServerAddress() {
     return serverData.getServerAddress();
   }

   //set the User on the serverData
   public void setUser(String user) {
     serverData.setUser(user);
   }

   //get the User from the serverData
   public String getUser() {
     return serverData.getUser();
   }

   //set the Password on the serverData
   public void setPassword(String password) {
     serverData.setPassword(password);
   }

   /**
   * This function gets the password of the current server
   * @return Password
   */
   public String getPassword() {
     return serverData.getPassword();
   }

   //set the Catalog on the serverData
   public void setCatalog(String catalog) {
     serverData.setCatalog(catalog);
   }

   /**
   * This function returns the Catalog of the server
   * @return String
   */
   public String getCatalog() {
     return serverData.getCatalog();
   }

   /**
    * toString function
    */
   public String toString(){
     // Returns the server name, which is null if the data holds none.
     return getServerName();
   }

   /**
    * Get the server Reference ID of this server Data, or null if no server
    * reference ID exists for this server data
    *
    * @return String the server reference ID, or null if no server reference ID
    *   exists
    */
   public String getServerReferenceID() {
     // This is looked up by the current name. updateServer does not re-key vbcServerIDMap, so
     // after a rename this returns null until the ID is loaded again under the new name.
     return vbcServerIDMap.get(getServerName());
   }
 }
 /**
  * Simple extension of Hash map for servers to make management easier
  */
 private class ServerHashMap extends HashMap<String, CServer>{
   /**
    * A null or empty list gives an empty map. Of several entries with the same name, the last one
    * is kept.
    */
   public ServerHashMap(CServerList serverList) {
     if (serverList == null) return;
     CServerData[] serverDatas = serverList.getServerDatas();
     if (serverDatas == null || serverDatas.length == 0) return;
     for (int i = 0; i < serverDatas.length; i++) {
       // wrap the server data in a server object
       ServerIMP server = new ServerIMP(serverDatas[i]);
       // add the server object
       put(server.getServerName(), server);
     }
   }

   private ServerHashMap(){
   }

   /**
    * Order follows HashMap iteration.
    */
   public CServerList getServerList() {
     Iterator iter = values().iterator();
     ArrayList list = new ArrayList();
     while (iter.hasNext()) {
       CServerIMP server = (CServerIMP)iter.next();
       CServerData serverData = ((ServerIMP)server).getServerData();
       list.add(serverData);
     }
     //list is empty return null
     int size = list.size();
     // Returns null rather than an empty list when the map is empty.
     if (size == 0) return null;
     //generate the server list object and send it for save
     CServerData[] serverDatas = new CServerData[size];
     list.toArray(serverDatas);
     return new CServerList(serverDatas);
   }
 }
}
