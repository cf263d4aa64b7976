/*
 * Supplies the STORED_PROCEDURE snippet type. Once postInit has resolved the DB engine and adapter
 * context objects, the inner agent builds snippet parameters from a procedure's declared
 * parameters. It converts between CSPSnippetData and generic CSnippetData through one
 * STORED_PROCEDURE_NAME property, and runs the procedure once per parameter row. Execution joins a
 * transaction the snippet transaction manager reports active, otherwise it wraps the rows in a
 * local one. Failures reach callers as CSnippetAgentException.
 */
package selveria.c3d.core.snippet.storedprocedure.agent;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.storedprocedure.base.CSPSnippetData;
import selveria.c3d.core.snippet.storedprocedure.base.ISPSnippetAgent;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.snippet.CAbstractSnippetAgent;
import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.snippet.ISnippetTransactionManager;
import com.selveria.c3d.core.sql.CSQLType;

import java.util.ArrayList;

public class CSPSnippetAgent extends CAbstractSnippetAgent
{
    /**
     * Base setup runs first; before this call both holders are null and executeSnippet reports the
     * engine as missing.
     */
    @Override
    public void postInit() throws Exception
    {
        super.postInit();
        dbEngine = getContextObject("DB_ENGINE");
        dbAdapter = getContextObject("DB_ADAPTER");
    }

    @Override
    protected String getSnippetType()
    {
        return ("STORED_PROCEDURE");
    }

    @Override
    protected ISnippetAgent getSnippetAgent()
    {
        return (snippetAgent);
    }

    /**
     * Context holders: each use calls getObject() and casts, so the current engine or adapter is
     * read at call time.
     */
    private IContextObject dbEngine;
    private IContextObject dbAdapter;
    /**
     * Inner instance, so its methods read this agent's holder and manager fields directly.
     */
    private SPSnippetAgent snippetAgent = new SPSnippetAgent();

    class SPSnippetAgent implements ISPSnippetAgent
    {
        /**
         * Builds one snippet parameter per IN, IN_OUT or OUT procedure parameter, typed by
         * convertToC3DType. Returns null, not an empty array, when the engine reports none or none
         * map; for example, three parameters of kinds IN, OUT and some other kind give two. Any
         * exception is wrapped with its cause and no message.
         */
        @Override
        public CSnippetParameter[] createSnippetParameters(String procedureName)
            throws CSnippetAgentException
        {
            try
            {
                IProcedureParameter[] procedureParameters = ((IDBEngine) dbEngine.getObject()).getProcedureParameters(procedureName);
                if (procedureParameters == null || procedureParameters.length == 0)
                    return (null);
                
                ArrayList<CSnippetParameter> parameterList = new ArrayList<CSnippetParameter>(procedureParameters.length);
                ISnippetManager snippetManager = (ISnippetManager) CSPSnippetAgent.this.snippetManager.getObject();
                for(IProcedureParameter pp : procedureParameters)
                {
                    // Map the procedure parameter type to a snippet access type; other types are skipped
                    String accessType;
                    switch(pp.getParameterType())
                    {
                    case IProcedureParameter.IN:
                        accessType = "IN";
                        break;
                    case IProcedureParameter.IN_OUT:
                        accessType = "IN_OUT";
                        break;
                    case IProcedureParameter.OUT:
                        accessType = "OUT";
                        break;
                    default:
                        continue;
                    }
                    // The variable type is null when no adapter is set or the adapter knows no
                    // Java class for the SQL type; it is passed on as is.
                    CSnippetParameter parameter = snippetManager.createSnippetParameter(pp.getName(), convertToC3DType(pp.getSQLType()), accessType);
                    parameterList.add(parameter);
                }
                if (parameterList.size() == 0)
                    return (null);
                
                CSnippetParameter[] parameters = new CSnippetParameter[parameterList.size()];
                parameterList.toArray(parameters);
                return (parameters);
            }
            catch(Exception ex)
            {
                CSnippetAgentException e = new CSnippetAgentException();
                e.setPreviousException(ex);
                throw e;
            }
        }

