package com.selveria.c3d.core.classrelation;

/**
 * Interface to be implemented by objects whose aim is to handle changes in the available
 * class relations.
 */
public interface IClassRelationManagerListener {

  /**
   * Called once a class relation change action occurs. To differentiate the type of action
   * one should check the type returned by the event object.
   *
   * @param event The event being raised from the class relation change action.
   */
  public void classRelationChanged(CClassRelationManagerEvent event);
}
