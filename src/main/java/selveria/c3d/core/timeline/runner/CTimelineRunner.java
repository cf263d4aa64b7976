/*
 * Starts the application from its launch arguments. init resolves each collaborator from the
 * context and throws a CObjectMissingException carrying a readable name for any that is absent;
 * only the exception manager may be missing. start then registers a scenario listener that copies
 * every application argument into the heap on the first PRE_OPENED event and re-arms on CLOSED,
 * with isPreOpened as the state shared between the two. If a server, project or timeline argument
 * is given, it also schedules a timer that connects to the server, opens the project and, unless
 * projectview is set, opens the named timeline in runtime mode.
 */
package selveria.c3d.core.timeline.runner;

import com.selveria.c3d.core.appmode.IStudioModeManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.resource.IAppArgumentsManager;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.scenario.IScenarioToolbarManager;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.thread.IThreadManager;
import com.selveria.c3d.core.thread.ITimer;
import com.selveria.c3d.core.timeline.ITimelineManager;

import java.util.Iterator;

public class CTimelineRunner extends CAppObject {
    
	/**
	 * Held as context objects and unwrapped at each use rather than cast once in init.
	 */
	private IContextObject serverManager;
	private IContextObject appArgumentsManager;  
	private IContextObject scenarioToolbarManager;
	private IContextObject scenarioManager;
	private IContextObject scenarioListManager;
	private IContextObject heapManager;
	private IContextObject threadManager;
	private IContextObject modeManager;
	private IContextObject projectManager;
	private IContextObject exceptionManager;
	private IContextObject timelineManager;
	
	/**
	 * Shared by the listener's two cases: set only after a complete argument copy, cleared on
	 * CLOSED.
	 */
	private boolean isPreOpened = false;
	
    public CTimelineRunner() {
        super();
    }

    /**
     * Must finish before start, which unwraps these fields; the order of checks decides which
     * missing object is reported first.
     */
    public void init() throws Exception {
    	super.init();
    	
    	this.serverManager = getContextObject("SERVER_MANAGER");
    	if (this.serverManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Server Manager");
    		throw e;
    	}

    	IContextObject projSessCtxObj = getContextObject("PROJECT_SESSION");
    	if (projSessCtxObj == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Project Session");
    		throw e;
    	}

    	this.projectManager = getContextObject("PROJECT_MANAGER");
    	if (this.projectManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Project Manager");
    		throw e;
    	}
    	
    	this.scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
    	if (this.scenarioListManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Scenario List Manager");
    		throw e;
    	}
    	
    	this.scenarioManager = getContextObject("SCENARIO_MANAGER");
    	if (this.scenarioManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Scenario Manager");
    		throw e;
    	}

    	this.threadManager = getContextObject("THREAD_MANAGER");
    	if (this.threadManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Thread Manager");
    		throw e;
    	}
    	
    	this.appArgumentsManager = getContextObject("APP_ARGUMENTS_MANAGER");
    	if (this.appArgumentsManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("App Arguments Manager");
    		throw e;
    	}
    	
    	this.timelineManager = getContextObject("TIMELINE_MANAGER");
    	if (this.timelineManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Timeline Manager");
    		throw e;
    	}
    	
    	this.heapManager = getContextObject("HEAP_MANAGER");
    	if (this.heapManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Heap Manager");
    		throw e;
    	}

    	// Unlike the others, this one is taken from the project session's own context, not from
    	// this object's.
    	this.scenarioToolbarManager = ((IProjectSession) projSessCtxObj.getObject()).getProjectSession().getContextObject("SCENARIO_TOOLBAR_MANAGER");
    	if (this.scenarioToolbarManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Scenario Toolbar Manager");
    		throw e;
    	}
    	
    	this.modeManager = getContextObject("STUDIO_MODE_MANAGER");
    	if (this.modeManager == null) {
    		CObjectMissingException e = new CObjectMissingException();
    		e.setObjectName("Mode Manager");
    		throw e;
    	}
    	
    	// Optional and not checked here, so every use tests it for null.
    	this.exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }
    
