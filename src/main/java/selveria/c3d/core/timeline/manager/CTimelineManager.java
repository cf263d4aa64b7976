/*
 * Records the commands executed while recording is on into an editable timeline, and replays
 * scenario timelines one stage at a time on a background thread. Scenario events from the scenario
 * manager drive the inner executer: opening a scenario queues its timelines and starts execution,
 * stopping ends the play thread, saving merges the recorded stages into the scenario's timeline,
 * and closing clears everything. Commands reach recording through commandProcess, which marshals
 * the command info before execution and appends a stage after it. The play thread walks the
 * executer's list of executing timelines, switches play and stop controls, and notifies the
 * data-model, state, record and execution listeners. init must run before postInit, because
 * postInit uses the commander and scenario manager that init resolves.
 */
package selveria.c3d.core.timeline.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.CAbstractTimelineStage;
import selveria.c3d.core.timeline.base.CScenarioTimelineData;
import selveria.c3d.core.timeline.base.CScenarioTimelineIMP;
import selveria.c3d.core.timeline.base.CTimelineStageIMP;

import com.selveria.c3d.core.appmode.IStudioModeManager;
import com.selveria.c3d.core.command.CCommandEvent;
import com.selveria.c3d.core.command.ICommandManager;
import com.selveria.c3d.core.command.ICommander;
import com.selveria.c3d.core.command.ICommandModes;
import com.selveria.c3d.core.command.ICommanderListener;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.command.info.ICommandInfoHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.control.CControlObject;
import com.selveria.c3d.core.control.IControlManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.IScenarioActionHandler;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.scenario.IScenarioTimeline;
import com.selveria.c3d.core.scenario.IScenarioToolbarManager;
import com.selveria.c3d.core.thread.IThread;
import com.selveria.c3d.core.thread.IThreadController;
import com.selveria.c3d.core.thread.IThreadManager;
import com.selveria.c3d.core.timeline.CTimelineExecutionEvent;
import com.selveria.c3d.core.timeline.CTimelineManagerException;
import com.selveria.c3d.core.timeline.CTimelineRecordEvent;
import com.selveria.c3d.core.timeline.CTimelineStateEvent;
import com.selveria.c3d.core.timeline.ITimelineExecutionListener;
import com.selveria.c3d.core.timeline.ITimelineListManager;
import com.selveria.c3d.core.timeline.ITimelineManager;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelinePlayerDataModelListener;
import com.selveria.c3d.core.timeline.ITimelineRecordListener;
import com.selveria.c3d.core.timeline.ITimelineStage;
import com.selveria.c3d.core.timeline.ITimelineStateListener;
import com.selveria.c3d.core.uicommand.IUICommandCallback;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class CTimelineManager extends CAppObject implements ITimelineManager, ICommanderListener
{
    /**
     * Starts in RUN_MODE and is switched to DEBUG_MODE when a scenario opens right after
     * scenarioDebugged; scenarioClosed sets it back. initiateTimelines reads it to decide whether
     * the last queued timeline runs inside a DebugExecutingTimeline.
     */
    private int timelineMode = ICommandModes.RUN_MODE;
    /**
     * Data-model listeners, in a Vector with initial capacity 3 that grows by 2. The fire methods
     * copy it to an array while holding this manager's lock and call the listeners outside the
     * lock, so a listener that adds or removes listeners during a callback does not change the
     * loop in progress.
     */
    Vector listeners = new Vector(3,2);
    /**
     * Receives CTimelineStateEvent notifications from fireStateEvent, which walks it by index
     * without copying it first.
     */
    Vector stateListeners = new Vector(3,2);

    /**
     * Both listener lists are created on the first add; while one is still null, its fire method
     * does nothing.
     */
    private ArrayList timelineRecordListeners;
    private ArrayList timelineExecutionListeners;
    /**
     * Context objects resolved in init, each unwrapped with getObject() and cast to its interface
     * at every use. The thread manager, timeline list manager, command info handler, commander,
     * command manager, scenario manager and scenario list manager are required, and init throws
     * CObjectMissingException when any of them is absent. The remaining ones may be null.
     */
    private IContextObject commander;
    private IContextObject threadManager;
    private IContextObject timelineListManager;
    private IContextObject scenarioManager;
    private IContextObject scenarioListManager;
    private IContextObject modeManager;
    private IContextObject scenarioManagerPrj;
    private IContextObject scenarioToolbarManager;
    private IContextObject commandInfoHandler;
    private IContextObject exceptionManager;
    private IContextObject commandManager;
    private IContextObject controlManager;
    /**
     * Row 0 holds the control ids for the play control and row 1 those for the stop control. A row
     * is null when its configuration element is missing or lists no ids, and the whole array stays
     * null when there is no reader object.
     */
    private String[][] runControls;
    private String[][] debugControls;

    /**
     * Marshalled text and caption of the command now executing, captured at PRE_EXCECUTE and
     * consumed at POST_EXCECUTE. Both are reset to null after use, so each captured command yields
     * at most one recorded stage.
     */
    private String commandInfoString = null;
    private String commandCaption = null;
    /**
     * Created in init. The public playback methods check it for null, so calling them before init
     * does nothing.
     */
    TimelineExecuter timelineExecuter;
    /**
     * saveExecutingCommands is the live recording switch. saveExecutingMode set to NEVER_RECORD
     * locks recording off, because setTimelineRecord then ignores every request.
     */
    private boolean saveExecutingCommands;
    private int saveExecutingMode;
    /**
     * Decides whether a newly created play thread starts playing or waits stopped. loop also reads
     * it: when it is false, the debug control ids are used even outside debug mode.
     */
    private boolean startupPlayStatus;
    /**
     * Name of a scenario whose timeline openScenario queues as hidden ahead of the opened
     * scenario's own timeline. The flag stops it from being queued twice until initiateTimelines
     * clears the flag.
     */
    private String initialTimeline;
    private boolean initialTimelineLoaded;

    /**
     * Reads the recording settings and control ids from the configuration reader and resolves the
     * context objects, failing as soon as a required object is missing.
     */
    public void init() throws Exception {
        super.init();
        CReaderObject agent = getCurrentReaderObject();
        if (agent != null) {
            String save_executing = agent.getAttribute("save_executing_commands" );
            // Recording starts on only when the attribute is "true", in any letter case.
            saveExecutingCommands = save_executing != null && save_executing.equalsIgnoreCase("true");

            // Only an explicit "false" locks recording off. A missing attribute or any other
            // value, such as "yes", gives NORMAL_RECORD, with recording initially off unless the
            // value was "true".
            if (save_executing != null && save_executing.equalsIgnoreCase("false")) {
                saveExecutingMode = ITimelineManager.NEVER_RECORD;
            } else {
                saveExecutingMode = ITimelineManager.NORMAL_RECORD;
            }
        }

        timelineExecuter = new TimelineExecuter();
        // The session listener looks up the commander again on pre-init. The direct lookup further
        // down still sets the field at once and makes init fail if no commander exists.
        context.addContextListener(new CSessionAdapter()
        {
            public void onPreInit()
            {
                commander = getContextObject("COMMANDER");
            }
        });

        threadManager = getContextObject("THREAD_MANAGER");
        if ( threadManager == null ) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Thread Manager");
            throw exception;
        }

        timelineListManager = getContextObject("TIMELINE_LIST_MANAGER");
        if (timelineListManager == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Timeline List Manager");
            throw exception;
        }

        commandInfoHandler = getContextObject("COMMAND_INFO_HANDLER");
        if (commandInfoHandler == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Command Info Handler");
            throw exception;
        }

        commander = getContextObject("COMMANDER");
        if (commander == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Commander");
            throw e;
        }

        commandManager = getContextObject("COMMAND_MANAGER");
        if (commandManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Command Manager");
            throw e;
        }

        scenarioManager = getContextObject("SCENARIO_MANAGER");
        if (scenarioManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Scenario Manager");
            throw e;
        }

        scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
        if (scenarioListManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Scenario List Manager");
            throw e;
        }

        scenarioToolbarManager = getContextObject("SCENARIO_TOOLBAR_MANAGER");

        modeManager = getContextObject("STUDIO_MODE_MANAGER");
        // The project session is optional. When it is present, its own scenario manager is kept so
        // that closeTimeline can open that manager's default scenario.
        IContextObject project = getContextObject("PROJECT_SESSION");
        if (project != null) {
            IProjectSession ps = (IProjectSession)project.getObject();
            scenarioManagerPrj = ps.getProjectSession().getContextObject("SCENARIO_MANAGER");
        }

        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        controlManager = getContextObject("CONTROL_MANAGER");

        CReaderObject readerObject = getCurrentReaderObject();
        if (readerObject != null) {

            // Each of runplay, runstop, debugplay and debugstop contributes one row of control
            // ids. readControl returns null for a missing element, so the matching play or stop
            // control is never created.
            CReaderObject rp = readerObject.getElementByPath("runplay");
            runControls = new String[2][];
            runControls[0] = readControl(rp);
            runControls[1] = readControl(readerObject.getElementByPath("runstop"));

            debugControls = new String[2][];
            debugControls[0] = readControl(readerObject.getElementByPath("debugplay"));
            debugControls[1] = readControl(readerObject.getElementByPath("debugstop"));

            // Can be replaced later through setInitialTimelineName; openScenario reads it on every
            // open.
            initialTimeline = readerObject.getAttribute("initialTimeline");
        }
    }
    
    /**
     * Collects the id attribute of each "control" child in document order and stops at the first
     * child that has no id, so later children are ignored. For example, children with ids a and b,
     * then one with no id, then c, give {"a","b"}. It returns null when r is null or no id was
     * read.
     */
    private String[] readControl (CReaderObject r) {
        if (r == null) {
            return null;
        }

        ArrayList v = new ArrayList();
        for (Iterator i = r.getElementsByPath("control"); i.hasNext(); ) {

            CReaderObject m = (CReaderObject)i.next();
            String id = m.getAttribute("id");
            if (id == null) {
                break;
            }
            v.add(id);
        }

        int s = v.size();
        if (s == 0) {
           return null;
        }

        String[] ret = new String[s];
        v.toArray(ret);
        return ret;
    }

    /**
     * Registers this manager as a commander listener so that commandProcess receives command
     * events. It also registers a scenario handler that forwards the open, stop, close and save
     * events to the executer. It relies on init having set commander and scenarioManager.
     */
    public void postInit() throws Exception {
        super.postInit();
        ((ICommander)commander.getObject()).addCommanderListener(this);

        ((IScenarioManager)scenarioManager.getObject()).registerScenarioActionHandler(new IScenarioActionHandler() {
            // Set by scenarioDebugged and consumed by the next scenarioOpened, which switches
            // timelineMode to DEBUG_MODE before opening. This makes initiateTimelines wrap the
            // last queued timeline for debugging.
            boolean isDebug;
            public void scenarioDebugged(CScenario scenario) throws Exception {
               isDebug = true;
            }
            public void scenarioOpened(CScenario scenario, String password) throws Exception {
                 if (isDebug) {
                     isDebug = false;
                     timelineMode = ICommandModes.DEBUG_MODE;
                 }
                 timelineExecuter.openScenario(scenario);
            }

            public void scenarioStopped(CScenario scenario) throws Exception {
                timelineExecuter.stopScenario(scenario);
            }

            public void scenarioClosed(CScenario scenario) throws Exception {
                // Closing returns to run mode and drops any pending debug request before the
                // executer clears its lists and ends the play thread.
                timelineMode = ICommandModes.RUN_MODE;
                isDebug = false;
                timelineExecuter.endScenario();
            }

            public void scenarioSaved(CScenario scenario, String password) throws Exception {
                timelineExecuter.saveScenario(scenario);
            }

            // These remaining callbacks have no effect on timelines.
            public void scenarioBlank(CScenario scenario) throws Exception {}
            public void setUndetected(boolean undetected) {}
            public void scenarioPreRecalced(CScenario scenario) throws Exception {}
            public void scenarioRecalced(CScenario scenario) throws Exception {}

        });
    }


    /**
     * Returns the recording target. It is null before any scenario has been opened and after
     * endScenario. In debug mode it is the DebugExecutingTimeline wrapper rather than a plain
     * timeline.
     */
    public IScenarioTimeline getCurrentTimeline()
    {
        return timelineExecuter.newTimeline;
    }

    /**
     * Builds an empty timeline over fresh data, bound to this context and named with the localized
     * "Untitled" string. The executer uses it as the recording target.
     */
    private IScenarioTimeline newTimeline()
    {
        CScenarioTimelineData timelineData = new CScenarioTimelineData();
        CScenarioTimelineIMP timeline = new CScenarioTimelineIMP(timelineData);
        timeline.setContext(context);
        timeline.setName(CI18n.getString("Untitled"));
        return timeline;
    }

    /**
     * Takes effect on the next openScenario, and only if the initial timeline has not already been
     * loaded since the last execution start.
     */
    public void setInitialTimelineName(String initialTimelineName) {
        this.initialTimeline = initialTimelineName;
    }

    /**
     * The four playback methods delegate to the executer, which ignores them while no play thread
     * exists.
     */
    public void skip() throws CTimelineManagerException
    {
        if (timelineExecuter != null) {
            timelineExecuter.skip();
        }
    }

    public void play() throws CTimelineManagerException
    {
        if (timelineExecuter != null) {
            timelineExecuter.play();
        }
    }

    public void stop() throws CTimelineManagerException
    {
        if (timelineExecuter != null) {
            timelineExecuter.stop();
        }
    }

    public void step() throws CTimelineManagerException
    {
        if (timelineExecuter != null) {
            timelineExecuter.step();
        }
    }

    /**
     * A null breakpoint is ignored by this overload only; the other two overloads forward whatever
     * they receive.
     */
    public void setBreakpoint(ITimelineObject breakPoint,
                              boolean enable) {

        if (breakPoint != null) {
            fireBreakpointChanged(breakPoint, enable);
        }
    }


    public void setBreakpoint(ITimelineStage breakPoint,
                              boolean enable)
    {
        fireBreakpointChanged(breakPoint, enable);
    }


    public void setBreakpoint(ITimelineObject breakPoint,
                              String cmdStr,
                              boolean enable)
    {
        fireBreakpointChanged(breakPoint, cmdStr, enable);
    }

    /**
     * The three breakpoint fire methods and the executer's fire methods all snapshot the listener
     * Vector under the manager's lock, then call each listener outside the lock in registration
     * order.
     */
    private void fireBreakpointChanged(ITimelineStage timeline, boolean isAdd)
    {
        Object[] listeners;
        synchronized(CTimelineManager.this){
            listeners= new ITimelinePlayerDataModelListener[this.listeners.size()];
            this.listeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            ((ITimelinePlayerDataModelListener)listeners[i]).setBreakPoint(timeline, isAdd);
        }
    }

    private void fireBreakpointChanged(ITimelineObject timeline, boolean isAdd)
    {
        Object[] listeners;
        synchronized(CTimelineManager.this){
            listeners= new ITimelinePlayerDataModelListener[this.listeners.size()];
            this.listeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            ((ITimelinePlayerDataModelListener)listeners[i]).setBreakPoint(timeline, isAdd);
        }
    }

    private void fireBreakpointChanged(ITimelineObject timeline, String name, boolean isAdd)
    {
        Object[] listeners;
        synchronized(CTimelineManager.this){
            listeners= new ITimelinePlayerDataModelListener[this.listeners.size()];
            this.listeners.toArray(listeners);
        }

        for (int i = 0; i < listeners.length; i++) {
            ((ITimelinePlayerDataModelListener)listeners[i]).setBreakPoint(timeline, name, isAdd);
        }
    }

    /**
     * Returns the name of the timeline the play thread is on. It returns null when there is no
     * executer or no thread, or when the thread's index has run past the last timeline.
     */
    public String getTimelineId()
    {
        if(timelineExecuter!=null){
            if(timelineExecuter.playThread!= null){
                if(timelineExecuter.playThread.getCurrentTimeline()!=null){
                    return timelineExecuter.playThread.getCurrentTimeline().getName();
                }
            }
        }
        return null;
    }

    /**
     * Uses the same lock as the fire methods' snapshots, so an add never happens while a snapshot
     * is being copied.
     */
    public void addTimelinePlayerDataModelListener(ITimelinePlayerDataModelListener l)
    {
        synchronized(CTimelineManager.this){
            listeners.addElement(l);
        }
    }

    public void removeTimelinePlayerDataModelListener(ITimelinePlayerDataModelListener l)
    {
       synchronized(CTimelineManager.this){
            listeners.remove(l);
       }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice. Each remove call
     * takes out one occurrence.
     */
    public void addTimelineRecordListener(ITimelineRecordListener listener)
    {
        if(timelineRecordListeners == null)
            timelineRecordListeners = new ArrayList();
        timelineRecordListeners.add(listener);
    }

    public void removeTimelineRecordListener(ITimelineRecordListener listener)
    {
        if(timelineRecordListeners != null)
            timelineRecordListeners.remove(listener);
    }

    private void fireTimelineRecordEvent(boolean record)
    {
        if(timelineRecordListeners != null)
        {
            // The event carries START when recording is turned on and STOP when it is turned off.
            // The loop body is empty: each listener is called from the update clause of the for
            // header.
            CTimelineRecordEvent timelineRecordEvent = new CTimelineRecordEvent(record ? CTimelineRecordEvent.START : CTimelineRecordEvent.STOP);
            for(Iterator i = timelineRecordListeners.iterator(); i.hasNext(); ((ITimelineRecordListener)i.next()).fireTimelineRecordEvent(timelineRecordEvent));
        }
    }

    private void fireTimelineExecutionEvent(int status)
    {
        if(timelineExecutionListeners != null)
        {
            // Carries the status passed in, either STARTED_EXECUTION from startExecution or
            // FINISHED_EXECUTION from finishExecution.
            CTimelineExecutionEvent timelineExecutionEvent = new CTimelineExecutionEvent(status);
            for(Iterator i = timelineExecutionListeners.iterator(); i.hasNext(); ((ITimelineExecutionListener)i.next()).timelineExecutionStatusChanged(timelineExecutionEvent));
        }
    }

    public void addTimelineExecutionListener(ITimelineExecutionListener listener)
    {
        if(timelineExecutionListeners == null)
            timelineExecutionListeners = new ArrayList();
        timelineExecutionListeners.add(listener);
    }

    public void removeTimelineExecutionListener(ITimelineExecutionListener listener)
    {
        if(timelineExecutionListeners != null)
            timelineExecutionListeners.remove(listener);
    }

    public void addTimelineStateListener(ITimelineStateListener l) {
        stateListeners.addElement(l);
    }

    public void removeTimelineStateListener(ITimelineStateListener l) {
        stateListeners.remove(l);
    }        

    /**
     * One event object is built and shared by every state listener.
     */
    private void fireStateEvent (int mode, int type) {
        CTimelineStateEvent st = new CTimelineStateEvent(mode, type);
        int s = stateListeners.size();
        for (int i = 0 ; i < s ; i ++ ) {
           ((ITimelineStateListener)stateListeners.get(i)).timelineStateChanged(st);
        }
    }

    /**
     * Only read when startExecution creates a play thread. openScenario sets it to true when the
     * initial timeline is queued, so the timeline starts playing.
     */
    public void setStartupMode (boolean isPlay) {
        this.startupPlayStatus = isPlay;
    }

    /**
     * Under NEVER_RECORD the call is ignored and no event fires. Otherwise the flag is set and a
     * record event fires even when the value has not changed.
     */
    public void setTimelineRecord(boolean save)
    {
        if (saveExecutingMode == ITimelineManager.NEVER_RECORD) {
            return;
        }

        saveExecutingCommands = save;
        fireTimelineRecordEvent(saveExecutingCommands);
    }

    public boolean getTimelineRecord()
    {
        return saveExecutingCommands;
    }

    /**
     * Receives each executed command twice, once at PRE_EXCECUTE and once at POST_EXCECUTE. The
     * PRE pass captures the marshalled text and caption, and the POST pass turns them into a stage
     * on the recording target.
     */
    public void commandProcess(CCommandEvent event)
    {
        CCommandInfo commandInfo = event.getCommandInfo();
        // MODE is expected to hold an Integer. When it is absent, EXECUTE_MODE is assumed, and any
        // mode other than execute or debug leaves the recording state untouched.
        Object mode = commandInfo.getParameter("MODE");
        int executingMode;
        if(mode != null)
            executingMode = ((Integer)mode).intValue();
        else
            executingMode = ICommandModes.EXECUTE_MODE;
        if(executingMode != ICommandModes.EXECUTE_MODE && executingMode != ICommandModes.DEBUG_MODE)
            return;
        // This runs before the PRE branch, so at POST it consumes the text captured at PRE for the
        // same command. Capture at PRE happens even while recording is off; the captured text is
        // then overwritten by the next command's PRE pass.
        if(saveExecutingCommands && timelineExecuter != null && timelineExecuter.newTimeline != null && event.getType() == CCommandEvent.POST_EXCECUTE && commandInfoString != null)
        {
            // The executer adds the stage to the recording target and fires stageAdded and
            // STAGE_EXECUTED. The cast requires the recording target to return
            // CAbstractTimelineStage instances.
            CAbstractTimelineStage timelineStage = (CAbstractTimelineStage)timelineExecuter.addTimelineStage(commandInfo.getName(), commandInfo);
            timelineStage.setCommandInfoString(new String(commandInfoString));
            commandInfoString = null;
            if(commandCaption != null)
                timelineStage.setDescription(new String(commandCaption));
            commandCaption = null;
        }

        // Marshalling happens before execution so that the stage stores the command as it was
        // issued. If marshall throws, both fields keep their earlier values and the exception goes
        // to the exception manager when one exists.
        if(event.getType() == CCommandEvent.PRE_EXCECUTE)
            try
            {
                commandInfoString = ((ICommandInfoHandler)commandInfoHandler.getObject()).marshall(commandInfo);
                commandCaption = ((ICommandManager)commandManager.getObject()).getCommandCaption(commandInfo);
            }
            catch(Exception exception)
            {
                if(exceptionManager != null)
                    ((IExceptionManager)exceptionManager.getObject()).throwException(exception);
            }

        return;
    }

    public int getTimelineMode()
    {
        return timelineMode;
    }

    /**
     * Holds the execution state. addedTimelines queues timelines until initiateTimelines runs, and
     * hiddentTimelines marks the queued ones that listeners are not told about. timelines is the
     * play order walked by the thread, and timelinesStack keeps the same entries after execution
     * finishes, for saving and closing.
     */
    class TimelineExecuter
    {
        /**
         * Created on first use and shared by every executed stage, so its counter covers all the
         * commands that are still outstanding.
         */
        UICommandCallback uiCommandCallback;

        class UICommandCallback implements IUICommandCallback {
           /**
            * Raised by preExecute and lowered by callback. The play thread polls it and waits
            * while it is above zero. It is volatile so the play thread sees changes made on other
            * threads.
            */
           private volatile int callbackBlock;

           /**
            * Attaches itself to the command under the UI_COMMAND_CALLBACK parameter, then executes
            * through the commander while holding the context lock. TimelineThread.end uses the
            * same lock, so ending waits for an execute call already in progress.
            */
           public void execute(int mode, CCommandInfo commandInfo) throws Exception {
               synchronized(context) {
                   commandInfo.addParameter("UI_COMMAND_CALLBACK", this);
                   ((ICommander)commander.getObject()).execute(mode, commandInfo);
               }
           }

           public void preExecute(CCommandInfo commandInfo){
                synchronized(this) {
                    callbackBlock++;
                }
           }

           /**
            * Lowers the outstanding count before handling the result. A result that is an
            * Exception is passed to the exception manager if one exists; any other result is
            * ignored.
            */
           public void callback(Object ret) {
               synchronized(this) {
                   callbackBlock--;
               }
               if (ret instanceof Exception) {
                   if (exceptionManager != null) {
                       ((IExceptionManager)exceptionManager.getObject()).throwException((Exception)ret);
                   }
               }
           }

   }
        /**
         * Recording target. In debug mode it is replaced by the DebugExecutingTimeline, whose own
         * newTimeline field keeps the plain recording timeline.
         */
        protected IScenarioTimeline newTimeline;
        protected ArrayList timelines;
        protected ArrayList addedTimelines;
        protected ArrayList hiddentTimelines;
        protected ArrayList timelinesStack;

        public TimelineExecuter()
        {
            timelines = new ArrayList();
            addedTimelines = new ArrayList();
            hiddentTimelines = new ArrayList();
            timelinesStack = new ArrayList();
        }

        protected TimelineThread playThread;

        /**
         * Builds the play list from the queued timelines and starts or wakes the play thread only
         * when the list is not empty. STARTED_EXECUTION fires in either case.
         */
        public void startExecution()
        {
            initiateTimelines();

            if(timelines.size() != 0) {
                startThread(startupPlayStatus);
            }

            fireTimelineExecutionEvent(CTimelineExecutionEvent.STARTED_EXECUTION);
        }

        public boolean isActive()
        {
            return playThread != null;
        }

        /**
         * Replaces the recording target with a fresh one, then moves every queued timeline into
         * the play list and the stack, resetting each one. In debug mode the last queued timeline
         * is wrapped with the fresh target; for example, with queued [A, B], B becomes a
         * DebugExecutingTimeline and the new recording target, while A runs plain.
         */
        private void initiateTimelines()
        {
            if(newTimeline != null)
            {
                fireTimelineRemoved(newTimeline);
                newTimeline = null;
            }
            int addedCount = addedTimelines.size();
            newTimeline = newTimeline();
            if(addedCount > 0)
            {
                // Outside debug mode this is null, and by the equals contract no queued timeline
                // matches null, so none is wrapped.
                IScenarioTimeline timelineToExecute = timelineMode != ICommandModes.DEBUG_MODE ? null : (IScenarioTimeline)addedTimelines.get(addedCount - 1);
                CScenarioTimelineIMP addedTimelinesArray[] = new CScenarioTimelineIMP[addedCount];
                addedTimelines.toArray(addedTimelinesArray);
                addedTimelines.clear();
                for(int i1 = 0; i1 < addedTimelinesArray.length; i1++)
                {
                    addedTimelinesArray[i1].resetTimeline();
                    ExecutingTimeline executingTimeline;
                    if(addedTimelinesArray[i1].equals(timelineToExecute))
                    {
                        executingTimeline = new DebugExecutingTimeline(addedTimelinesArray[i1], newTimeline);
                        newTimeline = executingTimeline;
                    } else
                    {
                        executingTimeline = new ExecutingTimeline(addedTimelinesArray[i1]);
                    }
                    timelines.add(executingTimeline);
                    timelinesStack.add(executingTimeline);
                    // Hidden timelines, such as the initial timeline, are played but never
                    // announced to listeners.
                    if(!hiddentTimelines.contains(addedTimelinesArray[i1]))
                        fireTimelineAdded(executingTimeline, false, false);
                }

            }
            // Each start consumes the hidden marks and re-enables loading the initial timeline on
            // the next openScenario.
            hiddentTimelines.clear();
            initialTimelineLoaded = false;
            // A debug wrapper is announced in the loop when it is not hidden, so only a plain
            // recording target is announced here.
            if(!(newTimeline instanceof DebugExecutingTimeline))
                fireTimelineAdded(newTimeline, false, false);
        }

        /**
         * Reuses a running thread by waking it. A new thread, which registers itself with the
         * thread manager, is created only when none exists or the previous one has ended.
         */
        private void startThread(boolean startPlaying)
        {
            if(playThread == null || playThread.hasEnded())
                playThread = new TimelineThread(startPlaying);
            else
                playThread.notifyThread();
        }

        /**
         * Called from stopThread. It clears the play list but not timelinesStack, so
         * shouldCloseTimeline and saveScenario can still see the stacked timelines.
         */
        public void finishExecution()
        {
            fireTimelineExecutionEvent(CTimelineExecutionEvent.FINISHED_EXECUTION);
            timelines.clear();
            playThread = null;
        }

        /**
         * Stack entries are always ExecutingTimeline instances, because both initiateTimelines and
         * saveScenario push only those, and saveScenario relies on that when it unwraps the
         * result.
         */
        public IScenarioTimeline getLastScenarioTimeline()
        {
            int stackCount = timelinesStack.size();
            if(stackCount == 0)
                return null;
            else
                return (IScenarioTimeline)timelinesStack.get(stackCount - 1);
        }

        public void endScenario()
        {
            int listenerCount = listeners.size();
            for(int i1 = 0; i1 < listenerCount; i1++)
                ((ITimelinePlayerDataModelListener)listeners.get(i1)).removeAllTimelines();

            timelines.clear();
            timelinesStack.clear();
            if(playThread != null)
                playThread.end();
            newTimeline = null;
        }

        /**
         * When the recording target is a debug wrapper, the wrapper's override stores the stage in
         * the inner recording timeline and returns a wrapped stage.
         */
        public ITimelineStage addTimelineStage(String name, CCommandInfo commandInfo)
        {
            ITimelineStage timelineStage = newTimeline.addTimelineStage(name, commandInfo);
            fireStageAdded(timelineStage, false);
            fireStageChanged(timelineStage, ITimelinePlayerDataModelListener.STAGE_EXECUTED);
            return timelineStage;
        }

        /**
         * For a null or non-static scenario it queues the initial timeline, when configured, and
         * then the scenario's own timeline. For a static scenario it only announces the chain of
         * parent timelines. Execution starts only for a null scenario or the active one.
         */
        public void openScenario(CScenario scenario) throws Exception
        {
            if(scenario == null || !scenario.isStatic())
            {
                // Queued hidden before the scenario's timeline, so the initial timeline plays
                // first without being shown, and startup is switched to playing.
                if(initialTimeline != null)
                {
                    if(!initialTimelineLoaded)
                    {
                        CScenario oldScenario = ((IScenarioListManager)scenarioListManager.getObject()).getScenarioByName(initialTimeline);
                        if(oldScenario != null)
                        {
                            IScenarioTimeline timeline = ((ITimelineListManager)timelineListManager.getObject()).getScenarioTimeline(oldScenario);
                            addTimeline(timeline, true);
                            setStartupMode(true);
                            initialTimelineLoaded = true;
                        }
                    }
                }
                if(scenario != null)
                {
                    IScenarioTimeline timeline = ((ITimelineListManager)timelineListManager.getObject()).getScenarioTimeline(scenario);
                    if(timeline != null)
                        addTimeline(timeline, false);
                }
            } else
            {
                openStaticScenario(scenario);
            }
            // A null scenario still starts execution with whatever is already queued.
            if(scenario == null || scenario.equals(((IScenarioManager)scenarioManager.getObject()).getActiveScenario()))
                startExecution();
        }

        /**
         * Static scenarios ignore stop requests; other scenarios end the play thread when one
         * exists.
         */
        public void stopScenario(CScenario scenario) throws Exception
        {
            if(scenario != null && scenario.isStatic())
                return;
            if(playThread != null)
                playThread.end();
        }

        /**
         * Once a debug wrapper is the recording target, queuing any further timeline fails with a
         * localized message. Hidden timelines are also recorded in the hidden list.
         */
        private void addTimeline(IScenarioTimeline timeline, boolean hidden) throws Exception
        {
            if(newTimeline instanceof DebugExecutingTimeline)
            {
                CTimelineManagerException timelineManagerException = new CTimelineManagerException();
                timelineManagerException.setMessage(CI18n.getString("Debug mode: Can't open a Timeline"));
                throw timelineManagerException;
            }
            addedTimelines.add(timeline);
            if(hidden)
                hiddentTimelines.add(timeline);
        }

        /**
         * Collects the scenario and its parents, then announces their timelines from the root
         * down, each as hidden and root. For example, C with parent B and grandparent A gives tmp
         * [C, B, A] and announces A, then B, then C.
         */
        private void openStaticScenario(CScenario scenario)
        {
            ArrayList tmp = new ArrayList(3);
            for(; scenario != null; scenario = scenario.getParentScenario())
                tmp.add(scenario);

            int tmpCount = tmp.size();
            for(int i1 = 0; i1 < tmpCount; i1++)
            {
                CScenario tmpScenario = (CScenario)tmp.get(tmpCount - i1 - 1);
                IScenarioTimeline timeline = ((ITimelineListManager)timelineListManager.getObject()).getScenarioTimeline(tmpScenario);
                if(timeline != null)
                    fireTimelineAdded(timeline, true, true);
            }

        }

        /**
         * Merges the recorded stages into the saved scenario's timeline, or binds the recording
         * itself to the scenario when no matching timeline exists. It then stores the result,
         * re-announces it and starts a fresh recording target.
         */
        public void saveScenario(CScenario scenario) throws Exception
        {
            if(scenario == null)
                return;
            IScenarioTimeline timeline;
            // In debug mode the wrapper is withdrawn and its inner recording timeline becomes the
            // target again. timeline is set to null, so the recording is saved as its own
            // timeline.
            if(newTimeline instanceof DebugExecutingTimeline)
            {
                fireTimelineRemoved(newTimeline);
                newTimeline = ((DebugExecutingTimeline)newTimeline).newTimeline;
                timeline = null;
            } else
            {
                timeline = getLastScenarioTimeline();
                if(timeline != null)
                    timeline = ((ExecutingTimeline)timeline).scenarioTimeline;
            }
            ((CScenarioTimelineIMP)newTimeline).resetTimeline();
            // This branch runs when there is no stacked timeline or it belongs to another
            // scenario. The recording is rebound to the scenario's key, and it joins the play list
            // only when there was no stacked timeline.
            if(timeline == null || !scenario.equals(timeline.getScenario()))
            {
                if(!scenario.isStatic())
                    fireTimelineRemoved(newTimeline);
                ((CScenarioTimelineIMP)newTimeline).setScenarioKey(scenario.getKey());
                ((CScenarioTimelineIMP)newTimeline).setName(null);
                if(timeline == null)
                {
                    ExecutingTimeline executingTimeline = new ExecutingTimeline(newTimeline);
                    timelines.add(executingTimeline);
                    timelinesStack.add(executingTimeline);
                }
                timeline = newTimeline;
            } else
            {
                if(!scenario.isStatic())
                {
                    fireTimelineRemoved(timeline);
                    fireTimelineRemoved(newTimeline);
                }
                // Moves each recorded stage into the existing timeline by name, marshalled text
                // and description. For example, 2 recorded stages and 5 existing ones leave the
                // existing timeline with 7 and the recording empty.
                ITimelineStage stages[] = newTimeline.getStages();
                for(int i1 = 0; i1 < stages.length; i1++)
                {
                    String commandInfoString = ((CTimelineStageIMP)stages[i1]).getCommandInfoString();
                    String name = stages[i1].getName();
                    String description = stages[i1].getDescription();
                    ITimelineStage timelineStage = ((CScenarioTimelineIMP)timeline).addTimelineStage(name, commandInfoString, description);
                    newTimeline.removeTimelineStage(stages[i1]);
                    if(!scenario.isStatic())
                        fireStageChanged(timelineStage, ITimelinePlayerDataModelListener.STAGE_EXECUTED);
                }

            }
            ((ITimelineListManager)timelineListManager.getObject()).saveScenarioTimeline(timeline);
            // A static scenario gets its whole parent chain re-announced. Any other scenario has
            // its saved timeline announced as a root.
            if(scenario.isStatic())
            {
                fireAllTimelinesRemoved();
                openStaticScenario(scenario);
            } else
            {
                fireTimelineAdded(timeline, false, true);
            }
            // A fresh recording target means commands recorded after the save no longer go into
            // the saved timeline.
            newTimeline = newTimeline();
            fireTimelineAdded(newTimeline, false, false);
        }

        private void fireStageChanged(ITimelineStage stage, int type)
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).stageChanged(stage, type);

        }

        private void fireStageRemoved(ITimelineStage stage)
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).stageRemoved(stage);

        }

        private void fireStageAdded(ITimelineStage stage, boolean tobeFirst)
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).stageAdded(stage, tobeFirst);

        }

        private void fireTimelineAdded(IScenarioTimeline timeline, boolean hidden, boolean isRoot)
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).timelineAdded(timeline, hidden, isRoot);

        }

        private void fireTimelineRemoved(IScenarioTimeline timeline)
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).timelineRemoved(timeline);

        }

        private void fireAllTimelinesRemoved()
        {
            Object listeners[];
            synchronized(CTimelineManager.this){
                listeners = new ITimelinePlayerDataModelListener[CTimelineManager.this.listeners.size()];
                CTimelineManager.this.listeners.toArray(listeners);
            }
            for(int i1 = 0; i1 < listeners.length; i1++)
                ((ITimelinePlayerDataModelListener)listeners[i1]).removeAllTimelines();

        }

        /**
         * These four methods do nothing while no play thread exists. play and stop only set the
         * thread's stopped flag, and step wakes the thread for one stage.
         */
        public void skip() throws CTimelineManagerException
        {
            if (playThread == null) {
                return;
            }

            playThread.skip();
        }

        public void play() throws CTimelineManagerException
        {
            if (playThread == null) {
                return;
            }
            playThread.setStopped(false);
        }

        public void stop() throws CTimelineManagerException
        {
            if (playThread == null) {
                return;
            }
            playThread.setStopped(true);
        }

        public void step() throws CTimelineManagerException
        {
            if (playThread == null) {
                return;
            }
            playThread.step();
        }

        /**
         * Lazily creates the single callback, so every executing timeline reports to the same
         * counter.
         */
        private UICommandCallback getUICommandCallback() {
            if (uiCommandCallback == null) {
                uiCommandCallback = new UICommandCallback();
            }

            return uiCommandCallback;
        }

        /**
         * Wraps a timeline with a play cursor and the command mode used for execution. Reads and
         * appends pass through to the wrapped timeline, while insert and remove calls throw,
         * because they would shift stages under the cursor.
         */
        class ExecutingTimeline
            implements IScenarioTimeline
        {
            ExecutingTimeline(IScenarioTimeline scenarioTimeline)
            {
                executingIndex = 0;
                mode = ICommandModes.RUN_MODE;
                this.scenarioTimeline = scenarioTimeline;
            }

            public CScenario getScenario()
            {
                return scenarioTimeline.getScenario();
            }

            public String getName()
            {
                return scenarioTimeline.getName();
            }

            public ITimelineStage addTimelineStage(String name, CCommandInfo commandInfo)
            {
                return scenarioTimeline.addTimelineStage(name, commandInfo);
            }

            public ITimelineStage addTimelineStage(String name, String commandInfoString, CCommandInfo commandInfo)
            {
                return scenarioTimeline.addTimelineStage(name, commandInfoString, commandInfo);
            }

            public ITimelineStage addTimelineStage(ITimelineStage timelineStage)
            {
                return scenarioTimeline.addTimelineStage(timelineStage);
            }

            public ITimelineStage[] getStages()
            {
                return scenarioTimeline.getStages();
            }

            public int indexOf(ITimelineStage stage)
            {
                return scenarioTimeline.indexOf(stage);
            }

            /**
             * An index past the end returns null instead of delegating; a negative index is still
             * passed to the wrapped timeline.
             */
            public ITimelineStage getStageAt(int index)
            {
                if(index >= scenarioTimeline.getStagesCount())
                    return null;
                else
                    return scenarioTimeline.getStageAt(index);
            }

            public int getStagesCount()
            {
                return scenarioTimeline.getStagesCount();
            }

            public ITimelineStage insertTimelineStage(String name, CCommandInfo commandInfo, int index)
            {
                throw new RuntimeException(CI18n.getString("Can't insert a stage to a working timeline"));
            }

            public ITimelineStage insertTimelineStage(String name, String commandInfoString, CCommandInfo commandInfo, int index)
            {
                throw new RuntimeException(CI18n.getString("Can't insert a stage to a working timeline"));
            }

            public ITimelineStage insertTimelineStage(ITimelineStage timelineStage, int index)
            {
                throw new RuntimeException(CI18n.getString("Can't insert a stage to a working timeline"));
            }

            public void removeTimelineStage(ITimelineStage timelineStage)
            {
                throw new RuntimeException(CI18n.getString("Can't remove a stage to a working timeline"));
            }

            public void removeAllTimelineStages()
            {
                throw new RuntimeException(CI18n.getString("Can't remove all stages of a working timeline"));
            }

            /**
             * Returns the stage at the cursor, or null once the cursor has passed the last stage.
             */
            protected ITimelineStage getCurrentStage()
            {
                int stagesCount = scenarioTimeline.getStagesCount();
                if(executingIndex >= stagesCount)
                    return null;
                else
                    return scenarioTimeline.getStageAt(executingIndex);
            }

            /**
             * Compares the wrapped timelines, so a wrapper equals both another wrapper of the same
             * timeline and the raw timeline. initiateTimelines and saveScenario rely on this when
             * they match timelines.
             */
            public boolean equals(Object object)
            {
                if(object instanceof ExecutingTimeline)
                {
                    ExecutingTimeline executingTimeline = (ExecutingTimeline)object;
                    return scenarioTimeline.equals(executingTimeline.scenarioTimeline);
                }
                if(object instanceof IScenarioTimeline)
                    return scenarioTimeline.equals((IScenarioTimeline)object);
                else
                    return super.equals(object);
            }

            /**
             * Advances the cursor and reports whether a stage remains. The play thread moves to
             * the next timeline when this returns false.
             */
            protected boolean moveNextStage()
            {
                executingIndex++;
                return hasMoreStages();
            }

            protected boolean hasMoreStages()
            {
                return executingIndex < scenarioTimeline.getStagesCount();
            }

            protected boolean executeCurrentStage()
            {
                return executeCurrentStage(getCurrentStage(), true) != null;
            }

            /**
             * Fires STAGE_EXECUTING, runs the stage's command through the UI callback in this
             * timeline's mode, then fires STAGE_EXECUTED. An exception goes to the exception
             * manager and STAGE_EXECUTED still fires. The stage is returned, and the result is
             * null only when no stage was given.
             */
            protected ITimelineStage executeCurrentStage(ITimelineStage stageToExecute, boolean fireExecutionEvent)
            {
                if(stageToExecute == null)
                    return null;
                if(fireExecutionEvent)
                    fireStageChanged(stageToExecute, ITimelinePlayerDataModelListener.STAGE_EXECUTING);
                try
                {
                    getUICommandCallback().execute(mode, stageToExecute.getCommandInfo());
                }
                catch(Exception exception)
                {
                    if(exceptionManager != null){
                        ((IExceptionManager)exceptionManager.getObject()).throwException(exception);
                    }
                }
                if(fireExecutionEvent)
                    fireStageChanged(stageToExecute, ITimelinePlayerDataModelListener.STAGE_EXECUTED);
                return stageToExecute;
            }

            protected int executingIndex;
            protected int mode;
            protected IScenarioTimeline scenarioTimeline;
        }

        /**
         * Shows the stages recorded during debugging ahead of the scenario stages not yet run, and
         * executes in DEBUG_MODE. Stages recorded while debugging go to the inner recording
         * timeline.
         */
        class DebugExecutingTimeline extends ExecutingTimeline
        {
            DebugExecutingTimeline(IScenarioTimeline scenarioTimeline, IScenarioTimeline newTimeline)
            {
                super(scenarioTimeline);
                newStagesList = new ArrayList();
                this.newTimeline = newTimeline;
                mode = ICommandModes.DEBUG_MODE;
            }

            /**
             * Both add overloads store the stage in the inner recording timeline, wrap it and
             * remember the wrapper. Recorded stages therefore appear first in getStages.
             */
            public ITimelineStage addTimelineStage(ITimelineStage timelineStage)
            {
                ExecutingStage executingStage = encapsulate(newTimeline.addTimelineStage(timelineStage));
                newStagesList.add(executingStage);
                return executingStage;
            }

            public ITimelineStage addTimelineStage(String name, CCommandInfo commandInfo)
            {
                ExecutingStage executingStage = encapsulate(newTimeline.addTimelineStage(name, commandInfo));
                newStagesList.add(executingStage);
                return executingStage;
            }

            /**
             * Rebuilds the merged list on each call: the recorded and skipped stages, then the
             * scenario stages from the cursor on, wrapped. For example, 2 recorded stages, 5
             * scenario stages and a cursor of 3 give 4 entries. Index and count lookups call it
             * too, so each lookup costs a full rebuild.
             */
            public ITimelineStage[] getStages()
            {
                ArrayList stagesList = new ArrayList();
                ITimelineStage newStages[] = new ITimelineStage[newStagesList.size()];
                newStagesList.toArray(newStages);
                for(int i1 = 0; i1 < newStages.length; i1++)
                    stagesList.add(newStages[i1]);

                ITimelineStage scenarioStages[] = scenarioTimeline.getStages();
                for(int i1 = executingIndex; i1 < scenarioStages.length; i1++)
                    stagesList.add(encapsulate(scenarioStages[i1]));

                ITimelineStage stages[] = new ITimelineStage[stagesList.size()];
                stagesList.toArray(stages);
                return stages;
            }

            /**
             * Matching relies on ExecutingStage.equals, which compares the wrapped stages, so both
             * a wrapper and a raw stage are found.
             */
            public int indexOf(ITimelineStage stage)
            {
                ITimelineStage stages[] = getStages();
                for(int i1 = 0; i1 < stages.length; i1++)
                    if(stages[i1].equals(stage))
                        return i1;

                return -1;
            }

            /**
             * Announces the current stage as removed, executes it without the EXECUTING and
             * EXECUTED events, and returns whether a stage existed. The current stage comes from
             * the inherited cursor over the scenario stages, not from the merged list.
             */
            protected boolean executeCurrentStage()
            {
                ITimelineStage currentStage = getCurrentStage();
                if(currentStage != null)
                    removeCurrentStage(currentStage);
                executeCurrentStage(currentStage, false);
                return currentStage != null;
            }

            protected void removeCurrentStage(ITimelineStage timelineStage)
            {
                fireStageRemoved(timelineStage);
            }

            public ITimelineStage getStageAt(int index)
            {
                ITimelineStage stages[] = getStages();
                if(index >= stages.length)
                    return null;
                else
                    return stages[index];
            }

            public int getStagesCount()
            {
                return getStages().length;
            }

            /**
             * Puts the current raw stage at the end of the recorded list, tells listeners it was
             * skipped, and advances only this timeline's cursor. The play thread's timeline index
             * does not change.
             */
            public void skip()
            {
                ITimelineStage currentStage = getCurrentStage();
                if(currentStage == null)
                {
                    return;
                } else
                {
                    newStagesList.add(currentStage);
                    int listenerCount = listeners.size();
                    for(int i1 = 0; i1 < listenerCount; i1++)
                        ((ITimelinePlayerDataModelListener)listeners.get(i1)).stageSkipped(currentStage);

                    moveNextStage();
                    return;
                }
            }

            protected ExecutingStage encapsulate(ITimelineStage stage)
            {
                return new ExecutingStage(stage);
            }

            private ArrayList newStagesList;
            protected IScenarioTimeline newTimeline;

            /**
             * Forwards reads and writes to the wrapped stage, but reports the debug wrapper as its
             * parent timeline, so listeners see the stage as part of the merged view.
             */
            protected class ExecutingStage extends CAbstractTimelineStage
            {
                public String getName()
                {
                    return stage.getName();
                }

                public ITimelineStage getStage()
                {
                    return stage;
                }

                public void setName(String name)
                {
                    stage.setName(name);
                }

                public String getDescription()
                {
                    return stage.getDescription();
                }

                public void setDescription(String description)
                {
                    stage.setDescription(description);
                }

                public CCommandInfo getCommandInfo()
                {
                    return stage.getCommandInfo();
                }

                public void setCommandInfo(CCommandInfo commandInfo)
                {
                    stage.setCommandInfo(commandInfo);
                }

                /**
                 * Forwards only when the wrapped stage is a CAbstractTimelineStage; otherwise the
                 * value is dropped.
                 */
                public void setCommandInfoString(String commandInfoString)
                {
                    if(stage instanceof CAbstractTimelineStage)
                        ((CAbstractTimelineStage)stage).setCommandInfoString(commandInfoString);
                }

                public ITimelineObject getParentTimeline()
                {
                    return DebugExecutingTimeline.this;
                }

                ExecutingStage(ITimelineStage stage)
                {
                    this.stage = stage;
                }

                public boolean equals(Object object)
                {
                    if(object instanceof ExecutingStage)
                        return stage.equals(((ExecutingStage)object).stage);
                    if(object instanceof ITimelineStage)
                        return stage.equals((ITimelineStage)object);
                    else
                        return super.equals(object);
                }

                protected ITimelineStage stage;
            }

        }

        /**
         * Thread body run by the thread manager: doLoop keeps it going until end, and each loop
         * call runs at most one stage. timelineIndex is its position in the executer's play list.
         */
        class TimelineThread
            implements IThread
        {
            private boolean hasEnded;
            private IThreadController threadController;
            private boolean isStopped;
            private int timelineIndex;
            private CControlObject playControl;
            private CControlObject stopControl;
            private int lastMode = -1;
            private int startMode = -1;

            /**
             * Starts stopped unless asked to play, then hands itself to the thread manager.
             * threadController stays null until initThread supplies it.
             */
            TimelineThread(boolean isPlayStart)
            {
                isStopped = !isPlayStart;
                ((IThreadManager)threadManager.getObject()).createThread("Timeline", this);
            }

            /**
             * Returns 4 when the current timeline is a debug wrapper and 2 otherwise. loop
             * compares the result with the last value to detect a switch between the two kinds of
             * timeline.
             */
            private int getCurrentMode() {
                return getCurrentTimeline() instanceof DebugExecutingTimeline? 4 : 2;
            }

            public boolean hasEnded()
            {
                return hasEnded;
            }

            /**
             * Takes the context lock that UICommandCallback.execute also holds, so ending waits
             * for a command dispatch in progress, then wakes a waiting loop so that it can observe
             * the end.
             */
            public void end()
            {
                synchronized(context){
                    hasEnded = true;
                    notifyThread();
                }
            }

            private boolean isRunning()
            {
                return !hasEnded && !isStopped;
            }

            /**
             * Blocked while some command sent through the shared callback has not yet called back.
             */
            public boolean isBlocked() {
                return TimelineExecuter.this.getUICommandCallback().callbackBlock > 0;
            }

            /**
             * Does nothing once the executer's playThread field is null; otherwise it wakes a
             * thread waiting in waitThread.
             */
            private void notifyThread()
            {
                if(playThread == null)
                    return;
                threadController.notifyThread();
            }

            /**
             * Builds a control from the control manager, revokes APPLICATION_CONTROL on it, and
             * grants each non-null id. A null id list yields no control.
             */
            private CControlObject createControlObject(String[] cmds) {
                if (cmds == null) {
                    return null;
                } else {
                    CControlObject c = ((IControlManager)controlManager.getObject()).createControl();
                    c.revoke("APPLICATION_CONTROL");

                    for (int i=0;i<cmds.length;i++) {
                        if (cmds[i] != null) {
                            c.grant(cmds[i]);
                        }
                    }
                    return c;
                }
            }
            private void removeControl(CControlObject c) {
                if (c != null) {
                    ((IControlManager)controlManager.getObject()).removeControl(c);
                 }
            }
            public void initThread(IThreadController controller)
            {
                threadController = controller;
            }

            public boolean doLoop()
            {
                return !hasEnded();
            }

            /**
             * Each pass rebuilds the controls when the mode has changed, ends once every timeline
             * is done, waits while stopped, runs one stage, and then polls every 100 ms until the
             * stage's commands have called back.
             */
            public void loop()
            {
                int currentMode = getCurrentMode();
                if (lastMode != currentMode) {
                    // mode changed
                    String[][] controls;
                    // For example, with startupPlayStatus false, the debug controls are used even
                    // for a plain timeline; the run controls are used only when playback started
                    // playing and the timeline is not in debug mode.
                    controls = currentMode == ICommandModes.DEBUG_MODE || !startupPlayStatus?
                            debugControls : runControls;
                    removeControl(playControl);
                    removeControl(stopControl);
                    if (controlManager!=null && controls != null) {
                        playControl = createControlObject(controls[0]);
                        stopControl = createControlObject(controls[1]);
                    }

                    // Only the first pass records startMode and fires START followed by PLAY or
                    // STOP. stopThread later fires END only when startMode was set here.
                    if (lastMode == -1) {
                        startMode = currentMode;
                        // first time, update initial state
                        fireStateEvent(startMode, CTimelineStateEvent.START);
                        fireStateEvent(startMode, isStopped ? CTimelineStateEvent.STOP : CTimelineStateEvent.PLAY);
                        if (!isStopped && playControl != null ) {
                            // update play button
                            ((IControlManager)controlManager.getObject()).revokeControl(playControl);
                        }
                    }
                    lastMode = currentMode;
                }

                // end sets hasEnded, so doLoop returns false and no further pass runs.
                if(hasTimelineEnded()) {
                    end();
                    return;
                }

                // While stopped, the thread waits until setStopped(false), step or end wakes it.
                // The control manager calls on the play and stop controls are swapped before the
                // wait and after waking.
                if(!isRunning())
                {
                    if (stopControl != null) {
                        ((IControlManager)controlManager.getObject()).revokeControl(stopControl);
                    }
                    if (playControl != null) {
                        ((IControlManager)controlManager.getObject()).removeControl(playControl);
                    }
                    try
                    {
                        threadController.waitThread();
                    }
                    catch(Exception exception)
                    {
                        if(exceptionManager != null)
                            ((IExceptionManager)exceptionManager.getObject()).throwException(exception);
                    }
                    if (playControl != null) {
                        ((IControlManager)controlManager.getObject()).revokeControl(playControl);
                    }
                    if (stopControl != null) {
                        ((IControlManager)controlManager.getObject()).removeControl(stopControl);
                    }

                }
                // After step wakes a stopped thread, one stage runs here and the next pass waits
                // again, which is how stepping advances one stage at a time.
                if(!hasEnded() && !hasTimelineEnded())
                    makeOneStep();

                while(isBlocked())
                {
                    try
                    {
                        threadController.sleepThread(100);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        if(exceptionManager != null)
                            ((IExceptionManager)exceptionManager.getObject()).throwException(exception);
                    }
                }
            }

            /**
             * Cleans up the controls, fires END when a first pass happened, and empties the play
             * list. finishExecution sets playThread to null first, so a later notifyThread returns
             * before using the cleared controller.
             */
            public void stopThread()
            {
                if (playControl != null) {
                    ((IControlManager)controlManager.getObject()).removeControl(playControl);
                }
                removeControl(stopControl);
                if (startMode != -1) {
                    fireStateEvent(startMode, CTimelineStateEvent.END);
                }
                finishExecution();
                threadController = null;
                if (shouldCloseTimeline()) {
                    closeTimeline();
                }
            }

            /**
             * Closing is requested only when the first stacked timeline has at least one stage and
             * the active scenario exists and asks for its timeline to be closed.
             */
            private boolean shouldCloseTimeline()
            {
                boolean hasTimelines = false;

                if(timelinesStack != null && timelinesStack.size() > 0)
                {
                    IScenarioTimeline scenarioTimeline = (IScenarioTimeline)timelinesStack.get(0);
                    if(scenarioTimeline.getStagesCount() > 0)
                        hasTimelines = true;
                }

                IScenarioManager sm = (IScenarioManager)scenarioManager.getObject();

                return hasTimelines && sm.getActiveScenario() != null && sm.getActiveScenario().isCloseTimeline();
            }

            /**
             * Runs only on the desktop architecture, and posts the work to the AWT event queue.
             * The posted task closes the scenario, switches to project mode, and opens the default
             * scenario of the project scenario manager and of the toolbar manager when they exist.
             * Failures are only printed.
             */
            private void closeTimeline()
            {
                if (CSystemChecker.isDesktopArch()) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                IScenarioManager sm = (IScenarioManager)scenarioManager.getObject();
                                sm.closeScenario();
                                if (modeManager!=null) {
                                    IStudioModeManager mm = (IStudioModeManager)modeManager.getObject();
                                    mm.switchToProjectMode();
                                }
                                if (scenarioManagerPrj != null) {
                                    IScenarioManager sm2 = (IScenarioManager)scenarioManagerPrj.getObject();
                                    sm2.openDefaultScenario();
                                }
                                if (scenarioToolbarManager != null) {
                                    IScenarioToolbarManager sm3 = (IScenarioToolbarManager)scenarioToolbarManager.getObject();
                                    sm3.openDefaultScenario();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            /**
             * Executes the current stage, waits until its commands have called back so the next
             * stage cannot overlap it, then advances the cursor, moving to the next timeline when
             * the current one is exhausted.
             */
            private void makeOneStep()
            {
                ExecutingTimeline currentTimeline = getCurrentTimeline();
                if(currentTimeline == null)
                    return;
                currentTimeline.executeCurrentStage();
                while(isBlocked())
                    try
                    {
                        threadController.sleepThread(100);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        if(exceptionManager != null)
                            ((IExceptionManager)exceptionManager.getObject()).throwException(exception);
                    }
                moveNextStage();
            }

            public void step() {
                notifyThread();
            }

            /**
             * Setting the same value again does nothing. A change fires PLAY or STOP for the
             * current mode, and a change to playing wakes the thread.
             */
            public void setStopped(boolean s)
            {
                synchronized(threadController){
                    if(isStopped == s)
                        return;
                    isStopped = s;
                    fireStateEvent(getCurrentMode(), isStopped ? CTimelineStateEvent.STOP : CTimelineStateEvent.PLAY);

                    if(!isStopped)
                        notifyThread();
                }
            }

            private void moveNextStage()
            {
                ExecutingTimeline currentTimeline = getCurrentTimeline();
                if(currentTimeline == null)
                    return;
                if(!currentTimeline.moveNextStage())
                    moveNextTimeline();
            }

            private boolean moveNextTimeline()
            {
                timelineIndex++;
                return !hasTimelineEnded();
            }

            /**
             * Skipping is allowed only while the current timeline is a debug wrapper; otherwise a
             * localized exception is thrown. The skip runs while holding the lock of the
             * executer's current play thread.
             */
            public void skip() throws CTimelineManagerException
            {
                ExecutingTimeline timeline = getCurrentTimeline();
                if(!(timeline instanceof DebugExecutingTimeline))
                {
                    CTimelineManagerException timelineManagerException = new CTimelineManagerException();
                    timelineManagerException.setMessage(CI18n.getString("Skip only works in debug mode"));
                    throw timelineManagerException;
                }
                synchronized(playThread)
                {
                    ((DebugExecutingTimeline)timeline).skip();
                }
            }

            /**
             * True once the index reaches the size of the play list, and at once after
             * finishExecution clears that list.
             */
            private boolean hasTimelineEnded()
            {
                return timelineIndex >= timelines.size();
            }

            /**
             * Returns null past the end of the play list, so callers treat null as nothing left to
             * play.
             */
            private ExecutingTimeline getCurrentTimeline()
            {
                if(timelineIndex >= timelines.size())
                    return null;
                else
                    return (ExecutingTimeline)timelines.get(timelineIndex);
            }

        }

    }

}
