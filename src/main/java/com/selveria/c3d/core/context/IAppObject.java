package com.selveria.c3d.core.context;

/**
 * An object that can be contained in the provider
 * 
 */
public interface IAppObject {

  /**
   * First method called on an app object. Every app object has started
   * its pre-init phase. This method is not mandatory, therefore you need
   * to override it only if needed.
   * 
   * @param context
   * @throws Exception
   */
  void preInit(IContextManager context) throws Exception;
  
  /**
   * Receives the id under which the object is found in the container. By the docs here, setup runs
   * preInit, init, postInit, then start, and closing runs preEnd, then end.
   */
  void setObjectId(String ID);
  
	/**
	 * First phase of the initialization process.
	 * This method is called after <code>preInit</code> when all the objects are
	 * created.
	 * @throws Exception
	 */
	void init() throws Exception;

	/**
	 * Second phase of the initialization process. Called when all the objects
	 * are initialized.
	 * @throws Exception
	 */
	void postInit() throws Exception;

  /**
   * First phase of the closing process.
   */
  void preEnd();

  /**
   * Last phase of the closing process.
   */
  void end();

  /**
   * Second phase of the initializtion process. Called after the init process.
   * @throws Exception
   */
  void start() throws Exception;
  
}
