/*
 * Adds parameter placeholders to SQL composition by wrapping the SQL composer and the database
 * engine found in the context. Handlers register under a category id, and composeVariable writes
 * markers of the form <%category:id%>. Each compose method lets the wrapped composer produce text,
 * then swaps each marker it can resolve for the handler's value. preInit puts a ParamDBEngine in
 * place of DB_ENGINE, so queries and updates pass through this composer first; init must have
 * found SQL_COMPOSER, since both composing and the engine wrapper call the wrapped composer.
 */
package selveria.c3d.core.database.paramscomposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionMetaData;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.paramcomposer.IParamComposer;
import com.selveria.c3d.core.database.paramcomposer.IParamHandler;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A context object that is used to enrich the SQL Composer with the ability to build queries
 * with parameters.
 * The <ITEM>CSQLParamComposer</ITEM> is an <ITEM>ISQLComposer</ITEM> who wraps another SQL composer
 * that is available in the context and is adding the following functions to it:
 * <LIST>
 * <ITEM> get a list of all dependencies (variables) that were inserted in the result
 * <ITEM> node for the statement/expression
 * <ITEM> replace the variables inserted in the result node with valid data by querying the
 * <ITEM> corresponding parameter groups
 * </LIST>
 */

public class CSQLParamComposer extends CAppObject implements ISQLComposer, IParamComposer {
    /**
     * Composer that was registered as SQL_COMPOSER when init ran; it produces the raw text,
     * markers included, that this class then resolves.
     */
    private ISQLComposer oldSQLComposer;
    /**
     * Maps a category id to its IParamHandler, one per category, so adding a second handler with
     * the same id replaces the first.
     */
    private HashMap handlers = new HashMap();

    /**
     * Runs before init: if the context holds a DB_ENGINE, that entry is replaced by a wrapper
     * around the same engine, so later lookups get the wrapper; with no engine present nothing
     * changes.
     */
    public void preInit(IContextManager ctx) throws Exception {
        super.preInit(ctx);
        IContextObject obj = getContextObject("DB_ENGINE");
        if (obj != null) {
            ctx.setObject("DB_ENGINE", new ParamDBEngine((IDBEngine) obj.getObject()));
        }
    }

    /**
     * Throws CObjectMissingException when the context has no SQL_COMPOSER, since every compose
     * method delegates to it.
     */
    public void init() throws Exception {
        super.init();
        IContextObject oldComposer = getContextObject("SQL_COMPOSER");
        if (oldComposer == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("SQL Composer");
            throw e;
        } else {
            oldSQLComposer = (ISQLComposer) oldComposer.getObject();
        }
    }

    public void addParamHandler(IParamHandler handler) {
        handlers.put(handler.getCategoryId(), handler);
    }

    /**
     * Removal goes by category id alone, so it drops whatever handler is stored under that id, not
     * necessarily the instance passed in.
     */
    public void removeParamHandler(IParamHandler handler) {
        handlers.remove(handler.getCategoryId());
    }

    /**
     * Return a formated string according to the IParamHandler requirements that can be later
     * recognized on composed results in order to replace it with actual values.
     */

    public String composeVariable(IParamHandler handler, String id) {
        // For category P and id 7 this gives <%P:7%>, which replaceVariable and addDependency
        // later split at the first colon.
        return "<%" + handler.getCategoryId() + ":" + id + "%>";
    }

    public String composeSQL(CSQLStatement statement) throws Exception {
        String result = oldSQLComposer.composeSQL(statement);
        return replaceVariable(result);
    }

    public String composeSQLExpression(CSQLExpression expression) throws Exception {
        String result = oldSQLComposer.composeSQLExpression(expression);
        return replaceVariable(result);
    }

    public String composeSQLConstraint(CSQLConstraint constraint) throws Exception {
        String result = oldSQLComposer.composeSQLConstraint(constraint);
        return replaceVariable(result);
    }

