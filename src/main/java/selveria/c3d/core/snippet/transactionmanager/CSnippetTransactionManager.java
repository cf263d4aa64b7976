/*
 * Passes each transaction call on to every registered transaction agent, in registration order,
 * and tracks with one flag whether a transaction is open. Agents must be registered before
 * beginTransaction to take part. The flag is set before the agents begin and cleared only after
 * all of them commit or abort.
 */
package selveria.c3d.core.snippet.transactionmanager;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.documentacl.CDocumentACL;
import com.selveria.c3d.core.snippet.ISnippetTransactionAgent;
import com.selveria.c3d.core.snippet.ISnippetTransactionManager;

import java.util.ArrayList;

public class CSnippetTransactionManager extends CAppObject
implements ISnippetTransactionManager
{        
    private ArrayList<ISnippetTransactionAgent> agents;    
    private boolean isTransactionActive;
    
    public CSnippetTransactionManager()
    {
        this.agents = new ArrayList<ISnippetTransactionAgent>();
        this.isTransactionActive = false;
    }
    
    public void beginTransaction()
    throws Exception
    {        
        // If an agent throws, the flag stays set and the agents after it are not begun.
        this.isTransactionActive = true;
        
        for(ISnippetTransactionAgent agent : this.agents)
            agent.beginTransaction();
    }
    
    public void commitTransaction()
    throws Exception
    {        
        this.commitTransaction(null);
    }
    
    public void commitTransaction(CDocumentACL[] acls)
    throws Exception
    {       
        // A null ACL array selects each agent's no-argument commit; a non-null one, even an empty
        // one, is passed to every agent.
        if(acls != null)
        {
            for(ISnippetTransactionAgent agent : this.agents)
                agent.commitTransaction(acls);
        }
        else
        {
            for(ISnippetTransactionAgent agent : this.agents)
                agent.commitTransaction();
        }
        
        // Reached only when no agent threw, so a failed commit leaves the transaction marked
        // active.
        this.isTransactionActive = false;
    }
    
    public void abortTransaction()
    throws Exception
    {               
        for(ISnippetTransactionAgent agent : this.agents)
            agent.abortTransaction();
        
        this.isTransactionActive = false;
    }
    
    public boolean
    isTransactionActive()
    {
        return this.isTransactionActive;        
    }
    
    public void registerSnippetTransactionAgent
    (String snippetType, ISnippetTransactionAgent agent)
    {
        // Duplicates are judged by equals, so registering the same agent twice leaves one entry.
        if(!this.agents.contains(agent))
        {
            this.agents.add(agent);
        }
    }
    
    public void unregisterSnippetTransactionAgent
    (String snippetType, ISnippetTransactionAgent agent)
    {
        this.agents.remove(agent);
    }    
}
