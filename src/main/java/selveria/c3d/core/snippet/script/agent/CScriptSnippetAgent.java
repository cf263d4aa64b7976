package selveria.c3d.core.snippet.script.agent;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.script.base.CScriptSnippetData;
import selveria.c3d.core.snippet.script.base.IScriptSnippetAgent;
import selveria.c3d.core.snippet.script.common.CScriptSnippetParameterRow;
import selveria.c3d.core.snippet.script.common.CScriptSnippetParameters;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.configscript.IConfigurableScriptAgent;
import com.selveria.c3d.core.configscript.IConfigurableScriptManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.heap.IHeapObject;
import com.selveria.c3d.core.script.IScriptManager;
import com.selveria.c3d.core.script.IVariablesContext;
import com.selveria.c3d.core.snippet.CAbstractSnippetAgent;
import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.type.ITypeObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An agent which provides support for snippets having a Script listed as
 * a snippes property. A script snippet can have an associated script,
 * identified by a <b>SCRIPT_TYPE</b> snippet property, and a <b>SCRIPT_STRING</b>
 * snippet property.
 */

public class CScriptSnippetAgent extends CAbstractSnippetAgent 
{
	/**
	 * Defines a snippet agent for <b>Script</b> snippets. These
	 * snippets have an associated script, identified by a <b>SCRIPT_TYPE</b> 
	 * snippet property, and a <b>SCRIPT_STRING</b> snippet property.
	 */
	
	class ScriptSnippetAgent implements IScriptSnippetAgent
	{
		
		/**
		 * Creates a snippet parameter with the associated name, type and access.
		 * 
		 * @param name The parameter name.
		 * @param type The parameter type.
		 * @param access The parameter access.
		 * @return Returns the newly created parameter
		 */
		
		public CSnippetParameter createSnippetParameter(String name, String type, String access) 
				throws CSnippetAgentException 
		{
			return ((ISnippetManager)snippetManager.getObject()).createSnippetParameter(name, type, access);
		}

		/**
		 * Provides the list of scrip types that are supported by this agent, as
		 * provided by the Script Manager.
		 */
		
		public String[] getSupportedScriptTypes() 
		{
			if (scriptManager == null)
			{
				return null;
			}
			
			return ((IScriptManager)scriptManager.getObject()).getScriptAgents();
		}

		/**
		 * Provides the list of the value/object types that are supported by this agent. A 
		 * <b>Script</b> snippet agent will return the list of types supported by the
		 * Heap Manager, or <b>null</b> if there are none.
		 */
		
		public String[] getSupportedVariableTypes() 
		{
			// The Heap Manager is optional; without it no variable types are reported.
			if (heapManager != null)
			{
				IHeapObject[] heapObjects = ((IHeapManager)heapManager.getObject()).getHeapObjects();
				
				// No heap objects, or none with a type, gives null rather than an empty array.
				if (heapObjects != null && heapObjects.length > 0)
				{
					ArrayList types = new ArrayList(heapObjects.length);
					
					for (int i = 0; i < heapObjects.length; i++)
					{
						// Heap objects without a type object are skipped.
						ITypeObject typeObject = heapObjects[i].getTypeObject();
						
						if (typeObject != null)
						{
							types.add(typeObject.getObjectTypeName());
						}
					}
					
					if (types.size() > 0)
					{
						String[] result = new String[types.size()];
						types.toArray(result);
						
						return result;
					}
				}
			}
			
			return null;
		}

		/**
		 * Provides the list of agent specific access types that are supported by this agent. A 
		 * <b>Script</b> snippet agent will return an array containing one element, <b>IN</b>,
		 * meaning "input".
		 */
		
		public String[] getSupportedAccessTypes() 
		{
			return new String[] {"IN"};
		}
		
		/**
		 * Creates a snippet data object containing snippet information given a generic
		 * snippet data object containing this information.
		 * 
		 * @param data The generic snippet data object to create the snippet data object from.
		 * @return Returns the created snippet data object.
		 */
		
		public CSnippetData createSnippetData(CAgentSpecificSnippetData data) 
				throws CSnippetAgentException 
		{
			// Only CScriptSnippetData carries the script type and script string needed below.
			if (!(data instanceof CScriptSnippetData))
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Incompatible snippet data"));
				throw exception;
			}
			
			CScriptSnippetData snippetData = (CScriptSnippetData)data;
			
			// Whitespace-only names count as missing.
			if (snippetData.getName() == null || snippetData.getName().trim().equals(""))
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Snippet name is missing"));
				throw exception;
			}