    public void start() throws Exception {
    	super.start();
    	
    	((IScenarioManager) this.scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {

			public void scenarioUpdate(CScenarioEvent se) {
				int evtType = se.getType();
				switch (evtType) {
					case CScenarioEvent.PRE_OPENED: {
						// Copy the application arguments into the heap once until the next type 31 event
						try {
							if (isPreOpened == false) {
								Iterator<String> argIter = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgumentNames();
								// Each argument becomes a heap variable of the same name. If any
								// step throws, isPreOpened stays false, so the next PRE_OPENED
								// copies them all again.
								while (argIter.hasNext()) {
									String argName = argIter.next();
									String argValue = ((IAppArgumentsManager) appArgumentsManager.getObject()).getArgument(argName);
									((IHeapManager) heapManager.getObject()).setVariable(argName, argValue);
								}
								isPreOpened = true;
							}
						} catch (Exception e) {
							if (exceptionManager != null) {
								((IExceptionManager) exceptionManager.getObject()).throwException(e);
							}
						}
						break;
					}
					case CScenarioEvent.CLOSED: {
						try {
							// Clearing the flag lets the next PRE_OPENED copy the arguments
							// afresh.
							isPreOpened = false;
						} catch (Exception e) {
							if (exceptionManager != null) {
								((IExceptionManager) exceptionManager.getObject()).throwException(e);
							}
						}
						break;
					}
					default:
						break;
				}
			}
    		
    	});
    	
    	// Declared final so the anonymous timer below can capture them; each is null when the
    	// argument was not given.
    	final String serverName = ((IAppArgumentsManager) this.appArgumentsManager.getObject()).getArgument("server");
    	final String projectName = ((IAppArgumentsManager) this.appArgumentsManager.getObject()).getArgument("project");
    	final String timeline = ((IAppArgumentsManager) this.appArgumentsManager.getObject()).getArgument("timeline");
    	final String projectView = ((IAppArgumentsManager) this.appArgumentsManager.getObject()).getArgument("projectview");
    	
    	// A timer is scheduled when any of these three is given, but its loop acts only when
    	// server is set.
    	if (serverName != null || projectName != null || timeline != null) {
    		((IThreadManager) this.threadManager.getObject()).addTimer(new ITimer() {
		    	public void initTimer() {
		    	}
		    	public void stopTimer() {
		    	}
    			// Each step depends on the one before: project needs server, and timeline needs
    			// project. E.g. server=s, project=p, timeline=t with no projectview connects to s,
    			// opens p, opens the runtime scenario, switches to runtime mode and opens t;
    			// adding projectview stops after opening p.
    			public void loop() {
    		    	try {
	    		        if (serverName != null) {
	    		        	((IServerManager) serverManager.getObject()).connectServer(serverName);
	        	        	if (projectName != null) {
	        	        		((IProjectManager) projectManager.getObject()).openProject(projectName);
	        	        		if (projectView == null && timeline != null) {
		        	        		((IScenarioToolbarManager) scenarioToolbarManager.getObject()).openRuntimeScenario();
		        	        		((IStudioModeManager) modeManager.getObject()).switchToRuntimeMode();
		        					// The timeline is looked up by name in the application-scope
		        					// list, and startup mode is set on the timeline manager before
		        					// the scenario is opened.
		        					CScenario scenario = ((IScenarioListManager) scenarioListManager.getObject()).getScenarioByName(timeline);
		        					((ITimelineManager) timelineManager.getObject()).setStartupMode(true);
		        					((IScenarioManager) scenarioManager.getObject()).openScenario(scenario, false, false, null);
	        	        		}
	        	        	}
	    				}
    		    	} catch (Exception e) {
						// A failure in any step skips the remaining ones and is forwarded to the
						// exception manager when it is present.
						if (exceptionManager != null) {
							((IExceptionManager) exceptionManager.getObject()).throwException(e);
						}
    		    	}
    			}
    		}, 1000, 0);
    	}
    }
    
}
