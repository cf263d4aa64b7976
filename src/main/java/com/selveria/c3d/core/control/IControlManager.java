package com.selveria.c3d.core.control;

/**
 * Interface for a control handler.
 */
public interface IControlManager {
  /**
   * Lookup key read by CAppObject.getObject(Class). Objects from createControl stay managed until
   * removeControl.
   */
  final static String ID = "CONTROL_MANAGER";
  /**
   * A predefined control name string.
   */
  public final static String APPLICATION_CONTROL = "APPLICATION_CONTROL";

  /**
   * Notify the manager that an object has been revoked.
   *
   * @param object the object to be revoked
   */
  void revokeControl(CControlObject object);

  /**
   * Notify the manager that an object was granted.
   *
   * @param object the object to be granted
   */
  void grantControl(CControlObject object);

  /**
   * Check the state of the specified object.
   *
   * @param iAmWhoIAm the object to be checked
   * @return true of false
   */
  boolean isControlRevoked(String iAmWhoIAm);

  /**
   * Check the state of the specified object.
   *
   * @param iAmWhoIAm the object to be checked
   * @return true of false
   */
  boolean isControlGranted(String iAmWhoIAm);

  /**
   * Create a standard ControlObject to be managed.
   *
   * @return the object created
   */
  CControlObject createControl();

  /**
   * Remove the object from being managed
   *
   * @param object the object to be removed
   */
  void removeControl(CControlObject object);

  /**
   * Add a listener to the manager.
   *
   * @param listener
   */
  void addControlManagerListener(IControlManagerListener listener);

  /**
   * Remove a listener from the manager.
   *
   * @param listener
   */
  void removeControlManagerListener(IControlManagerListener listener);

}
