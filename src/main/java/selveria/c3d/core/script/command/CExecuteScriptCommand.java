/*
 * Checks that a script command has what it needs. init fetches the script, class, class view, data
 * view, table, heap and type managers from the context and fails fast on the first missing one.
 * execute checks the SCRIPT and SCRIPT_TYPE parameters. getCaption builds a localized caption from
 * the same SCRIPT parameter.
 */
package selveria.c3d.core.script.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CExecuteScriptCommand extends CCommand {

	private IContextObject scriptManager;
	private IContextObject tableManager;
	private IContextObject classManager;

	private IContextObject dataViewManager;
	private IContextObject classViewManager;
	private IContextObject heapManager;
	private IContextObject typeManager;
	private IContextObject exceptionManager;

	public CExecuteScriptCommand() {
		setCommandName("ExecuteScript");
	}

	/**
	 * Lookups run in a fixed order, so when several managers are absent the exception names only
	 * the first; for example, Class Manager is reported before Table Manager. Call this before
	 * execute, which does not check the managers again.
	 */
	public void init() throws Exception {

		scriptManager = getContextObject("SCRIPT_MANAGER");

		if (scriptManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Script Manager");
			throw ex;
		}

		classManager = getContextObject("CLASS_MANAGER");

		if (classManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Class Manager");
			throw ex;
		}

		classViewManager = getContextObject("CLASS_VIEW_MANAGER");

		if (classViewManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Class View Manager");
			throw ex;
		}

		dataViewManager = getContextObject("DATA_VIEW_MANAGER");

		if (dataViewManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Data View Manager");
			throw ex;
		}

		tableManager = getContextObject("TABLE_MANAGER");

		if (tableManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Table Manager");
			throw ex;
		}

		heapManager = getContextObject("HEAP_MANAGER");

		if (heapManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Heap Manager");
			throw ex;
		}

		typeManager = getContextObject("TYPE_MANAGER");

		if (typeManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Type Manager");
			throw ex;
		}

		// The exception manager is looked up but not required; it stays null when absent.
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
	}

	public Object execute(CCommandInfo argsObject) throws CCommandException {

		String script = (String) argsObject.getParameter("SCRIPT");

		String contentType = (String) argsObject
				.getParameter("SCRIPT_TYPE");


		// Whitespace-only scripts such as "   " are rejected like null ones, while the content
		// type is only null-checked, so any non-null type passes.
		if ((script == null) || (script.trim().equals(""))) {
			CCommandException ex = new CCommandException();
			ex.setMessage(CI18n.getString("Missing script"));
			throw ex;
		}

		if (contentType == null) {
			CCommandException ex = new CCommandException();
			ex.setMessage(CI18n
					.getString("Missing script content type"));
			throw ex;
		}

		return null;
	}

	public String getCaption(CCommandInfo argsObject) {

		// A null argument object yields a null caption instead of an exception.
		if (argsObject == null) {
			return null;
		}

		String qname = (String) argsObject.getParameter("SCRIPT");

		if (qname == null) {
			return CI18n.getString("Run Script");
		} else {
			// The script text itself is passed as the placeholder argument, so a SCRIPT of "a+b"
			// produces the bracketed form with a+b inside.
			return CI18n.getString("Run Script [{0}]", qname);
		}
	}
}
