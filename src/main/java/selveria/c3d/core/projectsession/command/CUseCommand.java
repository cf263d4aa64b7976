/*
 * Runs the Use command. Parameters arrive as lists of marshalled strings, which the project type
 * manager turns back into objects before they are passed to the use manager from the context. init
 * must run before execute or getCaption, since both rely on the managers it looks up. Save
 * failures on individual objects come back as a returned exception value rather than a thrown one,
 * while a failure of the whole call is wrapped and thrown.
 */
package selveria.c3d.core.projectsession.command;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.projectsession.base.IUseManager;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.type.ITypeManager;

import java.util.ArrayList;

public class CUseCommand extends CCommand {

	private IUseManager useManager;
	private ITypeManager projectTypeManager;

	public CUseCommand() {
		setCommandName("Use");
	}

	/**
	 * Looks up the project session first because the type manager lives in the session's own
	 * context, whereas the use manager comes from this command's context; any missing piece stops
	 * initialisation with CObjectMissingException.
	 */
	public void init() throws Exception {
		super.init();
		IContextObject lContextObject;
		IProjectSession projectSession;
		lContextObject = getContextObject("PROJECT_SESSION");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Project Session");
			throw lEx;
		}
		projectSession = (IProjectSession) lContextObject.getObject();
		lContextObject = projectSession.getProjectSession().getContextObject("TYPE_MANAGER");
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Project Type Manager");

			throw lEx;
		}
		this.projectTypeManager = (ITypeManager) lContextObject.getObject();
		lContextObject = getContextObject(IUseManager.ID);
		if (lContextObject == null) {
			CObjectMissingException lEx = new CObjectMissingException();
			lEx.setObjectName("Use Manager");
			throw lEx;
		}
		this.useManager = (IUseManager) lContextObject.getObject();
	}

	public Object execute(CCommandInfo aCommandInfo) throws CCommandException {
		String problemas = "";

		ArrayList<Object> objects = getSelectedList(aCommandInfo, "OBJECTS");
		// On success the selected objects are returned
		Object result = objects;
		// An exclusions list switches the command to saving every undefined heap object except
		// these; when present it takes precedence and OBJECTS is not passed to the use manager.
		ArrayList<Object> exclusions = getSelectedList(aCommandInfo, "EXCLUDED_OBJECTS");

		if (objects == null && exclusions == null)
			return null;

		try {
			if (exclusions != null) {
				useManager.useAllObjects(exclusions);
			} else {
				problemas = useManager.useObjects(objects);
			}
		} catch (Exception ex) {
			CCommandException e = new CCommandException();
			e.setMessage(CI18n.getString("Can't add object to the list: some dependencies might be missing"));
			e.setMessageDetail(CI18n.getString("Can't add object to the list: some dependencies might be missing"));
			e.setPreviousException(ex);
			throw e;
		}

		// Per-object failures are collected as text; a non-empty text replaces the result with an
		// unthrown CCommandException carrying ID -1, so callers must inspect the returned value.
		// When only exclusions were given, the success result is null.
		if (!problemas.equals("")) {
			CCommandException problemsException = new CCommandException();
			result = problemsException;
			problemsException.setMessage(problemas);
			problemsException.setID(-1);
		}

		return result;
	}

	public String getCaption(CCommandInfo aCommandInfo) {
		ArrayList<Object> params = getSelectedList(aCommandInfo, "OBJECTS");
		if (params != null) {
			String caption = params.get(0).toString();
			for (int i = 1; i < params.size(); i++)
				caption = caption.concat(", ").concat(params.get(i).toString());
			return CI18n.getString("Use [{0}]", caption);
		} else
			return CI18n.getString("Use") + " ";
	}

	/**
	 * Each entry must be a String; entries are unmarshalled one by one in their original order.
	 * Returns null when the parameter is absent.
	 */
	private ArrayList<Object> getSelectedList(CCommandInfo aCommandInfo, String param) {
		ArrayList<Object> objects = (ArrayList) aCommandInfo.getParameter(param);
		if (objects == null)
			return null;
		ArrayList<Object> result = new ArrayList<Object>();

		for (int i = 0; i < objects.size(); i++) {

			String value = (String) objects.get(i);
			result.add(projectTypeManager.unmarshall(value));
		}

		return result;
	}
}
