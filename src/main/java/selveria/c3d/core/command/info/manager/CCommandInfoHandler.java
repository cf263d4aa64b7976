/*
 * Wraps command infos for the type manager so they can be marshalled to text and back, and expands
 * script placeholders in incoming text before it is unmarshalled. init looks up the type, script
 * and heap managers; start then registers CommandInfoType with the type manager and builds the
 * heap-backed variables context, so unmarshall relies on both steps having run. Incoming text is
 * expanded unless a registered serialization handler stops it, and each "{$...$}" span is
 * evaluated by the first script agent against heap variables. CommandInfoIMP keeps upper-cased
 * parameter keys in two maps, and only the regular one is marshalled.
 */
package selveria.c3d.core.command.info.manager;

import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.command.info.ICommandInfoHandler;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.script.IScriptManager;
import com.selveria.c3d.core.script.IVariablesContext;
import com.selveria.c3d.core.serialization.ICommandInfoSerializationHandler;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

public class CCommandInfoHandler extends CAppObject implements ICommandInfoHandler
{
	private IContextObject typeManager;

	private IContextObject scriptManager;

	private IContextObject heapManager;

	/**
	 * Stays null unless a heap manager was found in init and start has run; it is the variable
	 * scope handed to every placeholder evaluation.
	 */
	private HeapVariablesContext variablesContext;

	/**
	 * Regex forms of the placeholder delimiters for String.split; LEFT_DEL and RIGHT_DEL are the
	 * literal forms used to rebuild a placeholder whose script returned null.
	 */
	private static final String LEFT_DELIMITER = "\\{\\$";

	private static final String RIGHT_DELIMITER = "\\$\\}";

	private static final String LEFT_DEL = "{$";

	private static final String RIGHT_DEL = "$}";
    
	final int CONTAINER = 0;
    final int CLASS = 1;
    final int VIEW = 2;
    final int TABLE = 3;
    final int MODEL = 4;
    final int LABEL = 5;
    final int DIMENSION = 6;
    
    final int INTEGER = 10;
    final int BOOLEAN = 11;
    final int DOUBLE = 12;
    final int FLOAT = 13;
    final int STRING = 14;
    final int COLOR = 15;

	/**
	 * needsDecrypt consults these in registration order; with an empty list every unmarshalled
	 * string goes through placeholder expansion.
	 */
	private ArrayList<ICommandInfoSerializationHandler> handlers = new ArrayList<ICommandInfoSerializationHandler>();

	public void init() throws Exception
	{
		super.init();
		this.typeManager = getContextObject("TYPE_MANAGER");
		this.scriptManager = getContextObject("SCRIPT_MANAGER");
		this.heapManager = getContextObject("HEAP_MANAGER");
	}

	public void start() throws Exception
	{
		super.start();

		if (this.typeManager != null)
		{
			CommandInfoType type = new CommandInfoType();
			((ITypeManager) this.typeManager.getObject()).registerTypeObject(type);
		}
		if (this.heapManager != null)
		{
			this.variablesContext = new HeapVariablesContext();
		}
	}

	public CCommandInfo createCommandInfo(String aCommandName)
	{
		return new CommandInfoIMP(aCommandName);
	}

	public String marshall(CCommandInfo aCommandInfo) throws Exception
	{
		// Without a type manager both marshall and unmarshall return null rather than throwing.
		if (this.typeManager == null)
			return null;
		return ((ITypeManager) this.typeManager.getObject()).marshall(aCommandInfo);
	}

	public CCommandInfo unmarshall(String aMarshalledCommandInfo) throws Exception
	{
		if (this.typeManager == null)
			return null;
		// Placeholders are expanded on the raw text, so the type manager only ever parses the
		// substituted result.
		if (needsDecrypt(aMarshalledCommandInfo))
			aMarshalledCommandInfo = decryptCommandInfo(aMarshalledCommandInfo);

		return ((CCommandInfo) ((ITypeManager) this.typeManager.getObject())
				.unmarshall(aMarshalledCommandInfo));
	}

	public void registerCommandInfoSerializationHandler(ICommandInfoSerializationHandler aHandler)
	{
		this.handlers.add(aHandler);
	}

