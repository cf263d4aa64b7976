package com.selveria.c3d.core.script;

import com.selveria.c3d.core.exception.CException;

/**
 * Description: scripting manager exception
 */

public class CScriptManagerException extends CException {
}
