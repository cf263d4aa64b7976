/*
 * Registry and executor of snippets, also exportable through IExportableManager with CSnippetData
 * as the exported form. Snippets are created from CSnippetData, found by name or type, and
 * executed with runtime parameters or with credentials. Agents are registered per type string,
 * which also drives getSnippetTypes. Listeners receive add and remove events.
 * CAbstractSnippetAgent looks the manager up under ID and registers itself when it starts.
 */
package com.selveria.c3d.core.snippet;

import selveria.c3d.core.database.CDeleteRangeRequest;
import selveria.c3d.core.generics.export.IExportableManager;

import java.util.ArrayList;

public interface ISnippetManager extends IExportableManager<CSnippet, CSnippetData> {
	/**
	 * Context object name that CAbstractSnippetAgent passes to getContextObject in postInit to
	 * find this manager.
	 */
	public static final String ID = "SNIPPET_MANAGER";
    public CSnippet createSnippet(CSnippetData data) throws CSnippetManagerException;
    public CSnippet removeSnippet(CSnippet snippet) throws CSnippetManagerException;
    public Object executeSnippet(CSnippet snippet, 
                                 Object[][] runtimeparams) throws CSnippetManagerException;
    public Object executeSnippet(CSnippet snippet, 
                                 Object[][] runtimeparams,
                                 boolean transactional) throws CSnippetManagerException;
    public Object executeSnippet(CSnippet snippet, 
			                     String username,
			                     String password,
			                     boolean asyntransactional,
			                     ArrayList<CDeleteRangeRequest> preramparameters) throws CSnippetManagerException;

    public CSnippet getSnippet(String name);
    public CSnippet[] getSnippetsOfType(String type);
    public CSnippet[] getSnippets();
    
    /**
     * Parameter factories; the longer forms add a caption and then an access type, such as the
     * CSnippetParameter IN, OUT or IN_OUT strings.
     */
    public CSnippetParameter createSnippetParameter(String paramname, String datatype);
    public CSnippetParameter createSnippetParameter(String paramname, String datatype, String caption);
    public CSnippetParameter createSnippetParameter(String paramname, String datatype, String caption, String accessType);
    
    public void registerSnippetAgent(ISnippetAgent agent, String type);
    public void unregisterSnippetAgent(ISnippetAgent agent, String type);
    
    public ISnippetAgent getSnippetAgent(String type);
    public String[] getSnippetTypes();
    
    public void addSnippetManagerListener(ISnippetManagerListener listener);
    public void removeSnippetManagerListener(ISnippetManagerListener listener);
}
