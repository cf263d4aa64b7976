/*
 * Keeps the scenario timeline records of the open project in a map keyed by scenario key and
 * persists them in a database table through an XML table binder. init resolves the required
 * binder, the project manager and the tablename attribute. start hooks project open and close,
 * which load the table and clear the map. Registered ITimelineListDAOHandler objects are told
 * about each loaded record and about every reset, so a higher-level list can mirror this one. Save
 * and delete go to the table first and update the map only when that succeeds.
 */
package selveria.c3d.core.timeline.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.CScenarioTimelineData;
import selveria.c3d.core.timeline.base.ITimelineListDAOHandler;
import selveria.c3d.core.timeline.base.ITimelineListDAOManager;

import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.scenario.IScenarioTimeline;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.timeline.CTimelineListManagerException;

import java.util.ArrayList;
import java.util.HashMap;

public class CTimelineListDAOManager extends CAppObject implements ITimelineListDAOManager 
{
	/**
	 * Name of the table read and written through the table handler; built in init from the
	 * tablename attribute.
	 */
	CSQLTableName timelineTableName;
	
	private IContextObject xmlTableBinder;

	private IContextObject projectManager;
	
	/**
	 * Optional; without it, errors raised while opening a project are not reported.
	 */
	private IContextObject exceptionManager;
	
	/**
	 * Set by loadTimelineList when a project opens; save and delete go through it.
	 */
	private IXMLTableHandler timelineTableHandler;

	/**
	 * Maps scenario key to record; a second record with the same key replaces the first.
	 */
	protected HashMap<String,CScenarioTimelineData> objectsMap = new HashMap<String,CScenarioTimelineData>();

	/**
	 * Notified in registration order on each load and each reset.
	 */
	protected ArrayList<ITimelineListDAOHandler> handlers = new ArrayList<ITimelineListDAOHandler>();	
	
	@Override
	public void init() throws Exception 
	{
		super.init();
		xmlTableBinder = getContextObject("XML_TABLE_BINDER");
		if (xmlTableBinder == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("XML Table Binder");
			throw e;
		}

		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null)
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Project Manager");
			throw e;
		}
		
		exceptionManager = getContextObject("EXCEPTION_MANAGER");

		String tableName = getCurrentReaderObject().getAttribute("tablename");
		if(tableName == null)
		{
			CInitializationException e = new CInitializationException();
			e.setMessage(CI18n.getString("Error Intializing the Timeline List Manager"));
			e.setMessageDetail(CI18n.getString("Missing attribute tablename which specifies the table to read/write timelines information"));
			throw e;
		}
		timelineTableName = new CSQLTableName(tableName, false);				
	}	
	
	@Override
	public void start() throws Exception
	{
		super.start();

		IProjectManager pjm = (IProjectManager)projectManager.getObject();
		// Loading happens only on project open, so the table handler is registered only after the
		// first project has opened.
		pjm.addProjectHandler(new IProjectHandler() 
		{
			public void closeProject(CProject project) throws Exception
			{
				emptyTimelineList();
			}
			public void openProject(CProject project) throws Exception
			{
				try
				{
					loadTimelineList();
				}	
				catch(Exception e)
				{
					// Load failures do not propagate out of this callback; they go to the
					// exception manager when one is configured.
					if (exceptionManager != null)
						((IExceptionManager)exceptionManager.getObject()).throwException(e);
				}
			}
			public void postCloseProject(CProject project) throws Exception
			{
			}
			public void postOpenProject(CProject project) throws Exception
			{
			}			
		});
	}
	
	/**
	 * Only puts the record into the map; nothing reaches the table until saveTimelineData is
	 * called. An existing record with the same key is replaced.
	 */
	public CScenarioTimelineData createTimeline(String scenarioKey) throws CTimelineListManagerException 
	{
		CScenarioTimelineData ctl = new CScenarioTimelineData();
		ctl.setScenarioKey(scenarioKey);
		objectsMap.put(scenarioKey, ctl);
		return ctl;
	}

	/**
	 * The map entry is removed only after the table delete succeeds, so a failed delete leaves the
	 * record in the map.
	 */
	public void deleteTimeline(CScenarioTimelineData ctl) throws CTimelineListManagerException 
	{
		try 
		{
			timelineTableHandler.delete(ctl);
			objectsMap.remove(ctl.getScenarioKey());
		}
		catch(Exception e) 
		{
			CTimelineListManagerException ex = new CTimelineListManagerException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Error while deleting the Timeline List"));
			throw ex;
		}
		
	}

	/**
	 * The record enters the map only after the table save succeeds.
	 */
	public void saveTimelineData(CScenarioTimelineData ctl) throws CTimelineListManagerException 
	{
		try
		{
			timelineTableHandler.save(ctl);
			objectsMap.put(ctl.getScenarioKey(), ctl);
		}
		catch(Exception e) 
		{
			CTimelineListManagerException ex = new CTimelineListManagerException();
			ex.setMessage(CI18n.getString("Can't save timeline to database"));
			ex.setPreviousException(e);
			throw ex;
		}		
	}

	
	public void addDAOManagerHandler(ITimelineListDAOHandler handler)
	{
		handlers.add(handler);
	}
	public void removeDAOManagerHandler(ITimelineListDAOHandler handler)
	{
		handlers.remove(handler);
	}

	private void emptyTimelineList()
	{
		// Handlers are reset before the map is cleared. The handler count is read once, so a
		// handler added during a reset is not reset.
		for(int i=0, l=handlers.size(); i<l; i++)
			handlers.get(i).reset();
		objectsMap.clear();
	}
	
	private void loadTimelineList() throws CTimelineListManagerException
	{		
		try
		{
			IXMLObjectMapper mapper = new XMLTimelineMapper();
			// The table is registered again on each project open; the mapper below keys its rows
			// by scenario key.
			timelineTableHandler = ((IXMLTableBinder)xmlTableBinder.getObject()).register(IScenarioTimeline.class, timelineTableName, mapper);			
		}
		catch(CXMLTableBinderException e)
		{
			CTimelineListManagerException imle = new CTimelineListManagerException();
			imle.setMessage(CI18n.getString("Unable to register Timeline Table"));
			imle.setPreviousException(e);
			throw imle;			
		}

		try
		{
			Object[] objects = timelineTableHandler.load();
			if (objects != null && objects.length > 0)
			{
				for (int i=0;i<objects.length;i++)
				{
					CScenarioTimelineData data = (CScenarioTimelineData)objects[i];
					// Every handler sees a record before it enters the map. If a handler throws,
					// loading stops, and records already processed stay in the map.
					for(int j=0, l=handlers.size(); j<l; j++)
					{
						ITimelineListDAOHandler handler = handlers.get(j);
						handler.load(data);
					}					
					objectsMap.put(data.getScenarioKey(), data);
				}					
			}
		}
		catch(Exception e)
		{
			CTimelineListManagerException ime = new CTimelineListManagerException();
			ime.setPreviousException(e);
			ime.setMessage(CI18n.getString("Error while loading the Timeline List"));
			throw ime;			
		}
	}
	
	private class XMLTimelineMapper implements IXMLObjectMapper
	{
		/**
		 * Returns null for objects that are not timeline records.
		 */
		public String getKey(Object object)
		{
			if (object instanceof CScenarioTimelineData)
				return ((CScenarioTimelineData)object).getScenarioKey();
			return null;			
		}				
	}
}
