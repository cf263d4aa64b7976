/*
 * Loads the command objects named in the "commands" configuration, forwards each lifecycle phase
 * to them in load order, and dispatches command infos to the first command that accepts them.
 * preInit needs the resource manager, builds the list and registers this object as "COMMANDER";
 * init reads the scenario manager and the set_scenario_changed flag that execute uses. Each
 * dispatch fires pre- and post-execution events to registered listeners and keeps the returned
 * value for getLastCommandReturn.
 */
package selveria.c3d.core.command.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandEvent;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.CCommandNotFoundException;
import com.selveria.c3d.core.command.ICommandManager;
import com.selveria.c3d.core.command.ICommandModes;
import com.selveria.c3d.core.command.ICommander;
import com.selveria.c3d.core.command.ICommanderListener;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.scenario.IScenarioManager;

import java.util.ArrayList;
import java.util.Iterator;

public class CCommander extends CAppObject implements ICommandManager, ICommander
{
	private ArrayList commands = new ArrayList(100);

	private ArrayList listeners = new ArrayList();

	private Object lastExecutedValue;

	private IContextObject resourceManager;

	private IContextObject log;

	private IContextObject scenarioManager;

	private boolean setScenarioChanged;

	public CCommander()
	{
	}

	public void preInit(IContextManager manager) throws Exception
	{
		super.preInit(manager);
		// Command classes are loaded through the resource manager, so its absence aborts startup
		// with a CObjectMissingException naming it.
		this.resourceManager = getContextObject("RESOURCE_MANAGER");
		if (this.resourceManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Resource Manager");
			throw e;

		}

		this.log = getContextObject("LOG");

		CReaderObject cfg = manager.getContextConf().getElement("commands");

		if (cfg == null)
			return;

		Iterator i = cfg.getElementsByPath("command");
		while (i.hasNext())
		{
			CReaderObject commandCfg = (CReaderObject) i.next();
			if (commandCfg == null)
				continue;

			String classname = commandCfg.getAttribute("classname");
			// A class that fails to load is skipped and logged at debug level, so one bad entry
			// does not stop the other commands from loading.
			try
			{
				CCommand command = (CCommand) ((IResourceManager) this.resourceManager.getObject())
						.loadClass(classname);
				if (command != null)
				{
					command.setCurrentReaderObject(commandCfg);
					this.commands.add(command);
				}

			}

			catch (Exception e)
			{
				if (this.log != null)
					((ILog) this.log.getObject()).printLog("Error Loading %1 command",
							new String[] { classname }, ILog.DEBUG);
			}

		}

		// Loaded commands get preInit only after the whole list is built, in configuration order.
		for (int j = 0; j < this.commands.size(); j++)
		{

			((CCommand) this.commands.get(j)).preInit(manager);
		}

		manager.setObject("COMMANDER", this);
	}

	public void init() throws Exception
	{
		super.init();

		this.scenarioManager = getContextObject("SCENARIO_MANAGER");

		for (int i = 0; i < this.commands.size(); i++)
			((CCommand) this.commands.get(i)).init();

		CReaderObject ro = getCurrentReaderObject();
		if (ro != null)
		{
			String s = ro.getAttribute("set_scenario_changed");
			// Only the exact string "true" turns the flag on; a missing attribute or reader leaves
			// it false.
			this.setScenarioChanged = (s != null) && (s.equals("true"));
		}

	}

	public void postInit() throws Exception
	{
		super.postInit();

		for (int i = 0; i < this.commands.size(); i++)
			((CCommand) this.commands.get(i)).postInit();
	}

	public void start() throws Exception
	{
		super.start();

		for (int i = 0; i < this.commands.size(); i++)
			((CCommand) this.commands.get(i)).start();

	}

	public void preEnd()
	{
		super.preEnd();

		// Exceptions from each command are swallowed so every remaining command still gets preEnd;
		// end does the same.
		for (int i = 0; i < this.commands.size(); i++)
		{
			try
			{
				((CCommand) this.commands.get(i)).preEnd();
			} catch (Exception e)
			{
			}
		}
	}

