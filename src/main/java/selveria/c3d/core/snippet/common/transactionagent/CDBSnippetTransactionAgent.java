/*
 * Backs snippet transactions with the database engine found in the context. beginTransaction turns
 * auto-commit off, both commitTransaction overloads turn it back on, and abortTransaction asks the
 * engine to roll back. The engine handle is looked up in postInit and checked in start, so
 * postInit must run before start and before any transaction call.
 */
package selveria.c3d.core.snippet.common.transactionagent;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.documentacl.CDocumentACL;
import com.selveria.c3d.core.snippet.ISnippetTransactionAgent;

public class CDBSnippetTransactionAgent extends CAppObject implements ISnippetTransactionAgent {

    private IContextObject dbEngine;

    public void postInit() throws Exception {

        super.postInit();

        // May be null here; nothing is checked until start.
        dbEngine = getContextObject("DB_ENGINE");

    }

    public void start() throws Exception {

        super.start();

        IContextObject transactionAgent = getContextObject("SNIPPET_TRANSACTION_MANAGER");

        // A missing engine is an error only when a SNIPPET_TRANSACTION_MANAGER entry exists;
        // otherwise start succeeds even when dbEngine is null.
        if (transactionAgent != null && dbEngine == null) {
            CObjectMissingException cme = new CObjectMissingException();
            cme.setObjectName("DB Engine");
            throw cme;
        }

    }

    public void beginTransaction() throws Exception {
        ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
    }

    public void commitTransaction() throws Exception {
        ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
    }

    /**
     * Performs the same auto-commit switch as the no-argument overload, but declares only
     * CDBEngineException.
     */
    public void commitTransaction(CDocumentACL[] acl) throws CDBEngineException {
        ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
    }

    /**
     * Only rolls back; auto-commit is left as it was, so it stays off after a beginTransaction.
     */
    public void abortTransaction() throws Exception {
        ((IDBEngine) dbEngine.getObject()).rollback();
    }
}
