/*
 * Deletes and imports timelines, each held as a scenario, in one of two scopes chosen by
 * isProject: the application's scenario list and import-export managers, or the same-named pair
 * from the project session's own context, all fetched once by init. Imports first remove any
 * existing timeline of the same name through the recursive delete, then pass folderPath plus name
 * to the import-export manager. An update imports into the existing scenario without deleting it.
 * Import errors are printed and forwarded to the exception manager when it is present.
 */
package selveria.c3d.core.timeline.manager;

import selveria.c3d.core.timeline.base.CTimelineImportExportException;
import selveria.c3d.core.timeline.base.ITimelineImportExportManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.timeline.ITimelineUtilityManager;

public class CTimelineUtilityManager extends CAppObject implements ITimelineUtilityManager {

	/**
	 * Application-scope and project-scope scenario lists; every public method picks one of each
	 * pair by isProject.
	 */
	private IScenarioListManager scenarioListManager;
	private IScenarioListManager projScenarioListManager;

	private ITimelineImportExportManager importExportManager;
	private ITimelineImportExportManager projImportExportManager;

	/**
	 * Kept as the context object and unwrapped at each use; it may be null, so every use checks it
	 * first.
	 */
	private IContextObject exceptionManager;

	public CTimelineUtilityManager() {
		super();
	}

	/**
	 * Must run before the other methods, since it fills all four manager fields; only the project
	 * session is checked, with a CObjectMissingException naming PROJECT_SESSION when absent.
	 */
	public void init() throws Exception {
		super.init();
		IContextObject projSessCtxObj = context.getContextObject("PROJECT_SESSION");
		if (projSessCtxObj == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("PROJECT_SESSION");
			throw e;
		}

		IContextManager projSessMgrCtxMgr = ((IProjectSession) projSessCtxObj.getObject()).getProjectSession();

		IContextObject ctxObj = this.context.getContextObject("SCENARIO_LIST_MANAGER");
		this.scenarioListManager = (IScenarioListManager) ctxObj.getObject();

		ctxObj = projSessMgrCtxMgr.getContextObject("SCENARIO_LIST_MANAGER");
		this.projScenarioListManager = (IScenarioListManager) ctxObj.getObject();

		ctxObj = this.context.getContextObject("TIMELINE_IMPORT_EXPORT");
		this.importExportManager = (ITimelineImportExportManager) ctxObj.getObject();

		ctxObj = projSessMgrCtxMgr.getContextObject("TIMELINE_IMPORT_EXPORT");
		this.projImportExportManager = (ITimelineImportExportManager) ctxObj.getObject();

		this.exceptionManager = this.context.getContextObject("EXCEPTION_MANAGER");
	}


	/**
	 * Any timeline with the same name is deleted first, with all its children, so the import
	 * replaces it. folderPath is joined to name as is, so it needs its trailing separator, e.g.
	 * "data/" + "intro.timeline". Import failures are printed and passed to the exception manager.
	 */
	public void importTimeline(String name, String folderPath, boolean isProject) {
		try {
			deleteTimeline(name, isProject);
			String filePath = folderPath + name;
			if (isProject) {
				this.projImportExportManager.importTimelineWithParent(null, filePath);
			} else {
				this.importExportManager.importTimelineWithParent(null, filePath);
			}
		} catch (CTimelineImportExportException e) {
			e.printStackTrace();
			if (exceptionManager != null)
				((IExceptionManager) exceptionManager.getObject()).throwException(e);
		}

	}

	/**
	 * The parent is resolved in the chosen scope before anything is deleted, so a wrong parentName
	 * prints a message and returns with any existing timeline of that name left in place. name
	 * keeps its extension: deleteTimeline strips it for the lookup, while filePath uses it
	 * unchanged.
	 */
	public void importTimelineWithParent(String parentName, String name, String folderPath, boolean isProject) {
		try {
			CScenario parentScenario;
			if (isProject) {
				parentScenario = this.projScenarioListManager.getScenarioByName(parentName);
			} else {
				parentScenario = this.scenarioListManager.getScenarioByName(parentName);
			}
			if (parentScenario == null) {
				System.out.println("Wrong parent timeline name");
				return;
			}
			deleteTimeline(name, isProject);
			String filePath = folderPath + name;
			if (isProject) {
				this.projImportExportManager.importTimelineWithParent(parentScenario, filePath);
			} else {
				this.importExportManager.importTimelineWithParent(parentScenario, filePath);
			}
		} catch (CTimelineImportExportException e) {
			e.printStackTrace();
			if (exceptionManager != null)
				((IExceptionManager) exceptionManager.getObject()).throwException(e);
		}
	}

	public void updateTimeline(String name, String folderPath, boolean isProject) {
		try {
			String filePath = folderPath + name;
			// name must contain .timeline in any case; it is cut at the first case-insensitive
			// match, e.g. "Intro.TIMELINE" gives "Intro".
			String scenarioName = name.substring(0, name.toLowerCase().indexOf(".timeline"));
			CScenario scenario;
			if (isProject) {
				scenario = this.projScenarioListManager.getScenarioByName(scenarioName);
				// Unlike the import methods, nothing is deleted first; whatever the lookup returns
				// is passed, with true, straight to importTimeline.
				this.projImportExportManager.importTimeline(scenario, filePath, true);
			} else {
				scenario = this.scenarioListManager.getScenarioByName(scenarioName);
				this.importExportManager.importTimeline(scenario, filePath, true);
			}
		} catch (CTimelineImportExportException e) {
			e.printStackTrace();
			if (exceptionManager != null)
				((IExceptionManager) exceptionManager.getObject()).throwException(e);
		}
	}

	/**
	 * Strips a trailing .timeline in any case, e.g. "intro.timeline" becomes "intro"; other names
	 * are looked up as given, and an unknown name does nothing.
	 */
	public void deleteTimeline(String name, boolean isProject) {
		if (name.toLowerCase().endsWith(".timeline")) {
			name = name.substring(0, name.toLowerCase().indexOf(".timeline"));
		}
		CScenario scenario;
		if (isProject) {
			scenario = this.projScenarioListManager.getScenarioByName(name);
		} else {
			scenario = this.scenarioListManager.getScenarioByName(name);
		}
		if (scenario != null) {
			deleteTimeline(scenario, isProject);
		}
	}
	
	/**
	 * Deletes depth-first, so every child subtree is removed before its parent; a null children
	 * array means no children.
	 */
	private void deleteTimeline(CScenario scenario, boolean isProject) {
		CScenario[] children = isProject ? this.projScenarioListManager.getScenarioChildren(scenario)
				: this.scenarioListManager.getScenarioChildren(scenario);
		
		if (children != null) {
            for (int count = 0; count < children.length; count++) {
            	deleteTimeline(children[count], isProject);
            }
        }
		try {
			if (isProject) {
				this.projScenarioListManager.deleteScenario(scenario);
			} else {
				this.scenarioListManager.deleteScenario(scenario);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
