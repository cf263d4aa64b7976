/*
 * Exception for volumetric class manager failures, with only a no-argument constructor.
 */
package com.selveria.c3d.core.volumetricclass;

import com.selveria.c3d.core.exception.CException;

public class CVolumetricClassManagerException extends CException{

  public CVolumetricClassManagerException() {
  }
}
