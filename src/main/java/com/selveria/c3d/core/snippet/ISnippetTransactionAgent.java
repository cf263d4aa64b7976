/*
 * Transaction participant that CAbstractSnippetAgent registers under its snippet type; commit can
 * carry document ACLs.
 */
package com.selveria.c3d.core.snippet;

import com.selveria.c3d.core.documentacl.CDocumentACL;

public interface ISnippetTransactionAgent {   
	public void beginTransaction() throws Exception;
	public void commitTransaction() throws Exception;
	public void commitTransaction(CDocumentACL[] acls) throws Exception;
	public void abortTransaction() throws Exception;
}
