/*
 * Reconnects to a server when a session starts, and tells registered listeners whether a server is
 * active afterwards. preInit resolves the managers by id. start records the last connected server
 * name and last opened project name in the dynamic configuration, then registers a Connector with
 * the context. On session start the Connector hops onto the AWT event queue and creates an "Auto
 * Project Load" thread, which connects and notifies the listeners.
 */
package selveria.c3d.core.server.connector;

import selveria.c3d.core.server.base.IServerConnector;
import selveria.c3d.core.server.base.IServerConnectorListener;

import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.resource.config.IDynaConf;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;
import com.selveria.c3d.core.thread.IThread;
import com.selveria.c3d.core.thread.IThreadController;
import com.selveria.c3d.core.thread.IThreadManager;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

public class CActiveServerConnector extends CAppObject implements IServerConnector {
	
	
	/**
	 * Configuration key that holds the last connected server's name; the auto-load thread reads it
	 * back to pick the server to reconnect to.
	 */
	private static final String SERVER_NAME = "SERVER_NAME";
	private static final String PROJECT_NAME = "PROJECT_NAME";
	private IContextObject severManager;
	private IContextObject dynaConf;
	
	private IContextObject projectManager;
	private IContextObject threadManager;
	private IContextObject log;
	
	/**
	 * Listeners are called in registration order from the auto-load thread, and a listener added
	 * twice is called twice.
	 */
	private List<IServerConnectorListener> listeners = new ArrayList<IServerConnectorListener>();
	
	
	@Override
	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);
		severManager = getContextObject("SERVER_MANAGER");
		dynaConf = getContextObject("DYNA_CONF");
		projectManager = getContextObject("PROJECT_MANAGER");
		threadManager = getContextObject("THREAD_MANAGER");
		log = getContextObject("LOG");
	}
	
	@Override
	public void start() throws Exception {
		super.start();
		
		// If any of these three objects is missing, nothing is registered, so no names are
		// tracked, no connection is attempted and listeners are never notified.
		if (severManager == null || dynaConf == null || projectManager == null)
			return;

		final IServerManager serverMgr = (IServerManager)severManager.getObject();
		final IProjectManager projectMgr = (IProjectManager)projectManager.getObject();
		final IDynaConf dc = (IDynaConf)dynaConf.getObject();
		
		
		serverMgr.addServerManagerListener(new IServerManagerListener() {
			
			public void serverEventFired(CServerManagerEvent event) {
				// Only the connected event matters here, and the name is set without a save, so it
				// reaches storage only when a later save runs, such as the one after a project
				// opens.
				if (event.getType() == CServerManagerEvent.SERVER_CONNECTED)
					dc.setProperty(SERVER_NAME, event.getServer().getServerName());
			}
		});
		
		projectMgr.addProjectManagerListener(new IProjectManagerListener() {
			
			public void projectEventFired(CProjectManagerEvent event) {
				if (event.getType() == CProjectManagerEvent.PROJECT_OPENED) {
					dc.setProperty(PROJECT_NAME, event.getProject().getName());
					
					try {
						// A failed save is logged as a warning and the event otherwise completes.
						dc.save();
					} catch (Exception e) {
						((ILog)log.getObject()).showException(e, ILog.WARNING);
					}
						
				}
			}
		});
		
		context.addContextListener(new Connector(serverMgr, projectMgr, dc));
	}
	
	class Connector extends CSessionAdapter implements Runnable {

		IServerManager serverMgr;
		IProjectManager projectMgr;
		IDynaConf dc;
		
		public Connector(IServerManager serverMgr, IProjectManager projectMgr, IDynaConf dc) {
			this.serverMgr = serverMgr;
			this.projectMgr = projectMgr;
			this.dc = dc;
		}
		
		@Override
		public void onStart() {
			
			// On other architectures no reconnect happens; on desktop, run is deferred to the AWT
			// event thread.
			if (CSystemChecker.isDesktopArch()) 
				EventQueue.invokeLater(this);
		}

		public void run() {

			IThreadManager threadMgr = (IThreadManager)threadManager.getObject();
			
			threadMgr.createThread("Auto Project Load", new IThread() {
				public void loop() {
					
					String serverName = null;
					
					// Connect to the last used server, or to the first known one.
					try {
						// A read failure is ignored and leaves serverName null, which sends
						// control into the fallback below.
						serverName = (String)dc.getProperty(CActiveServerConnector.this.SERVER_NAME);
					} catch (Exception e) {
					}
					
					try {
					
						// Example: no stored name and server names [A, B] gives A. With a null or
						// empty array the name stays null and connectServer still receives null.
						if (serverName == null) {
							String[] servers = serverMgr.getServerNames();
							
							if (servers != null && servers.length > 0)
								serverName = servers[0];
						}
						
						serverMgr.connectServer(serverName);
						
					}catch (Exception e) {
						e.printStackTrace();
					}
				
					// True whenever the manager has an active server at this point, even if
					// connectServer threw.
					boolean networkable = serverMgr.getActiveServer() != null;
					
					for (int i = 0; i < listeners.size() ; i++) {
						listeners.get(i).isAbleToConnect(networkable);
					} 
					
					
						
				}
				
				public void stopThread() {
					
				}
				
				public void initThread(IThreadController controller) {
					
				}
				
				public boolean doLoop() {
					return false;
				}
			});
			
			
		}
		
	}

	public void addListener(IServerConnectorListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IServerConnectorListener listener) {
		listeners.remove(listener);
	}
}
