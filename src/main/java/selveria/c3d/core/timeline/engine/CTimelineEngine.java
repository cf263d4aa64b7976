package selveria.c3d.core.timeline.engine;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.ITimelineEngine;
import selveria.c3d.core.timeline.base.ITimelineEngineListener;

import com.selveria.c3d.core.command.ICommander;
import com.selveria.c3d.core.command.ICommandModes;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.control.CControlObject;
import com.selveria.c3d.core.control.IControlManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.thread.IThread;
import com.selveria.c3d.core.thread.IThreadController;
import com.selveria.c3d.core.timeline.CTimelineEngineException;
import com.selveria.c3d.core.timeline.CTimelineStateEvent;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStage;
import com.selveria.c3d.core.timeline.ITimelineStateListener;
import com.selveria.c3d.core.uicommand.IUICommandCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Title : CTimelineEngine<br>
 * Description : This class is to run the given timeline object.<br>
 * @see  <code>ITimelineEngine</code>
 */
public class CTimelineEngine extends CAppObject 
	implements ITimelineEngine {

    private Vector<ITimelineEngineListener> listeners = new Vector<ITimelineEngineListener>();
    private Vector<ITimelineStateListener> stateListeners = new Vector<ITimelineStateListener>();
    private TimelineExecuter timelineExecuter;    
    
    private IContextObject threadManager;
    private IContextObject commander;
    private IContextObject controlManager;
    private IContextObject exceptionManager;
    
    private String[][] runControls;
    private String[][] debugControls;
	
	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#runTimeline(com.selveria.c3d.core.timeline.ITimelineObject)
	 */
	public void runTimeline(ITimelineObject timeline)
		throws CTimelineEngineException {
			
		try {
		    timelineExecuter.startExecution(timeline);
		}
        catch(Exception ex) {
            // The run executes on this thread, so any exception escaping it is rethrown here as
            // CTimelineEngineException, keeping the cause and message.
            CTimelineEngineException tex =  new CTimelineEngineException();
            tex.setPreviousException(ex);
            tex.setMessage(ex.getMessage());
            throw tex;
        }
	}

	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#play()
	 */
	public void play() throws CTimelineEngineException {
	    if(timelineExecuter != null)
	        timelineExecuter.play();
	}

	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#skip()
	 */
	public void skip() throws CTimelineEngineException {
	    if(timelineExecuter != null)
			timelineExecuter.skip();	    
	}

	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#stop()
	 */
	public void stop() throws CTimelineEngineException {
	    if(timelineExecuter != null)
    		timelineExecuter.stop();
	}
	
	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#step()
	 */
	public void step() throws CTimelineEngineException {
	    if(timelineExecuter != null)
    		timelineExecuter.step();		
	}

	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#addTimelineEngineListener(selveria.c3d.core.timeline.base.ITimelineEngineListener)
	 */
	public void addTimelineEngineListener(ITimelineEngineListener listener) {
		// Guarded by context because the fire methods hold the same lock while copying the list.
		synchronized(context) {
		    listeners.addElement(listener);
		}
	}
	/* (non-Javadoc)
	 * @see selveria.c3d.core.timeline.base.ITimelineEngine#removeTimelineEngineListener(selveria.c3d.core.timeline.base.ITimelineEngineListener)
	 */
	public void removeTimelineEngineListener(ITimelineEngineListener listener) {
		synchronized(context) {
			listeners.remove(listener);
		}
	}
    
    /* (non-Javadoc)
     * @see selveria.c3d.core.timeline.base.ITimelineEngine#addTimelineStateListener(com.selveria.c3d.core.timeline.ITimelineStateListener)
     */
    public void addTimelineStateListener(ITimelineStateListener listener) {
        // State listeners rely only on the Vector's own per-call locking.
        stateListeners.addElement(listener);
    }
    /* (non-Javadoc)
     * @see selveria.c3d.core.timeline.base.ITimelineEngine#removeTimelineStateListener(com.selveria.c3d.core.timeline.ITimelineStateListener)
     */
    public void removeTimelineStateListener(ITimelineStateListener listener) {
        stateListeners.remove(listener);
    }
    
    /**
     * resolves the required context objects and reads the controls
     * of the run and debug states from the configuration
     */
    public void init() throws Exception {
        super.init();
        // Created before the required objects are checked. play, stop, step and skip are no-ops
        // until a thread exists.
        timelineExecuter = new TimelineExecuter();
        
        // The commander is looked up again on every session pre-init. The null check below covers
        // only the first lookup.
        context.addContextListener(new CSessionAdapter() {
            
            public void onPreInit() {
                commander = CTimelineEngine.this.getContextObject("COMMANDER");
            }
        });

		// Thread manager and commander are required. Exception and control manager are optional
		// and may stay null.
		threadManager = getContextObject("THREAD_MANAGER");

		if(threadManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Thread Manager");
			throw ex;
		}

		commander = getContextObject("COMMANDER");
	    
		if(commander == null) {
			final CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Commander");
			throw ex;		    
		}
        
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        
        controlManager = getContextObject("CONTROL_MANAGER");
        
        CReaderObject configElement = context.getContextConf().getElement("timeline");
        
        // Index 0 holds the play controls and index 1 the stop controls. Without this element both
        // arrays stay null.
        if(configElement != null) {
            // read the controls of each state
            runControls = new String[2][];
            runControls[0] = readControl(configElement.getElementByPath("runplay"));
            runControls[1] = readControl(configElement.getElementByPath("runstop"));
            debugControls = new String[2][];
            debugControls[0] = readControl(configElement.getElementByPath("debugplay"));
            debugControls[1] = readControl(configElement.getElementByPath("debugstop"));            
        }
    }

    /**
     * reads the numbered "control" attributes of the given node,
     * returns null if there are none
     */
    private String[] readControl(CReaderObject controlNode) {
        if(controlNode == null)
            return null;
        
        ArrayList<String> result = new ArrayList<String>();
        String control;
        int i = 1;
        
        Iterator<CReaderObject> controlIt = controlNode.getElementsByPath("control");
        
        while(controlIt.hasNext()) {

            // Each "control" element is read through the attribute named by its position: the
            // first by "1", the second by "2". Example: elements with 1="a" and 2="b", then one
            // lacking "3", give {"a","b"}. Reading stops there and later elements are ignored.
            control = controlIt.next().getAttribute(String.valueOf(i));

            if(control == null)
                break;
            
            result.add(control);
            
            i++;
        }
        
        int count = result.size();
        
        // An absent or empty list returns null, so createControlObject makes no control.
        if(count == 0)
            return null;
            
        String[] controls = new String[count];
        result.toArray(controls);
        return controls;                    
    }

    /**
	 * A class that executes the instructions of a timeline <br>
	 * across the threads. In fact, it handles the whole life <br>
	 * of a timeline <br>
	 */
	private class TimelineExecuter {
        
	    protected ITimelineObject activeTimeline;
		protected TimelineThread playThread;
		private UICommandCallback uiCommandCallback;
	    
	    public TimelineExecuter() {
	    }

		/**
		 * starts the actual execution of the timeline.<br>
		 * The execution of this method is to make sure that only<br>
		 * one thread is run at a single moment <br>
		 */
		public void startExecution(ITimelineObject timelineObject) {
			
			this.activeTimeline = timelineObject;
			
			// A null timeline clears the active one and returns with no event and no thread.
			if(this.activeTimeline == null)
				return;
			
			// Listeners get the caller's own timeline here, while timelineExecuted later receives
			// the ExecutingTimeline wrapper. Both flags are always false.
			fireTimelineAdded(activeTimeline,false,false);
		        
	        // The wrapper carries the stage index for the run. Stages can be added or removed
	        // while it runs, but not inserted.
	        activeTimeline = new ExecutingTimeline(activeTimeline);			
			
			startThread(true);
		}
		
		/**
		 * checks if the current timeline is running or not<br>
		 * returns 
		 * 	true	current timeline is running inside a thread <br>
		 * 	false	There is no timeline running at the moment <br>
		 */
		public boolean isActive() {
			// playThread is null before the first run and again after finishExecution.
			return playThread != null;
		}
		/**
		 * drops the reference to the running thread and<br>
		 * notifies the listeners that the timeline is executed
		 */
		public void finishExecution() {
			playThread = null;
			fireTimelineExecuted(activeTimeline);
		}

		/**
		 * this method is called when timeline execution is finished <br>
		 * since there is no real way to stop a thread, this method is used <br>
		 * in order to signal the end of a thread <br>
		 */
		public void end() {
				
			// The thread sees hasEnded on its next doLoop check. activeTimeline is cleared at
			// once, so a later makeOneStep finds no timeline and does nothing.
			if(playThread != null)
				playThread.end();
		
			activeTimeline = null;
		}   	    
		
		/**
		 * forwards the skip request to the thread that runs the timeline <br>
		 */
		public void skip() throws CTimelineEngineException {
			if(playThread == null)
				return;
			
			playThread.skip();
		}  	    
		
		/**
		 * find the thread that runs the timeline and notify it to run <br>
		 * NOTE it doesn't to wait for the timeline to finish  <br>
		 */
		public void play() throws CTimelineEngineException {
			if(playThread == null)
				return;

			playThread.setStopped(false);
		}	
		
		/**
		 * find the thread that runs the timeline and notify it to stop <br>
		 * NOTE it doesn't to wait for the timeline to finish  <br>
		 */
		public void stop() throws CTimelineEngineException {
			if(playThread == null)
				return;

			playThread.setStopped(true);
		}	
		
		/*
		 * find the thread that runs the timeline and notify it to make 
		 * one step <br>NOTE it doesn't to wait for that step to finish  <br>
		 */
		public void step() throws CTimelineEngineException {
			if(playThread == null)
				return;

			playThread.step();
		}
		
		/**
		 * notifies the timeline listeners that the timeline is executed<br>
		 */
		private void fireTimelineExecuted(ITimelineObject timeline) {
			if(listeners == null || listeners.size() == 0) 		            
				return;

			synchronized(context) {
			    // Notifies from an array copy so a listener may add or remove listeners during the
			    // callback. context is held for the whole dispatch.
			    ITimelineEngineListener[] l = new ITimelineEngineListener[listeners.size()];
				listeners.toArray(l);
				for(int i=0; i < l.length; i++)
				    l[i].timelineExecuted(timeline);
			}
		}
		/**
		 * notifies the timeline listeners that the stage have changed <br>
		 */
		private void fireStageChanged(ITimelineStage stage,int eventType) {
		    synchronized(context) {
				ITimelineEngineListener[] l = new ITimelineEngineListener[listeners.size()];
				listeners.toArray(l);
				for(int i=0; i < l.length; i++)
				    l[i].stageChanged(stage,eventType);
		    }
		}
		/**
		 * notifies the timeline listeners that a timeline is added <br>
		 */
		private void fireTimelineAdded(ITimelineObject timeline,boolean hasFurtherTimelines,boolean asPrototype) {
		    synchronized(context) {
				ITimelineEngineListener[] l = new ITimelineEngineListener[listeners.size()];
				listeners.toArray(l);
				for(int i=0; i < l.length; i++)
				    l[i].timelineAdded(timeline,hasFurtherTimelines,asPrototype);
		    }
		}			

		/**
		 * if timeline's thread  has ended it's execution, this method <br>
		 * starts a new thread. Otherwise it just notifies the current thread
		 */
		private void startThread(boolean stopped) {

			// An unfinished thread is woken to continue; otherwise a new one is built and runs the
			// whole timeline.
			if(playThread != null && !playThread.hasEnded()) {
        
				/*
				* this is to continue execution in the same thread 
				*/
			    playThread.notifyThread();
				
				/* create a new thread */				
			}
			else {
					// This constructor does not return until the timeline has ended, so
					// runTimeline blocks for the whole run.
					playThread = new TimelineThread(stopped);
			}

		}
		/**
		 * this is used by all the timeline stages that are executed by <br>
		 * CTimelineEngine.<br>
		 */
		private UICommandCallback getUICommandCallback() {		
			if(uiCommandCallback == null)
		        uiCommandCallback = new UICommandCallback();
		    return uiCommandCallback;
	    }
	    
	    private class UICommandCallback implements IUICommandCallback {
	        private volatile int callbackBlock = 0;
	        
	        public void execute(int mode,CCommandInfo ci) throws Exception {			
			
			    synchronized(context) {
					// This object is passed as the UI_COMMAND_CALLBACK parameter. Only calls to
					// its preExecute and callback move the block count that the timeline thread
					// waits on.
					ci.addParameter("UI_COMMAND_CALLBACK", this);
	                ((ICommander)commander.getObject()).execute(mode,ci);
			    }
	        }
	        
			/* (non-Javadoc)
			 * @see selveria.c3d.core.uicommand.IUICommandCallback#preExecute(com.selveria.c3d.core.command.info.CCommandInfo)
			 */
			public void preExecute(CCommandInfo ci) {
				// Raised before a command runs and lowered in callback. A preExecute without a
				// matching callback keeps isBlocked true, and the thread keeps polling.
				synchronized(this) {
					callbackBlock++;
				}
			}
	
	        /* (non-Javadoc)
	         * @see selveria.c3d.core.uicommand.IUICommandCallback#callback(java.lang.Object)
	         */
	        public void callback(Object result) {
	            synchronized(this) {
	                callbackBlock--;
	            }
                // Non-exception results only release the block. Exception results go to the
                // exception manager and are dropped when there is none.
                if(!(result instanceof Exception) || exceptionManager == null) 
                    return;
                
                ((IExceptionManager)exceptionManager.getObject()).throwException((Exception)result);
	        }
	    }		

        /**
		 * This class keeps the current position  <br>
		 * of the executing timeline.
		 */
		private class ExecutingTimeline implements ITimelineObject {
			
		    protected int executingIndex;
			/**
			 * Mode passed with every stage command; nothing in this class changes it from 2.
			 */
			protected int mode = ICommandModes.RUN_MODE;
		    protected ITimelineObject timelineObject;
		    
		    public ExecutingTimeline(ITimelineObject timelineObject) {
		        this.timelineObject = timelineObject;
		    }
		    
			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#getName()
			 */
			public String getName() {
				return timelineObject.getName();
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#insertTimelineStage(java.lang.String, com.selveria.c3d.core.command.info.CCommandInfo, int)
			 */
			public ITimelineStage insertTimelineStage(
				String type,
				CCommandInfo ci,
				int index) {
					
				throw new RuntimeException(
					CI18n.
						getString("Can't insert a stage to a working timeline")
				);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#insertTimelineStage(java.lang.String, java.lang.String, com.selveria.c3d.core.command.info.CCommandInfo, int)
			 */
			public ITimelineStage insertTimelineStage(
				String name,
				String type,
				CCommandInfo ci,
				int index) {
					
				throw new RuntimeException(
					CI18n.getString("Can't insert a stage to a working timeline")
				);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#insertTimelineStage(com.selveria.c3d.core.timeline.ITimelineStage, int)
			 */
			public ITimelineStage insertTimelineStage(
				ITimelineStage nts,
				int index) {
					
				throw new RuntimeException(
					CI18n.
						getString("Can't insert a stage to a working timeline")
				);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#addTimelineStage(java.lang.String, com.selveria.c3d.core.command.info.CCommandInfo)
			 */
			public ITimelineStage addTimelineStage(
				String type,
				CCommandInfo ci) {
					
				return timelineObject.addTimelineStage(type, ci);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#addTimelineStage(java.lang.String, java.lang.String, com.selveria.c3d.core.command.info.CCommandInfo)
			 */
			public ITimelineStage addTimelineStage(
				String name,
				String type,
				CCommandInfo ci) {
					
				return timelineObject.addTimelineStage(name,type,ci);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#addTimelineStage(com.selveria.c3d.core.timeline.ITimelineStage)
			 */
			public ITimelineStage addTimelineStage(ITimelineStage stage) {
				return timelineObject.addTimelineStage(stage);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#removeTimelineStage(com.selveria.c3d.core.timeline.ITimelineStage)
			 */
			public void removeTimelineStage(ITimelineStage stage) {
				timelineObject.removeTimelineStage(stage);					
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#removeAllTimelineStages()
			 */
			public void removeAllTimelineStages() {
				timelineObject.removeAllTimelineStages();
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#getStages()
			 */
			public ITimelineStage[] getStages() {
				return timelineObject.getStages();
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#indexOf(com.selveria.c3d.core.timeline.ITimelineStage)
			 */
			public int indexOf(ITimelineStage stage) {
				return timelineObject.indexOf(stage);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#getStageAt(int)
			 */
			public ITimelineStage getStageAt(int index) {	
				
				// Indexes at or past the count give null instead of reaching the wrapped timeline;
				// negative ones are passed through.
				if(index >= timelineObject.getStagesCount())
					return null;
				
				return timelineObject.getStageAt(index);
			}

			/* (non-Javadoc)
			 * @see selveria.c3d.core.timeline.ITimelineObject#getStagesCount()
			 */
			public int getStagesCount() {
				return timelineObject.getStagesCount();
			}

			/* (non-Javadoc)
			 * @see java.lang.Object#equals(java.lang.Object)
			 */
			public boolean equals(Object obj) {
				
				// Equality follows the wrapped timeline, so a wrapper equals another wrapper of
				// the same timeline and also the plain timeline.
				if(obj instanceof ExecutingTimeline) {
					ExecutingTimeline et  = (ExecutingTimeline)obj;
					return timelineObject.equals(et.timelineObject);
				}

				if(obj instanceof ITimelineObject)
					return timelineObject.equals((ITimelineObject)obj);
					
				return super.equals(obj);
			}
	
			/**
			 * returns the stage at the executing index, or null <br>
			 * if the index is past the last stage
			 */
			protected ITimelineStage getCurrentStage() {	
					
				if(timelineObject.getStagesCount() <= executingIndex)
					return null;
		
				return timelineObject.getStageAt(executingIndex);
			}
		    
			/**
			 * moves the current timeline to the next possible stage.<br>
			 * in case there no further stages, it returns false <br>
			 */
			protected boolean moveNextStage() {
				executingIndex++;
				return hasMoreStages();
			}
		    
			/**
			 * checks if current timeline is at the last stage <br>
			 * returns true 	it's possible to move to the next <br>
			 * 		  	false 	there are no more stages in the stack <br>
			 */
			protected boolean hasMoreStages() {
				return executingIndex < timelineObject.getStagesCount();
			}
		    
	        /**
	         * executes a stage
	         */
	        protected boolean executeCurrentStage() {
	            // Returns false when the index is past the last stage. On an empty timeline the
	            // first step executes nothing, moveNextStage pushes the index to 1, and the run
	            // ends on the next loop.
	            return executeCurrentStage(getCurrentStage(),true) != null;
	        }

			/**
			 * executes a stage
			 */
			protected ITimelineStage executeCurrentStage(ITimelineStage stage,boolean fireEvent) {
				
				if(stage == null)
					return null;
					
				// Event type 1 before execution and 2 after. Type 2 is also fired when the command
				// threw, since the exception is handled in between.
				if(fireEvent)
					fireStageChanged(stage,ITimelineEngineListener.STAGE_EXECUTING);

		        try {
		            getUICommandCallback().execute(mode, stage.getCommandInfo());
				}
				catch(Exception ex) {
					// Without an exception manager the failure is swallowed, and the run continues
					// with the next stage.
					if(exceptionManager != null)
						((IExceptionManager)exceptionManager.getObject()).throwException(ex);
				}
	                
				if(fireEvent)
					fireStageChanged(stage,ITimelineEngineListener.STAGE_EXECUTED);

	            return stage;
			}
		}
	    
		/**
		 * The thread body that executes the active timeline <br>
		 * stage by stage until the timeline has ended <br>
		 */
		private class TimelineThread implements IThread {
			private CControlObject playControl;
			private CControlObject stopControl;
			private int timelineIndex;
			private int lastMode = -1;
			private boolean isStopped, hasEnded;
			private IThreadController threadController;
			private int startMode = -1;
		    
			/**
			 * runs the loop until the timeline has ended
			 */
			public TimelineThread(boolean isStopped) {
				// The flag is inverted, so startThread(true) gives isStopped false and the loop
				// starts playing at once. The whole loop runs inside this constructor on the
				// calling thread, so the constructor returns only after end(), and only then is
				// playThread assigned.
				this.isStopped = !isStopped;
				while(doLoop()) {
					loop();
				}
				end();
				stopThread();
			}
	        
			public boolean hasEnded() {
				return hasEnded;
			}
	        
			public void end() {
				synchronized(context) {
					hasEnded = true;
					notifyThread();
				}
			}

			public boolean isBlocked() {
				// Positive while some command has passed preExecute but not yet reached callback.
				return getUICommandCallback().callbackBlock > 0;
			}
		    
			/* (non-Javadoc)
			 * @see com.selveria.c3d.core.thread.IThread#initThread(com.selveria.c3d.core.thread.IThreadController)
			 */
			public void initThread(IThreadController controller) {
				this.threadController = controller;
			}

			/* (non-Javadoc)
			 * @see com.selveria.c3d.core.thread.IThread#doLoop()
			 */
			public boolean doLoop() {
				return !hasEnded();
			}

			/* (non-Javadoc)
			 * @see com.selveria.c3d.core.thread.IThread#loop()
			 */
			public void loop() {
				int currentMode = getCurrentMode();
					
				// With getCurrentMode fixed at 2, this block runs only on the first iteration and
				// always picks runControls. debugControls apply only in mode 4.
				if(lastMode != currentMode) {
				    
				    String[][] controlStrings = CTimelineEngine.this.runControls;
				    
				    if(currentMode == ICommandModes.DEBUG_MODE)
				        controlStrings = CTimelineEngine.this.debugControls;
					
					removeControl(playControl);
					removeControl(stopControl);
					if(controlManager != null && controlStrings != null) {
						// controlStrings is null when the configuration has no "timeline"
						// element, and then no controls are made.
						playControl = createControlObject(controlStrings[0]);
						stopControl = createControlObject(controlStrings[1]);						
					}
					
					// First iteration only: fire status 0, then 2 if starting stopped or 1 if
					// starting to play. A playing start revokes the play control.
					if(lastMode == -1) {
					  startMode = currentMode;
					  fireStateEvent(startMode,CTimelineStateEvent.START);
					  fireStateEvent(startMode,this.isStopped ? CTimelineStateEvent.STOP : CTimelineStateEvent.PLAY);
					    if(!this.isStopped && playControl != null) {
							((IControlManager)controlManager.getObject()).revokeControl(playControl);
					    }
					}
					
		            lastMode = currentMode;			    
				}

				if(hasTimelineEnded()) {
					end();
					return;
				}
		        
				// While stopped the thread waits here. A wake from step() leaves isStopped true,
				// so exactly one stage runs below and the next loop waits again. A wake from end()
				// is caught by the hasEnded check below.
				if(!isRunning()) {
				    
				    // Before waiting, the stop control is revoked and the play control removed;
				    // after waking the reverse is done, so the two controls swap around each
				    // pause.
				    if(stopControl != null) {
					    ((IControlManager)controlManager.getObject()).revokeControl(stopControl);
				    }
		                
				    if(playControl != null) {
				        ((IControlManager)controlManager.getObject()).removeControl(playControl);
				    }
				    
					try {
						threadController.waitThread();
					}
					catch(Exception ex) {
						if(exceptionManager != null)
							((IExceptionManager)exceptionManager.getObject()).throwException(ex);
					}	
		                
				    if(playControl != null) {
					    ((IControlManager)controlManager.getObject()).revokeControl(playControl);
				    }
				    if(stopControl != null) {
					    ((IControlManager)controlManager.getObject()).removeControl(stopControl);
				    }				    
				}

				// its possible that it woke up because it was stopped
				if(!hasEnded() && !hasTimelineEnded())
					makeOneStep();
					                
	            // Polls every 100 ms until every command started through the callback has called
	            // back, so the next loop does not begin while one is pending.
	            while(isBlocked()) {
					try {
						if(threadController != null)
							threadController.sleepThread(100);
						else
							Thread.sleep(100);
					}
					catch(Exception ex) {
					    ex.printStackTrace();
						if(exceptionManager != null)
							((IExceptionManager)exceptionManager.getObject()).throwException(ex);
					}
	            }
			}
	                    
			/* (non-Javadoc)
			 * @see com.selveria.c3d.core.thread.IThread#stopThread()
			 */
			public void stopThread() {
			    
                if(playControl != null) {
                    ((IControlManager)controlManager.getObject()).removeControl(playControl);
                }
                removeControl(stopControl);
		        // Status 3 is fired only if loop ran at least once and recorded the start mode.
		        if(startMode != -1)			    
					fireStateEvent(startMode,CTimelineStateEvent.END);
		        
				// Clears playThread and fires timelineExecuted with the wrapper as argument.
				finishExecution();
				threadController = null;
			}

			public void step() {
				notifyThread();
			}

			public void setStopped(boolean isStopped) {
				
				// Locks on the thread controller; without one there is nothing to change.
				if(threadController == null)
					return;
				synchronized(threadController) {
					
					// Setting the same value again fires no event.
					if(this.isStopped == isStopped)
						return; // no change
						
					this.isStopped = isStopped;
					fireStateEvent(
						getCurrentMode(),
						this.isStopped ? CTimelineStateEvent.STOP : CTimelineStateEvent.PLAY
					);
					
					// Only resuming needs a wake. A stop takes effect when loop next checks
					// isRunning.
					if(!isStopped) 
						notifyThread();
			    }	
			}

			public void skip() throws CTimelineEngineException {
			}
	        
			/**
			 * true while the thread has neither ended nor been stopped
			 */
			private boolean isRunning() {
				return !hasEnded && !isStopped;
			}

			/**
			 * notifies the thread that runs the timeline <br>
			 * this is the thread that calls this method
			 */
			private void notifyThread() {
				if(playThread == null || threadController == null)
					return;
		            
				threadController.notifyThread();
			}
	        
			/**
			 * creates a control that grants the given controls <br>
			 * instead of the application control
			 */
			private CControlObject createControlObject(String[] stringList) {
				if(stringList == null)
					return null;
				
				CControlObject control = ((IControlManager)controlManager.getObject()).createControl();
				// The control loses APPLICATION_CONTROL and gains only the configured names; null
				// entries are skipped.
				control.revoke("APPLICATION_CONTROL");
				
				for(int i=0;i<stringList.length;i++) {
					if(stringList[i] != null) {
						control.grant(stringList[i]);
					}
				}				
				return control;
			}

			private void removeControl(CControlObject control) {
				if(control != null)
					((IControlManager)controlManager.getObject()).removeControl(control);
			}

			/**
			 * executes the current stage and moves
			 * to the next stage.
			 */
			private void makeOneStep() {
				
				ExecutingTimeline currentTimeline = getCurrentTimeline();
				if(currentTimeline == null)
					return;
			    
			    currentTimeline.executeCurrentStage();

				// The stage index advances only after the command has called back, so the current
				// stage stays the one whose command is still pending.
				while(isBlocked()) {
					try {
						if(threadController != null)
							threadController.sleepThread(100);
						else
							Thread.sleep(100);
					}
					catch(Exception ex) {
					    ex.printStackTrace();
						if(exceptionManager != null)
							((IExceptionManager)exceptionManager.getObject()).throwException(ex);
					}
				}
			                
				moveNextStage();
			}

			/**
			 * moves to the next stage, or to the next timeline <br>
			 * when the current one has no more stages
			 */
			private void moveNextStage() {
				
				ExecutingTimeline currentTimeline = getCurrentTimeline();
				if(currentTimeline == null)
					return;
			    
				if(!currentTimeline.moveNextStage()) {
					moveNextTimeline();
				}
			}

			/**
			 * returns true if there is another timeline to move, <br>
			 * false otherwise <br>
			 * NOTE Timeline execution ends as soon as the last stage of it was reached 
			 */
			private boolean moveNextTimeline() {
				timelineIndex++;
				return !hasTimelineEnded();
			}
			/**
			 * true once the single timeline has been passed
			 */
			private boolean hasTimelineEnded() {
				// Only one timeline is run, so an index above 0 means the run is over. Example:
				// with 3 stages, after stage 2 executingIndex becomes 3, moveNextTimeline raises
				// this to 1 and the next loop calls end().
				return timelineIndex > 0;
			}
		    
			/**
			 * get the current mode of the application, always 2
			 */
			private int getCurrentMode() {		    
				return 2;
			}
		    
			/**
			 * returns the reference to the current timeline that is executed.
			 */
			private ExecutingTimeline getCurrentTimeline() {
				// The cast requires activeTimeline to be the ExecutingTimeline wrapper set by
				// startExecution, or null after end().
				return (ExecutingTimeline)activeTimeline;
			}
		}
	}
	
	private void fireStateEvent(int mode,int status) {
	    CTimelineStateEvent event = new CTimelineStateEvent(mode,status);
	    ITimelineStateListener[] l = stateListeners.toArray(new ITimelineStateListener[0]);
	    
	    for(int i=0; i < l.length; i++) {
	        l[i].timelineStateChanged(event);
	    }
	}

}