	public void unregisterCommandInfoSerializationHandler(ICommandInfoSerializationHandler aHandler)
	{
		this.handlers.remove(aHandler);
	}

	private boolean needsDecrypt(String aMarshalledCommandInfo)
	{
		// Expansion runs unless some handler's stopDecryption returns true; the first such handler
		// ends the scan, and with no handlers the answer is true.
		for (ICommandInfoSerializationHandler handler : this.handlers)
		{
			if (!(handler.stopDecryption(aMarshalledCommandInfo)))
				continue;
			return false;
		}

		return true;
	}

	private String decryptCommandInfo(String aMarshalledCommandInfo) throws Exception
	{
		String[] scriptAgents = ((IScriptManager) this.scriptManager.getObject()).getScriptAgents();

		// With no script agents there is nothing to evaluate with, so the text is returned
		// unchanged.
		if ((scriptAgents == null) || (scriptAgents.length == 0))
			return aMarshalledCommandInfo;

		// Example: "a{$x$}b" splits into "a" and "x$}b"; the first piece is copied verbatim and
		// the second is split again on "$}" into "x" and "b", so "x" is evaluated and, if it
		// yields 5, the result is "a5b".
		String[] leftAttributes = aMarshalledCommandInfo.split(LEFT_DELIMITER);
		if (leftAttributes == null)
			return aMarshalledCommandInfo;

		String tmpMarshalledCommandInfo = "";
		for (int leftAttributeIdx = 0; leftAttributeIdx < leftAttributes.length; leftAttributeIdx++)
		{
			if (leftAttributeIdx == 0)
			{
				tmpMarshalledCommandInfo = tmpMarshalledCommandInfo
						.concat(leftAttributes[leftAttributeIdx]);
				continue;
			}

			String[] rightAttributes = leftAttributes[leftAttributeIdx].split(RIGHT_DELIMITER);

			for (int rightAttributeIdx = 0; rightAttributeIdx < rightAttributes.length; rightAttributeIdx++)
			{
				// Only the piece before the first "$}" in each segment is treated as script; the
				// pieces after it are copied as literal text.
				if (rightAttributeIdx == 0)
				{
					Object res = null;
					try
					{
						// A script failure propagates to the caller of unmarshall and aborts the
						// whole unmarshall.
						res = ((IScriptManager) this.scriptManager.getObject()).evaluateScript(
								scriptAgents[0], this.variablesContext,
								rightAttributes[rightAttributeIdx]);
					} catch (Exception ex)
					{
						throw ex;
					}

					if (res != null)
					{
						// The result is XML-escaped so a value containing markup characters cannot
						// break the structure of the marshalled text.
						tmpMarshalledCommandInfo = tmpMarshalledCommandInfo.concat(StringEscapeUtils
								.escapeXml(res.toString()));
					} else
					{
						// A null result puts the placeholder back intact, so an unresolved
						// expression survives into the text handed to the type manager.
						tmpMarshalledCommandInfo = tmpMarshalledCommandInfo.concat(LEFT_DEL)
								.concat(rightAttributes[rightAttributeIdx]).concat(RIGHT_DEL);
					}

				} else
				{
					tmpMarshalledCommandInfo = tmpMarshalledCommandInfo
							.concat(rightAttributes[rightAttributeIdx]);
				}

			}

		}

		return tmpMarshalledCommandInfo;
	}

	/**
	 * Type descriptor registered in start; it flattens a CommandInfoIMP into a map under the type
	 * name "Command" and rebuilds one from such a map.
	 */
	class CommandInfoType implements ITypeVariable
	{
		private static final String COMMAND_NAME = "COMMAND_NAME";

		public Class getObjectClass()
		{
			return CCommandInfo.class;
		}

		public boolean canHandleObject(Object object)
		{
			return (object instanceof CommandInfoIMP);
		}

		/**
		 * Only regular attributes are copied next to COMMAND_NAME; floating ones, such as the MODE
		 * set at execution, are never marshalled.
		 */
		public Map getContentMap(Object object)
		{
			CommandInfoIMP c = (CommandInfoIMP) object;

			HashMap map = new HashMap();
			map.put(COMMAND_NAME, c.getName());

			for (Object key : c.attributes.keySet())
			{
				map.put(key, c.attributes.get(key));
			}
			return map;
		}

