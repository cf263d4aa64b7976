/*
 * Transaction front for the snippet transaction agents, which are registered per snippet type,
 * with the same begin, commit and abort calls plus an active-transaction check.
 */
package com.selveria.c3d.core.snippet;

import com.selveria.c3d.core.documentacl.CDocumentACL;

public interface ISnippetTransactionManager
{
	/**
	 * Context name that CAbstractSnippetAgent uses in postInit to find this manager.
	 */
	public static final String ID = "SNIPPET_TRANSACTION_MANAGER";
	public void beginTransaction() throws Exception;
	public void commitTransaction() throws Exception;
	public void commitTransaction(CDocumentACL[] acls) throws Exception;
	public void abortTransaction() throws Exception;
	/**
	 * CAbstractSnippetAgent passes its snippet type as snippetid.
	 */
	public void registerSnippetTransactionAgent(String snippetid, ISnippetTransactionAgent agent);
	public void unregisterSnippetTransactionAgent(String snippetid, ISnippetTransactionAgent agent);
	public boolean isTransactionActive();
}
