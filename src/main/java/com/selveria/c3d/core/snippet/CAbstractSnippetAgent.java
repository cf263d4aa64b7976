package com.selveria.c3d.core.snippet;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.config.CReaderObject;

/**
 * This class is a base class for all the Snippet Agent in C3D
 * Developers just need to extend this class and provide a actual
 * implementation of ISnippetAgent
 *
 * During preInit() it will automatically load the corresponding
 * ISnippetTransactionAgent if it is named by the "transactionagent"
 * attribute of the resource configuration
 */
public abstract class CAbstractSnippetAgent extends CAppObject {
	
    protected ISnippetTransactionAgent transactionAgent;
    protected IContextObject snippetManager;
    protected IContextObject snippetTransactionManager;
    
    @Override
    public void preInit(IContextManager manager) throws Exception {
        super.preInit(manager);
        // With no reader object there is no configuration to read, so the agent runs without a
        // transaction agent.
        CReaderObject readerObject = this.getCurrentReaderObject();
        if (readerObject != null) {
            String transactionAgentName = readerObject.getAttribute("transactionagent");
            if (transactionAgentName != null) {
                // An unknown name leaves transactionAgent null, and start() then registers only
                // the snippet agent.
                IContextObject obj = this.getContextObject(transactionAgentName);
                if (obj != null) {
                    // Throws ClassCastException, failing preInit, if the configured object is not
                    // an ISnippetTransactionAgent.
                    this.transactionAgent = (ISnippetTransactionAgent) obj.getObject();
                }
            }
        }
    }
    
    @Override
    public void postInit() throws Exception {
        super.postInit();
        // Either lookup may return null; start() checks both and then skips registration without
        // an error.
        this.snippetManager = this.getContextObject(ISnippetManager.ID);
        this.snippetTransactionManager = this.getContextObject(ISnippetTransactionManager.ID);
    }
    
    @Override
    public void start() throws Exception {
        super.start();
        // Without a snippet manager nothing is registered, not even the transaction agent.
        if (snippetManager != null) {
            ((ISnippetManager) snippetManager.getObject()).registerSnippetAgent(this.getSnippetAgent(), this.getSnippetType());
            if (transactionAgent != null) {
                // The transaction agent is keyed by the same snippet type as the snippet agent.
                if (snippetTransactionManager != null) {
                    ((ISnippetTransactionManager) snippetTransactionManager.getObject()).registerSnippetTransactionAgent(this.getSnippetType(), this.transactionAgent);
                }
            }
        }
    }
    
    protected abstract String getSnippetType();
    
    protected abstract ISnippetAgent getSnippetAgent();
}
