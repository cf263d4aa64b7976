package com.selveria.c3d.core.script;

/**
 * Description: script manager wrapper interface
 */
public interface IScriptWrapperManager {
    /**
     * function to wrap any variable
     * @param variable: Object
     * @return: Object (wrapped variable)
     */
    Object wrapVariable (Object variable);

    /**
     * function to unwrap any variable.
     * @param variable: Object
     * @return: Object (unwrapped variable)
     */
    Object unwrapVariable (Object variable);
    /**
     * Implicitly public static final, so readers of this constant copy its value at compile time.
     */
    static final String ID = "SCRIPT_WRAPPER_MANAGER";
}