    /**
     * Returns the distinct objects behind the resolvable markers, in the order found, or null
     * rather than an empty array when there are none.
     */
    public Object[] getDependencies(String composedResult) {
        ArrayList list = addDependency(new ArrayList(), composedResult);
        if (list == null || list.size() == 0) {
            return null;
        }
        Object[] result = new Object[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Same scan as replaceVariable, but each resolved marker also adds handler.getObjectForId(id)
     * to the list unless it is null or already present by equals; the text is rewritten and
     * scanned again for the next marker.
     */
    private ArrayList<Object> addDependency(ArrayList<Object> list, String value) {
        int startIndex = value.indexOf("<%");
        int endIndex = value.indexOf("%>");
        if ((startIndex == -1) || (endIndex == -1) || (endIndex < startIndex)) {
            return list;
        }
        endIndex += 2;
        String variableStr = value.substring(startIndex, endIndex);
        int delim = variableStr.indexOf(":");
        if (delim == -1) {
            return list;
        }
        String category = variableStr.substring(2, delim);
        String id = variableStr.substring(delim + 1, variableStr.length() - 2);
        IParamHandler handler = (IParamHandler) handlers.get(category);
        if (handler == null) {
            return list;
        }
        String newValue = value.substring(0, startIndex) + handler.getNewValueForId(id) + value.substring(endIndex);
        Object obj = handler.getObjectForId(id);
        if (obj != null) {
            addDistinctToList(list, obj);
        }
        return addDependency(list, newValue);
    }

    private void addDistinctToList(ArrayList<Object> list, Object newObj) {
        if (list.contains(newObj)) {
            return;
        }
        list.add(newObj);
    }

    /**
     * Resolves markers one at a time from the left and recurses on the rewritten text. Only the
     * first <% and the first %> are examined, so the scan stops at the first marker that lacks a
     * colon or has no registered handler, and any later text is returned as it is.
     */
    private String replaceVariable(String value) {
        int startIndex = value.indexOf("<%");
        int endIndex = value.indexOf("%>");
        if ((startIndex == -1) || (endIndex == -1) || (endIndex < startIndex)) {
            return value;
        }
        endIndex += 2;
        String variableStr = value.substring(startIndex, endIndex);
        int delim = variableStr.indexOf(":");
        if (delim == -1) {
            return value;
        }
        // For <%P:7%> the colon is at index 3, so category is substring(2, 3) = P and id is
        // substring(4, 5) = 7, with the closing %> left out.
        String category = variableStr.substring(2, delim);
        String id = variableStr.substring(delim + 1, variableStr.length() - 2);
        IParamHandler handler = (IParamHandler) handlers.get(category);
        if (handler == null) {
            return value;
        }
        // The handler's value replaces the whole marker, and the result is scanned again, so text
        // inserted by a handler is also checked for markers.
        String newValue = value.substring(0, startIndex) + handler.getNewValueForId(id) + value.substring(endIndex);
        return replaceVariable(newValue);
    }

    /**
     * Engine wrapper installed by preInit; as an inner class it composes through the enclosing
     * composer, so markers in selects and updates are resolved before the wrapped engine sees
     * them. All other calls are passed straight through.
     */
    class ParamDBEngine implements IDBEngine {
        private IDBEngine oldDBEngine;

        private ParamDBEngine(IDBEngine oldDBEngine) {
            this.oldDBEngine = oldDBEngine;
        }

        public String[] getTableNames(String cataName, int count) throws CDBEngineException {
            return oldDBEngine.getTableNames(cataName, count);
        }

        public String[] getProcedureNames() throws CDBEngineException {
            return oldDBEngine.getProcedureNames();
        }

        public IProcedureParameter[] getProcedureParameters(String pStoredProcedures) throws CDBEngineException {
            return oldDBEngine.getProcedureParameters(pStoredProcedures);
        }

        public IConnectionMetaData getConnectionMetaData() throws CDBEngineException {
            return oldDBEngine.getConnectionMetaData();
        }

        public void setConnection(IConnection connection) throws CDBEngineException {
            oldDBEngine.setConnection(connection);
        }

        public void unsetConnection(IConnection connection) throws CDBEngineException {
            oldDBEngine.unsetConnection(connection);
        }

        public IResultSet executeQuery(CSQLSelect select) throws CDBEngineException {
            try {
                // Every select, static or not, is composed here and handed on as a static select
                // holding the finished text.
                CSQLSelect staticSelect = new CSQLSelectStatic(composeSQL(select));
                return oldDBEngine.executeQuery(staticSelect);
            } catch (Exception e) {
                CDBEngineException dbe = new CDBEngineException();
                dbe.setMessage(e.getMessage());
                dbe.setPreviousException(e);
                throw dbe;
            }
        }

        public int executeUpdate(CSQLStatement statement) throws CDBEngineException {
            try {
                // A static statement already holds final text, so it goes through unchanged; other
                // statements are composed and keep a link to their original statement.
                if (statement instanceof CSQLStatementStatic) {
                    return oldDBEngine.executeUpdate(statement);
                } else {
                    CSQLStatementStatic staticStatement = new CSQLStatementStatic(composeSQL(statement));
                    staticStatement.setOriginalStatement(statement);
                    return oldDBEngine.executeUpdate(staticStatement);
                }
            } catch (Exception e) {
                CDBEngineException dbe = new CDBEngineException();
                dbe.setMessage(e.getMessage());
                dbe.setPreviousException(e);
                throw dbe;
            }
        }

        public boolean executeStoredProcedure(String name, Object[] values) throws CConnectionManagerException {
            return oldDBEngine.executeStoredProcedure(name, values);
        }

        public boolean executeStoredProcedure(String name, Object[] values, HashMap<String, Object> ouParams) throws CConnectionManagerException {
            return oldDBEngine.executeStoredProcedure(name, values, ouParams);
        }

        public IResultSet executeStoredProcedureWithResultSet(String name, Object[] values) throws CConnectionManagerException {
            return oldDBEngine.executeStoredProcedureWithResultSet(name, values);
        }

        public void setAutoCommit(boolean commit) throws CDBEngineException {
            oldDBEngine.setAutoCommit(commit);
        }

        public void rollback() throws CDBEngineException {
            oldDBEngine.rollback();
        }
    }

}
