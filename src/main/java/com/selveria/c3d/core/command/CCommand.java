package com.selveria.c3d.core.command;

import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.timeline.ITimelineManager;

/**
 * Base for named commands. A command handles a CCommandInfo only when its name equals
 * getCommandName exactly, case included.
 */
public abstract class CCommand extends CAppObject {
	
	private String commandName;
	private boolean forceRecord;
	
	private IContextObject timelineManager;

	@Override
	public void init() throws Exception {
		super.init();
		// If this lookup yields null, executeCommand skips the recording step and just runs the
		// command.
		timelineManager = getContextObject("TIMELINE_MANAGER");

	}
	
	@Override
	public void start() throws Exception {
		super.start();
		String tmp = getCurrentReaderObject().getAttribute("forcerecord");
		// Recording is forced unless the attribute is exactly "false". A missing attribute,
		// "False" or "no" all leave it true.
		forceRecord = tmp == null || !tmp.equals("false");
	}
	
	/**
	 * Establishes the command name
	 * @param commandName the command name
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}
	
	/**
	 * Gets the command name 
	 * @return the command name
	 */
	public String getCommandName() {
		return this.commandName;
	}
	
	/**
	 * Checks if this command can handle the passed CCommandInfo 
	 * @param commandInfo the CCommandInfo to handle
	 * @return true if the CCommandInfo can be handled, otherwise false
	 */
	public boolean canHandleCommandInfo(CCommandInfo commandInfo) {
		// setCommandName must run first, or this throws NullPointerException. The comparison is
		// case-sensitive.
		return commandName.equals(commandInfo.getName());
	}

	/**
	 * Executes the command
	 * @param commandInfo
	 * @return the result of the command
	 * @throws CCommandException if and error occurrs
	 */
	public Object executeCommand(CCommandInfo commandInfo) throws CCommandException {
		// Recording is only ever switched on here, and only when it is currently off. It is never
		// switched off.
		if (forceRecord) {
			if (timelineManager != null) {
				if (!((ITimelineManager)timelineManager.getObject()).getTimelineRecord()) {
					((ITimelineManager)timelineManager.getObject()).setTimelineRecord(forceRecord);
				}
			}
		}
		return execute(commandInfo);
	}
	/**
	 * Executes the command
	 * @param commandInfo
	 * @return the result of the command
	 * @throws CCommandException if and error occurrs
	 */
	public abstract Object execute(CCommandInfo commandInfo) throws CCommandException;

	/** 
	 * Gets the command caption for de UI
	 * @param commandInfo in need of the caption
	 * 
	 * @return the command caption, should contain the parameters passed in the command info in order to explain what the command is going to do.
	 */
	public abstract String getCaption(CCommandInfo commandInfo);
	
}
