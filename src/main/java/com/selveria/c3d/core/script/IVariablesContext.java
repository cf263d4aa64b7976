package com.selveria.c3d.core.script;

import java.util.Iterator;

/**
 * Description; variable context interface
 */

public interface IVariablesContext {

    /**
     * get variable by name
     * @param name: String
     * @return: Object (variable object)
     */
    Object getVariable(String name);

    /**
     * get value for certain object/variable
     * @param obj: Object
     * @return: Object (value of variable)
     */
    Object getValue(Object obj);

    /**
     * get all variables
     * @return: iterator object
     */
    Iterator getAllVariables();

    /**
     * set new variable
     * @param name: String
     * @param obj: Object
     */
    void setVariable(String name, Object obj);
}