        /**
         * Checks in order, stopping at the first failure: right data class, non-blank name, name
         * not yet used by the snippet manager, non-blank procedure name. Blank means empty after
         * trim(), so a name of three spaces counts as missing.
         */
        @Override
        public CSnippetData createSnippetData(
            CAgentSpecificSnippetData agentSpecificSnippetData)
            throws CSnippetAgentException
        {
            if (!(agentSpecificSnippetData instanceof CSPSnippetData))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Incompatible snippet data"));
                throw exception;
            }
            CSPSnippetData spSnippetData = (CSPSnippetData) agentSpecificSnippetData;
            if (spSnippetData.getName() == null || spSnippetData.getName().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Snippet name is missing"));
                throw exception;
            }
            ISnippetManager snippetManager = (ISnippetManager) CSPSnippetAgent.this.snippetManager.getObject();
            CSnippet snippet = snippetManager.getSnippet(spSnippetData.getName());
            if (snippet != null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Snippet name already in use"));
                throw exception;
            }
            if (spSnippetData.getProcedureName() == null ||
                spSnippetData.getProcedureName().trim().equals(""))
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Stored Procedure name is missing"));
                throw exception;
            }
            // Exactly one property is stored, holding the procedure name untrimmed;
            // createAgentSpecificSnippetData and executeSnippet search for this same key, so it
            // must stay in step in all three places.
            CSnippetData snippetData = new CSnippetData(spSnippetData.getName(), getSnippetType());
            snippetData.setCaption(spSnippetData.getCaption());
            snippetData.setDescription(spSnippetData.getDescription());
            snippetData.setParameters(spSnippetData.getParameters());
            snippetData.setProperties(new CSnippetProperty[] {new CSnippetProperty("STORED_PROCEDURE_NAME",
                spSnippetData.getProcedureName())});
            return (snippetData);
        }

        @Override
        public boolean isSilentSnippetAgent()
        {
            return (false);
        }

        /**
         * Reverses createSnippetData, taking the procedure name from the first
         * STORED_PROCEDURE_NAME property; without one, the procedure name stays unset.
         */
        @Override
        public CAgentSpecificSnippetData createAgentSpecificSnippetData(
            CSnippetData snippetData) throws CSnippetAgentException
        {
            CSPSnippetData spSnippetData = new CSPSnippetData(snippetData.getName());
            spSnippetData.setCaption(snippetData.getCaption());
            spSnippetData.setDescription(snippetData.getDescription());
            spSnippetData.setParameters(snippetData.getParameters());
            for(CSnippetProperty snippetProperty : snippetData.getProperties())
            {
                if (snippetProperty.getName().equals("STORED_PROCEDURE_NAME"))
                {
                    spSnippetData.setProcedureName((String) snippetProperty.getSingleValue());
                    break;
                }
            }
            return (spSnippetData);
        }

        /**
         * With rows, the procedure runs once per row in array order and null is returned; only the
         * no-row call returns the engine's result. The first failing row stops the loop: with five
         * rows where the third fails, rows one and two have run, and in a local transaction the
         * catch calls rollback.
         */
        @Override
        public Object executeSnippet(CSnippet snippet,
            Object[][] parameterRows) throws CSnippetAgentException
        {
            if (dbEngine == null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Error executing snippet: DB engine is missing"));
                throw exception;
            }
            
            // An empty or null property array gets its own message, apart from the missing-name
            // case.
            CSnippetProperty[] properties = snippet.getProperties();
            if (properties == null || properties.length == 0)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
                throw exception;
            }
            
            String storedProcedureName = null;
            for(CSnippetProperty property : properties)
            {
                if (property.getName().equals("STORED_PROCEDURE_NAME"))
                {
                    storedProcedureName = (String) property.getSingleValue();
                    break;
                }
            }
            // Also reached when the property is present but its value is null.
            if (storedProcedureName == null)
            {
                CSnippetAgentException exception = new CSnippetAgentException();
                exception.setMessage(CI18n.getString("Invalid snippet data: Stored Procedure Name is not properly defined"));
                throw exception;
            }
            
            boolean wasInTransaction = true;
            try
            {
                // With no rows, the procedure runs once without parameters and its result is
                // returned. If that call fails, the catch leaves any transaction untouched, because
                // wasInTransaction is still true.
                if (parameterRows == null || parameterRows.length == 0)
                {
                	return (((IDBEngine) dbEngine.getObject()).executeStoredProcedure(storedProcedureName, null));
                }
                
                // With either the transaction agent or the transaction manager holder null, no
                // outer transaction can be seen, so the rows run in a local one.
                if (transactionAgent == null || snippetTransactionManager == null)
                {
                    wasInTransaction = false;
                }
                else
                {
                    // Rows then join the active transaction: auto-commit is left alone and a
                    // failure is not rolled back here, leaving that to the transaction's owner.
                    ISnippetTransactionManager snippetTransactionManager = (ISnippetTransactionManager) CSPSnippetAgent.this.snippetTransactionManager.getObject();
                    wasInTransaction = snippetTransactionManager.isTransactionActive();
                }
                
                // Without an active transaction, all rows are executed in one local transaction
                if (!wasInTransaction)
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                for(int i = 0; i < parameterRows.length; i++)
                {
                    ((IDBEngine) dbEngine.getObject()).executeStoredProcedure(storedProcedureName, parameterRows[i]);
                }
                // Reached only when every row succeeded; a failure goes to the rollback below
                // instead.
                if (!wasInTransaction)
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
                return (null);
            }
            catch(Exception ex)
            {
                if (!wasInTransaction)
                {
                    try
                    {
                        ((IDBEngine) dbEngine.getObject()).rollback();
                    }
                    catch(Exception rbex)
                    {
                        // A failing rollback leaves the original exception as the one thrown.
                    }
                }
                // The cause's message is copied onto the wrapper, so callers see the original
                // text.
                CSnippetAgentException snapme = new CSnippetAgentException();
                snapme.setPreviousException(ex);
                snapme.setMessage(ex.getMessage());
                throw snapme;
            }
        }

        /**
         * Engine failures are wrapped with their cause and no message.
         */
        @Override
        public String[] getAvailableStoredProcedures()
            throws CSnippetAgentException
        {
            try
            {
                return ((IDBEngine) dbEngine.getObject()).getProcedureNames();
            }
            catch (Exception ex)
            {
                CSnippetAgentException e = new CSnippetAgentException();
                e.setPreviousException(ex);
                throw e;
            }

        }

        /**
         * Returns the simple name of the Java class the adapter gives for the SQL type, so a type
         * mapped to java.math.BigDecimal becomes BigDecimal. Returns null when no adapter holder
         * is set or the adapter has no class for the type.
         */
        private String convertToC3DType(CSQLType sqlType)
        {
            Class<?> javaClass;
            if (dbAdapter == null || (javaClass = ((IDBAdapter) dbAdapter.getObject()).getJavaClass(sqlType.getType())) == null)
                return (null);
            return (javaClass.getSimpleName());
        }

    }
}