		/**
		 * Expects map values to be ITypeInstance wrappers; the name is unwrapped here, while the
		 * other values are stored still wrapped and unwrapped on first read by getResult. Returns
		 * null when there is no command name.
		 */
		public Object getObjectValue(Map map)
		{
			ITypeInstance ti = (ITypeInstance) map.get(COMMAND_NAME);
			if (ti == null)
				return null;

			String name = (String) ti.getObject();
			if (name == null)
				return null;

			CommandInfoIMP ret = new CommandInfoIMP(name);
			for (String key : (Set<String>) map.keySet())
			{
				// The name entry is skipped in any letter case so it never becomes a parameter.
				if (key.equalsIgnoreCase(COMMAND_NAME))
					continue;
				ret.addParameter(key, map.get(key));
			}

			return ret;
		}

		public String getObjectTypeName()
		{
			return "Command";
		}
	}

	/**
	 * Parameters live in two maps keyed by upper-cased names, so lookups ignore case; a null value
	 * removes the key instead of storing null.
	 */
	class CommandInfoIMP extends CCommandInfo
	{
		private HashMap attributes = new HashMap();

		private HashMap floatingAttributes = new HashMap();

		private String name;

		public CommandInfoIMP(String aCommandName)
		{
			this.name = aCommandName;
		}

		public String getName()
		{
			return this.name;
		}

		public void addParameter(String key, Object value)
		{
			addParameter(key, value, false);
		}

		public void addParameter(String key, Object value, boolean aAddToFloating)
		{
			if (aAddToFloating)
			{
				if (value == null)
				{
					this.floatingAttributes.remove(key.toUpperCase());
				} else
				{
					this.floatingAttributes.put(key.toUpperCase(), value);
				}
			} else if (value == null)
				this.attributes.remove(key.toUpperCase());
			else
				this.attributes.put(key.toUpperCase(), value);
		}

		/**
		 * Floating attributes are checked first, so a floating value shadows a regular one under
		 * the same name.
		 */
		public Object getParameter(String parameterName)
		{
			String key = parameterName.toUpperCase();
			Object result = getResult(key, true);
			if (result != null)
				return result;

			return getResult(key, false);
		}

		public Object getParameter(String key, Object defaultValue)
		{
			Object result = getParameter(key);
			return ((result == null) ? defaultValue : result);
		}

		/**
		 * An ITypeInstance found here is replaced in its map by the unwrapped object, so later
		 * reads return it directly; e.g. a value unmarshalled as a wrapper around "abc" yields
		 * "abc" and is stored back as "abc".
		 */
		private Object getResult(String key, boolean isFloatingAttributes)
		{
			Map attr = this.attributes;
			if (isFloatingAttributes)
				attr = this.floatingAttributes;

			Object value = attr.get(key);
			if ((value != null) && (value instanceof ITypeInstance))
			{
				value = ((ITypeInstance) value).getObject();
				attr.put(key, value);
			}

			return value;
		}
	}

	/**
	 * Every call reads the heap manager's current variables map, so scripts see values as they are
	 * at evaluation time; getValue looks a variable up by key just as getVariable does.
	 */
	private class HeapVariablesContext implements IVariablesContext
	{
		public Object getVariable(String aVariableName)
		{
			return ((IHeapManager) CCommandInfoHandler.this.heapManager.getObject())
					.getVariablesMap().get(aVariableName);
		}

		public void setVariable(String aVariableName, Object aValue)
		{
			((IHeapManager) CCommandInfoHandler.this.heapManager.getObject()).setVariable(
					aVariableName, aValue);
		}

		public Iterator getAllVariables()
		{
			return ((IHeapManager) CCommandInfoHandler.this.heapManager.getObject())
					.getVariablesMap().keySet().iterator();
		}

		public Object getValue(Object aVariable)
		{
			return ((IHeapManager) CCommandInfoHandler.this.heapManager.getObject())
					.getVariablesMap().get(aVariable);
		}
	}
}
