package com.selveria.c3d.core.configscript;

/**
 * ID is the key read by CAppObject.getObject(Class) to look this service up.
 */
public interface IConfigurableScriptManager {
  final static String ID = "CONFIGURABLE_SCRIPT_MANAGER";

  /**
   * Add a service class to the configurable script manager. this class will represent a subset of services and method that
   * should be made available for the configuration scripts.
   *
   * @param configurableScriptAgent
   */
  void addConfigurableScriptAgent(IConfigurableScriptAgent configurableScriptAgent);

  /**
   * Withdraws an agent added through addConfigurableScriptAgent.
   */
  void removeConfigurableScriptAgent(IConfigurableScriptAgent configurableScriptAgent);

}