			// Names must be unique among the snippets the Snippet Manager already holds.
			if (((ISnippetManager)snippetManager.getObject()).getSnippet(snippetData.getName()) != null)
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Snippet name already in use"));
				throw exception;
			}
			
			if (snippetData.getScriptType() == null || snippetData.getScriptType().trim().equals(""))
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Invalid or missing Script type"));
				throw exception;
			}
			
			if (snippetData.getScriptString() == null || snippetData.getScriptString().trim().equals(""))
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Invalid or missing Script"));
				throw exception;
			}
			
			// Called only after type and script are known to be non-blank.
			checkScriptSyntax(snippetData.getScriptType(), snippetData.getScriptString());
			
			CSnippetData snippet = new CSnippetData(snippetData.getName(), CScriptSnippetAgent.this.getSnippetType());
			snippet.setCaption(snippetData.getCaption());
			snippet.setDescription(snippetData.getDescription());
			snippet.setParameters(snippetData.getParameters());
			// The script is stored only as these two properties, which
			// createAgentSpecificSnippetData and executeSnippet look up by the same names.
			snippet.setProperties(new CSnippetProperty[] {
				new CSnippetProperty("SCRIPT_TYPE", snippetData.getScriptType()), 
				new CSnippetProperty("SCRIPT_STRING", snippetData.getScriptString())});
			
			return snippet;
		}
		
		/**
		 * Creates a generic snippet data object containing snippet information given a snippet 
		 * data object containing this information.
		 * 
		 * @param data The snippet data object to create the generic snippet data object from.
		 * @return Returns the created generic snippet data object.
		 */
		
		public CAgentSpecificSnippetData createAgentSpecificSnippetData(CSnippetData data) 
				throws CSnippetAgentException 
		{
			CScriptSnippetData snippetData = new CScriptSnippetData(data.getName());
			snippetData.setCaption(data.getCaption());
			snippetData.setDescription(data.getDescription());
			snippetData.setParameters(data.getParameters());
			
			CSnippetProperty[] properties = data.getProperties();
			
			// Unknown properties are ignored; a missing one leaves the matching field as
			// CScriptSnippetData initialises it.
			for (CSnippetProperty property : properties)
			{
				if (property.getName().equals("SCRIPT_TYPE"))
				{
					snippetData.setScriptType((String)property.getSingleValue());
				}
				else if (property.getName().equals("SCRIPT_STRING"))
				{
					snippetData.setScriptString((String)property.getSingleValue());
				}
			}
			
			return snippetData;
		}

		/**
		 * Executes a snippet.
		 * 
		 * @param snippet The snippet to execute.
		 * @param parameterValues A 2 dimensions array containing the parameter values, one row per
		 * set of values. The script variables take the values of the last row; all rows are available
		 * to the script through the <b>ScriptParameters</b> variable.
		 * @return Returns the result of the script evaluation.
		 */
		
		public Object executeSnippet(CSnippet snippet, Object[][] parameterValues) 
				throws CSnippetAgentException 
		{
			// Fails before reading the snippet if postInit left the Script Manager unset.
			if (scriptManager == null)
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Error executing snippet: Script Manager is missing"));
				throw exception;
			}
			
			CSnippetProperty[] properties = snippet.getProperties();
			
			if (properties == null || properties.length == 0)
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
				throw exception;
			}
			
			String scriptType = null;
			String scriptString = null;
			
			for (CSnippetProperty property : properties)
			{
				if (property.getName().equals("SCRIPT_TYPE"))
				{
					scriptType = (String)property.getSingleValue();
				}
				else if (property.getName().equals("SCRIPT_STRING"))
				{
					scriptString = (String)property.getSingleValue();
				}
			}
			
			// Only absence is rejected here; an empty value still reaches the syntax check and the
			// Script Manager.
			if (scriptType == null)
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Invalid snippet data: Invalid or missing Script type"));
				throw exception;
			}

			if (scriptString == null)
			{
				CSnippetAgentException exception = new CSnippetAgentException();
				exception.setMessage(CI18n.getString("Invalid snippet data: Invalid or missing Script"));
				throw exception;
			}
			
			checkScriptSyntax(scriptType, scriptString);
			
			CSnippetParameter[] parameters = snippet.getParameters();
			
			CScriptSnippetVariablesContext variablesContext = new CScriptSnippetVariablesContext();
			
			if (parameters != null)
			{
				if (parameterValues == null || parameterValues.length == 0)
				{
					// With no rows at all, every parameter is still declared, bound to null, so
					// the script can reference it.
					for (CSnippetParameter parameter : parameters)
					{
						variablesContext.setVariable(parameter.getName(), null);
					}
				}
				else for (int i = 0; i < parameters.length; i++)
				{
					// Each row overwrites the previous value of the same parameter, so the script
					// variables end up holding the last row. For example, with parameters a and b
					// and rows {1, 2} and {3, 4}, a is 3 and b is 4.
					for (int j = 0; j < parameterValues.length; j++)
					{
						// A null row, or a row shorter than the parameter list, yields null for
						// the missing parameters instead of failing.
						Object value = (parameterValues[j] == null || i >= parameterValues[j].length) ? null : parameterValues[j][i];
						variablesContext.setVariable(parameters[i].getName(), value);
					}
				}
			}
			
			try
			{
				// ScriptParameters is exposed only when both parameters and rows exist; otherwise
				// the flag stays false and the variable is not offered.
				if (parameters != null && parameterValues != null)
				{
					// Held on the outer agent, where CActiveSnippetParameterScriptAgent reads it,
					// so only the rows of the most recent execution are visible.
					CScriptSnippetAgent.this.activeScriptSnippetParameters = new ScriptSnippetParameters(parameters, parameterValues);
					
					isScriptSnippetActive = true;
				}
				
				Object result = ((IScriptManager)scriptManager.getObject()).evaluateScript(scriptType, variablesContext, scriptString);
				
				// Cleared once evaluation returns, so ScriptParameters is not offered to scripts
				// run outside a snippet.
				isScriptSnippetActive = false;
				
				return result;
			}
			catch (Exception e)
			{
				// Cleared on failure as well, for the same reason as on success.
				isScriptSnippetActive = false;
				
				CSnippetAgentException exception = new CSnippetAgentException();
				// Keeps the original exception as the cause and reuses its message.
				exception.setPreviousException(e);
				exception.setMessage(e.getMessage());
				throw exception;
			}
		}
		
		/**
		 * Always returns <b>false</b>.
		 */
		
		public boolean isSilentSnippetAgent() 
		{
			return false;
		}

		/**
		 * Performs no syntax check; every script is accepted.
		 */

		public void checkScriptSyntax(String scriptType, String script) 
				throws CSnippetAgentException 
		{
		}
		
		
		/**
		 * Holds the snippet parameters as script variables for a single evaluation.
		 */
		private class CScriptSnippetVariablesContext implements IVariablesContext
		{
			/**
			 * The low load factor makes the map grow early, trading memory for fewer collisions.
			 */
			HashMap variables = new HashMap(10, (float)0.5);
			List variablesList = new ArrayList();
			
			public CScriptSnippetVariablesContext()
			{
			}
			
			/**
			 * Order is that of the HashMap keys, not the parameter order.
			 */
			public Iterator getAllVariables()
			{
				return variables.keySet().iterator();
			}

			public Object getVariable(String variableName)
			{
				return variables.get(variableName);
			}

			public void setVariable(String variableName, Object value)
			{
				variables.put(variableName, value);
			}

			/**
			 * Uses the same map as getVariable, so only a variable name finds a value.
			 */
			public Object getValue(Object investigationId)
			{
				return variables.get(investigationId);
			}
		}
		
	}
	
	
	/**
	 * Snapshot of all parameter rows of one execution, offered to scripts as the ScriptParameters
	 * variable.
	 */
	private class ScriptSnippetParameters extends CScriptSnippetParameters
	{
		private String[] snippetParametersName;
		private CScriptSnippetParameterRow[] rows;
		
		public ScriptSnippetParameters(CSnippetParameter[] snippetParameters, Object[][] rowValues)
		{
			snippetParametersName = new String[snippetParameters.length];
			
			for (int i = 0; i < snippetParameters.length; i++)
			{
				snippetParametersName[i] = snippetParameters[i].getName();
			}
			
			rows = new CScriptSnippetParameterRow[rowValues.length];
			
			for (int i = 0; i < rowValues.length; i++)
			{
				// All rows share the same names array, so index i means the same parameter in
				// every row.
				rows[i] = new ScriptSnippetParameterRow(rowValues[i], snippetParametersName);
			}
		}
		
		public CScriptSnippetParameterRow getRow(int rowIndex)
		{
			// An out-of-range row index gives null rather than an exception.
			if (rowIndex < 0 || rowIndex >= rows.length)
			{
				return null;
			}
			
			return rows[rowIndex];
		}
	
		public int getRowCount()
		{
			return rows.length;
		}

		public int getParameterCount()
		{
			return snippetParametersName.length;
		}
		
		public String getParameterName(int parameterIndex)
		{
			return snippetParametersName[parameterIndex];
		}
	
	}
	
	/**
	 * One row of parameter values, readable by index or by parameter name.
	 */
	private class ScriptSnippetParameterRow extends CScriptSnippetParameterRow
	{
		Object[] rowValues;
		String[] parameterNames;
		
		public ScriptSnippetParameterRow(Object[] rowValues, String[] parameterNames)
		{
			this.rowValues = rowValues;
			this.parameterNames = parameterNames;
		}
		
		public Object getValue(int parameterIndex)
		{
			// A null row or an index past its end gives null, since rows may be shorter than the
			// parameter list.
			if (rowValues == null || parameterIndex < 0 || parameterIndex >= rowValues.length)
			{
				return null;
			}
			
			return rowValues[parameterIndex];
		}
		
		private int getIndex(String parameterName)
		{
			if (parameterName == null)
			{
				return -1;
			}
			
			// With duplicate names the first match wins, whereas the variables context keeps the
			// value of the last parameter with that name.
			for (int i = 0; i < parameterNames.length; i++)
			{
				if (parameterName.equals(parameterNames[i]))
				{
					return i;
				}
			}
			
			return -1;
		}
		
		public Object getValue(String parameterName)
		{
			int index = getIndex(parameterName);
			
			// A row may hold fewer values than there are parameters
			if (index == -1 || rowValues == null || index >= rowValues.length)
			{
				return null;
			}
			else
			{
				return rowValues[index];
			}
		}
	}
	
	
	private IContextObject configurableScriptManager;
	private IContextObject scriptManager;
	private IContextObject heapManager;
	private boolean isScriptSnippetActive;
	private CScriptSnippetParameters activeScriptSnippetParameters;
	
	private ScriptSnippetAgent snippetAgent = new ScriptSnippetAgent();
	
	/**
	 * Initializes the agent.
	 */
	
	public void init() throws Exception
	{
		super.init();
		
		// Required at init because start registers the ScriptParameters agent with it.
		configurableScriptManager = context.getContextObject("CONFIGURABLE_SCRIPT_MANAGER");
		
		if (configurableScriptManager == null)
		{
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Configurable Script Manager");
			throw exception;
		}
	}
	
	/**
	 * Post-initializes the agent. Also looks up the Script Manager and the Heap Manager.
	 */
	
	public void postInit() throws Exception
	{
		super.postInit();
		
		// Looked up in postInit, not init, and not checked here; executeSnippet and
		// getSupportedVariableTypes check for null.
		scriptManager = getContextObject("SCRIPT_MANAGER");
		heapManager = getContextObject("HEAP_MANAGER");
	}
	
	/**
	 * Registers the agent that offers ScriptParameters to scripts while a snippet runs.
	 */
	public void start() throws Exception
	{
		super.start();
		
		((IConfigurableScriptManager)configurableScriptManager.getObject()).addConfigurableScriptAgent(new CActiveSnippetParameterScriptAgent());
	}
	
	
	/**
	 * Provides the snippet agent associated with this agent.
	 */
	
	protected ISnippetAgent getSnippetAgent() 
	{
		return snippetAgent;
	}

	/**
	 * Provides the type of the snippets that will be supported by this agent.
	 */
	
	protected String getSnippetType() 
	{
		// Also stamped on every snippet built by createSnippetData.
		return "SCRIPT";
	}
	
	private class CActiveSnippetParameterScriptAgent implements IConfigurableScriptAgent
	{
		private HashMap wrappedVariables = new HashMap();
		
		public Object getVariableValue(String name)
		{
			// Outside a snippet execution nothing is returned, even if the map still holds an
			// earlier entry.
			if (isScriptSnippetActive)
			{
				return wrappedVariables.get(name);
			}
			else
			{
				return null;
			}
		}
		
		public Iterator getVariables()
		{
			// Rebuilt on every call, so getVariableValue only sees ScriptParameters after
			// getVariables has been called while a snippet is active.
			wrappedVariables.clear();
			
			if (isScriptSnippetActive)
			{
				wrappedVariables.put("ScriptParameters", activeScriptSnippetParameters);
			}
			
			return wrappedVariables.keySet().iterator();
		}
		
		/**
		 * Writes are ignored, so scripts cannot replace ScriptParameters.
		 */
		public void setVariable(String name, Object value) 
		{
			// Variables are read-only
		}
	}
	
}
