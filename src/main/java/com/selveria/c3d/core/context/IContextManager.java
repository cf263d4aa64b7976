package com.selveria.c3d.core.context;

import com.selveria.c3d.core.resource.config.IReader;

/**
 * Holds application objects by id and drives their lifecycle. By the docs here, setContextConf
 * comes first, then preInit, init, postInit and start, and end closes the application. The
 * getObject forms throw when an object is missing, while the getObjectNoError forms return null
 * instead. getContextObject also returns null for an unknown id. Keys are the ids found in the
 * context xml file.
 */
public interface IContextManager {
  /**
   * String constants for launch mode: a key and two values.
   */
  final static String LAUNCH_MODE = "launch.mode";
  final static String JWS_MODE = "JWS";
  final static String STAND_ALONE_MODE = "StandAlone";

  /**
   * Gets an application object by the Class. It is highly recomanded to
   * keep the key the same as the interface.
   *
   * @param objectClass interface name (class object), not implementation name!
   * @return the instance of that object (the <i>null</i> value is returned
   *         if the object does not exist)
   */
  <T> T getObjectNoError(Class<T> objectClass);

  /**
   * Gets an application object. This method does not
   * throw an exception if the object is not found.
   *
   * @param objectClass interface name (class), not object name!
   * @param objectId    the object id as it is found in the context xml file
   * @return the instance of that object (the <i>null</i> value is returned
   *         if the object does not exist)
   */
  <T> T getObjectNoError(Class<T> objectClass, String objectId);

  /**
   * Gets an application object. Throws an exception if the
   * object is not found.
   *
   * @param objectClass interface name (class), not object name!
   * @return the instance of that object
   * @throws Exception
   */
  <T> T getObject(Class<T> objectClass) throws Exception;


  /**
   * Gets an application object. Throws an exception if the
   * object is not found.
   *
   * @param objectClass interface name (class), not object name!
   * @param objectId    the object id as it is found in the context xml file
   * @return the instance of that object
   * @throws Exception
   */

  <T> T getObject(Class<T> objectClass, String objectId) throws Exception;


  /**
   * Gets an application object by the key.
   *
   * @param contextId the object id as it is found in the context xml file
   * @return the instance of that object (the <i>null</i> value is returned
   *         if the object does not exist)
   */
  IContextObject getContextObject(String contextId);


  /**
   * Sets an application obbject in the context
   *
   * @param key        id found in the context xml file
   * @param appObject  the application object to store
   */
  void setObject(String key, Object appObject);


  /**
   * Sets an application obbject in the context
   *
   * @param key        id found in the context xml file
   * @param appObject  the application object to store
   */
  void setExternalObject(String key, Object appObject);


  /**
   * @param container sets the context manager rifers to
   */
  void setContextConf(IReader container) throws Exception;

  /**
   * @return the context manager rifers to
   */
  IReader getContextConf();


  /*****************************************************************
   *                 Listener management
   *****************************************************************/


  void addContextListener(IContextListener listener);


  /**
   * Stops a listener added through addContextListener from receiving phase callbacks.
   */
  void removeContextListener(IContextListener listener);

  /**
   * Used to initialize the objects contained in the provider.
   * It's called after setContextConf.
   * @throws Exception
   */
  void preInit() throws Exception;

  /**
   * Used to initialize the objects contained in the provider.
   * It's called after preInit.
   * @throws Exception
   */
  void init() throws Exception;

  /**
   * Used to start the objects contained in the provider.
   * It's called after init.
   * @throws Exception
   */
  void postInit() throws Exception;

  /**
   * Used to start the objects contained in the provider.
   * It's called after init.
   * @throws Exception
   */
  void start() throws Exception;

  /**
   * Close the application
   */
  void end();

}
