/*
 * Controller keyed by ID that returns access and grant lists for a given command key.
 */
package com.selveria.c3d.core.uicommand.controller;

import java.util.ArrayList;

public interface IUICommandController {

  public static final String ID = "UI_COMMAND_CONTROLLER";

  public ArrayList getAccessList(String uiCommandKey);

  public ArrayList getGrantList(String uiCommandKey);

}
