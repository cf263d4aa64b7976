/*
 * Holds the Model class id, the same string as IProjectTableNames.MODEL.
 */
package com.selveria.c3d.core.common;

public interface IModelConstants {

  public static final String CLASSID = "Model";

}
