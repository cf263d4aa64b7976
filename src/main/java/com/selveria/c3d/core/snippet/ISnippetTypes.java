/*
 * Snippet type strings, each equal to its own constant name. CAbstractSnippetAgent subclasses
 * return one of these from getSnippetType, and start registers under it with both the snippet
 * manager and the transaction manager. So one string links a snippet to its agent and its
 * transaction agent.
 */
package com.selveria.c3d.core.snippet;

/**
 * This class provides constants used for snippet types.
 *
 */
public interface ISnippetTypes {

    public static final String SCRIPT = "SCRIPT";
    public static final String TIMELINE = "TIMELINE";
    public static final String SHARK_PROCESS = "SHARK_PROCESS";
    public static final String SHARK_ACTIVITY = "SHARK_ACTIVITY";
    public static final String WRITE_PRIMAVERA_PROJECT ="WRITE_PRIMAVERA_PROJECT";
    public static final String READ_PRIMAVERA_PROJECT ="READ_PRIMAVERA_PROJECT";
    public static final String RESCHEDULE_PRIMAVERA_PROJECT ="RESCHEDULE_PRIMAVERA_PROJECT";
    public static final String CONNECT_TO_PRIMAVERA = "CONNECT_TO_PRIMAVERA";

    /**
     * Adding a type means giving it a value distinct from every other constant here and an agent
     * whose getSnippetType returns it; CAbstractSnippetAgent.start then registers that agent under
     * it.
     */
    public static final String WEB_SERVICE = "WEB_SERVICE";
    public static final String EXECUTE_VBC_QUERY = "EXECUTE_VBC_QUERY";

    public static final String CONNECT_TO_VBC = "CONNECT_TO_VBC";
    public static final String CREATE_VBC_ATTACHED_DOCUMENT = "CREATE_VBC_ATTACHED_DOCUMENT";
    public static final String VIEW_VBC_ORIGINAL_DOCUMENT = "VIEW_VBC_ORIGINAL_DOCUMENT";
    public static final String VIEW_VBC_RENDERED_DOCUMENT = "VIEW_VBC_RENDERED_DOCUMENT";
	public static final String SQL =  "SQL";
    public static final String REST_UPDATE =  "REST_UPDATE";
	public static final String VBC_UPDATE =  "VBC_UPDATE";
	public static final String LOAD_VBC_RELATION = "LOAD_VBC_RELATION";
    public static final String LOAD_VBC_TEMPLATE = "LOAD_VBC_TEMPLATE";
    public static final String STORED_PROCEDURE = "STORED_PROCEDURE";

}
