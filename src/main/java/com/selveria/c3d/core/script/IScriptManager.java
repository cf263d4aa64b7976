package com.selveria.c3d.core.script;

import selveria.c3d.core.script.base.IScriptAgent;

import java.util.ArrayList;

/**
 * Description: Script manager interface
 */
public interface IScriptManager {

    /**
     * add a new agent to script manager.
     * @param agent: IScriptAgent interface
     */
    void addScriptAgent(IScriptAgent agent);

    /**
     * remove an agent from script manager.
     * @param agent: IScriptAgent interface
     */
    void removeScriptAgent(IScriptAgent agent);

    /**
     * get script agent by name
     * @param name: String (agent name)
     * @return: Object (agent)
     */
    Object getAgent(String name);

    /**
     * add all script agents to list.
     * @return: list of all registered agents.
     */
    String[] getScriptAgents();

    /**
     * add all variables to a list.
     * @return: list of all variables.
     */
    ArrayList<String> getAllVariables();

    /**
     * evaluate script for specific agent/type/command effect.
     * @param type: String (type of script ex: Effect Command Script ..etc)
     * @param context: IVariablesContext (global and local variables holder)
     * @param script: String (script to execute)
     * @return: Object (script evaluation result)
     * @throws Exception (script evaluation exception)
     */
    Object evaluateScript(String type, IVariablesContext context, String script) throws Exception;

    /**
     * get class type for certain variable
     * @param variableName: String
     * @return: Class (variable class)
     */
    Class getVariableClass (String variableName);

    /**
     * get content for script agent by name.
     * @param name: String
     * @return: String (script agent content)
     */
    String getContentType(String name);
    /**
     * Interface fields are implicitly public, static and final, so this string is a compile-time
     * constant copied into every class that reads it. Changing the value means recompiling those
     * classes too. Implementations of IScriptManager inherit it as their own ID field.
     */
    static final String ID = "SCRIPT_MANAGER";
}