	public void end()
	{
		super.end();

		for (int i = 0; i < this.commands.size(); i++)
		{
			try
			{
				((CCommand) this.commands.get(i)).end();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Matches by command name: returns true as soon as a same-named command accepts the info,
	 * false if such commands exist but all refuse, and throws CCommandNotFoundException when no
	 * command has that name.
	 */
	public boolean canHandleCommandInfo(CCommandInfo aCommandInfo) throws CCommandNotFoundException
	{

		boolean exists = false;

		for (int i = 0; i < this.commands.size(); i++)
		{
			CCommand command = (CCommand) this.commands.get(i);
			if (command.getCommandName().equals(aCommandInfo.getName()))
			{
				if (command.canHandleCommandInfo(aCommandInfo))
					return true;
				exists = true;

			}

		}

		if (!exists)
		{
			CCommandNotFoundException e = new CCommandNotFoundException();
			e.setMessage(CI18n.getString("Command {0} not found", aCommandInfo.getName()));
			throw e;
		}

		return false;
	}

	public String getCommandCaption(CCommandInfo aCommandInfo)
	{
		if (this.commands == null)
			return null;
		for (int i = 0; i < this.commands.size(); i++)
		{
			CCommand command = (CCommand) this.commands.get(i);
			String commandStr = command.getCommandName();
			// The caption comes from the first same-named command that accepts the info; null is
			// returned if none does.
			if (commandStr.equals(aCommandInfo.getName()))
			{
				if (command.canHandleCommandInfo(aCommandInfo))
					return command.getCaption(aCommandInfo);
			}

		}

		return null;
	}

	public void execute(int aMode, CCommandInfo aCommand) throws CCommandException
	{
		// MODE is stored as a floating parameter, so for CommandInfoIMP it overrides a regular
		// MODE and is left out of marshalling.
		aCommand.addParameter("MODE", new Integer(aMode), true);
		executeCommand(aCommand);
		// The active scenario is marked changed only in execute or debug mode, only when the flag
		// is set and a scenario manager exists, and only after the command returned without
		// throwing.
		if ((aMode == ICommandModes.EXECUTE_MODE) || (aMode == ICommandModes.DEBUG_MODE))
		{
			if ((this.scenarioManager != null) && (this.setScenarioChanged))
				((IScenarioManager) this.scenarioManager.getObject()).setActiveScenarioChanged();
		}
	}

	public Object getLastCommandReturn()
	{
		return this.lastExecutedValue;
	}

	public Object executeCommand(CCommandInfo aCommand) throws CCommandException
	{
		// If execution throws, the assignment is skipped and the previous return value is kept.
		this.lastExecutedValue = executeInternalCommand(aCommand);
		return this.lastExecutedValue;
	}

	private Object executeInternalCommand(CCommandInfo aCommand) throws CCommandException
	{
		// Dispatch ignores names and asks each command in load order whether it can handle the
		// info; the first that accepts wins.
		for (int i = 0; i < this.commands.size(); i++)
		{
			CCommand command = (CCommand) this.commands.get(i);
			if (command.canHandleCommandInfo(aCommand))
			{
				fireEvent(CCommandEvent.PRE_EXCECUTE, aCommand);

				Object ret = command.executeCommand(aCommand);

				// If executeCommand throws, the post-execution event is not fired.
				fireEvent(CCommandEvent.POST_EXCECUTE, aCommand);
				return ret;
			}

		}

		CCommandNotFoundException e = new CCommandNotFoundException();
		e.setMessage(CI18n.getString("Command {0} not found", aCommand.getName()));
		throw e;
	}

	public void addCommanderListener(ICommanderListener aListener)
	{
		this.listeners.add(aListener);
	}

	public void removeCommanderListener(ICommanderListener aListener)
	{
		this.listeners.remove(aListener);
	}

	/**
	 * Listeners are notified in registration order, all receiving the same event object.
	 */
	private void fireEvent(int aEventType, CCommandInfo aCommand)
	{
		CCommandEvent event = new CCommandEvent(aEventType, aCommand);
		for (int i = 0; i < this.listeners.size(); i++)
			((ICommanderListener) this.listeners.get(i)).commandProcess(event);
	}
}
