/*
 * Keeps the in-memory list of scenario timelines and keeps it in step with the DAO manager and the
 * scenario list. start registers this object as a DAO handler, so load wraps every record read
 * when a project opens and reset empties the list when it closes. start also listens for scenario
 * additions and removals to create or delete the matching timeline. Saves go to the DAO first and
 * then replace the list entry, and every add, change or removal is announced to the registered
 * listeners as a CTimelineListManagerEvent.
 */
package selveria.c3d.core.timeline.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.CScenarioTimelineData;
import selveria.c3d.core.timeline.base.CScenarioTimelineIMP;
import selveria.c3d.core.timeline.base.ITimelineListDAOHandler;
import selveria.c3d.core.timeline.base.ITimelineListDAOManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioListEvent;
import com.selveria.c3d.core.scenario.IScenarioListListener;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioTimeline;
import com.selveria.c3d.core.timeline.CTimelineListManagerEvent;
import com.selveria.c3d.core.timeline.CTimelineListManagerException;
import com.selveria.c3d.core.timeline.ITimelineListManager;
import com.selveria.c3d.core.timeline.ITimelineListManagerListener;

import java.util.Vector;

public class CTimelineListManager extends CAppObject implements ITimelineListManager, ITimelineListDAOHandler 
{
	private IContextObject timelineListDAOManager;
	private IContextObject scenarioListManager;
	private IContextObject exceptionManager;
	
	/**
	 * Holds CScenarioTimelineIMP entries, one per scenario key as long as changes go through
	 * internalSave; it starts with room for 10 and grows by 5.
	 */
	private Vector timelineList = new Vector(10, 5);
	/**
	 * Listeners that fireEvent notifies in the order they were added.
	 */
	Vector listeners = new Vector(3, 2);

	@Override
	public void init() throws Exception 
	{
		super.init();
		
		timelineListDAOManager = getContextObject("TIMELINE_LIST_DAO_MANAGER");
		if (timelineListDAOManager == null) 
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Timeline List DAO Manager");
			throw e;
		}

		scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
		if (scenarioListManager == null) 
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Scenario Manager");
			throw e;
		}		
		
		// Optional; without it, errors raised while handling scenario events are not reported.
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
	}

	@Override
	public void start() throws Exception 
	{
		super.start();
		
		ITimelineListDAOManager bdao = (ITimelineListDAOManager)timelineListDAOManager.getObject();
		
		// From here on, the DAO manager calls load and reset on this object when projects open and
		// close.
		bdao.addDAOManagerHandler(this);
		
		IScenarioListManager slm = (IScenarioListManager)scenarioListManager.getObject();
		slm.addScenarioListListener(new IScenarioListListener() 
		{
			public void scenarioListChanged(CScenarioListEvent event)
			{
				CScenario scenario = event.getScenario();
				switch(event.getType()) 
				{
					case CScenarioListEvent.SCENARIO_ADDED:
						try 
						{
							createTimeline(scenario);
						}
						catch(Exception e)
						{
							if (exceptionManager != null)
								((IExceptionManager)exceptionManager.getObject()).throwException(e);
						}
						break;
					case CScenarioListEvent.SCENARIO_REMOVED:
						try 
						{
							deleteTimeline(scenario);
						}
						catch(Exception e)
						{
							if (exceptionManager != null)
								((IExceptionManager)exceptionManager.getObject()).throwException(e);
						}
						break;
				}
			}
		});
	}
	
	/**
	 * Asks the DAO manager for a fresh record keyed by the scenario key and wraps it with this
	 * object's context; the record reaches the table only when internalSave is called.
	 */
	private CScenarioTimelineIMP newTimelineInstance(CScenario scenario) throws CTimelineListManagerException 
	{
		CScenarioTimelineData ctd = ((ITimelineListDAOManager)timelineListDAOManager.getObject()).createTimeline(scenario.getKey());
		CScenarioTimelineIMP timeline = new CScenarioTimelineIMP(ctd);
		timeline.setContext(context);
		return timeline;
	}

	/**
	 * An existing timeline for the scenario is kept as it is; TIMELINE_ADDED is fired in both
	 * cases.
	 */
	private void createTimeline(CScenario scenario) throws Exception 
	{
		CScenarioTimelineIMP timeline = getScenarioTimeline(scenario.getKey());
		if(timeline == null) 
		{
			timeline = newTimelineInstance(scenario);
			internalSave(timeline);
		}
		fireEvent(CTimelineListManagerEvent.TIMELINE_ADDED, timeline);
	}

	/**
	 * A scenario with no timeline is ignored and fires no event. The table row is deleted before
	 * the list entry, so a DAO failure leaves the list unchanged.
	 */
	private void deleteTimeline(CScenario scenario) throws Exception 
	{
		CScenarioTimelineIMP timeline = getScenarioTimeline(scenario.getKey());
		if(timeline == null)
			return;
		ITimelineListDAOManager manager = (ITimelineListDAOManager)timelineListDAOManager.getObject();
		manager.deleteTimeline(timeline.getScenarioTimelineData());
		timelineList.remove(timeline);
		fireEvent(CTimelineListManagerEvent.TIMELINE_REMOVED, timeline);
	}

	private void emptyTimelineList() 
	{
		timelineList.removeAllElements();
	}

	/**
	 * Returns a new array built from the current list; the array holds the stored timeline objects
	 * themselves.
	 */
	public IScenarioTimeline[] getScenarioTimelines() 
	{
		IScenarioTimeline[] ctl = new IScenarioTimeline[timelineList.size()];
		timelineList.copyInto(ctl);
		return ctl;
	}

	/**
	 * Only instances created by this manager are accepted, because internalSave persists the
	 * record that such an instance carries.
	 */
	public void saveScenarioTimeline(IScenarioTimeline timeline) throws CTimelineListManagerException 
	{
		if(timeline == null)
			return;
		
		if(!(timeline instanceof CScenarioTimelineIMP))
		{
			CTimelineListManagerException e = new CTimelineListManagerException();
			e.setMessage(CI18n.getString("Can't save a timeline which is not created by the timeline list manager"));
			throw e;
		}
		CScenarioTimelineIMP tl = (CScenarioTimelineIMP)timeline;
		
		internalSave(tl);
		fireEvent(CTimelineListManagerEvent.TIMELINE_CHANGED, tl);		
	}

	/**
	 * The record is persisted first. Only then is any entry with the same scenario key dropped and
	 * the given timeline reset and appended, so a saved timeline moves to the end of the list.
	 * Example: with the list [A, B], saving a new B' for B's key gives [A, B'].
	 */
	private void internalSave(CScenarioTimelineIMP timeline) throws CTimelineListManagerException 
	{
		try 
		{
			ITimelineListDAOManager manager = (ITimelineListDAOManager)timelineListDAOManager.getObject();
			manager.saveTimelineData(timeline.getScenarioTimelineData());
			CScenarioTimelineIMP oldTl = getScenarioTimeline(timeline.getScenarioKey());
			if(oldTl != null)
				timelineList.remove(oldTl);
			timeline.resetTimeline();
			timelineList.addElement(timeline);			
		}
		catch(Exception e) 
		{
			CTimelineListManagerException ex = new CTimelineListManagerException();
			ex.setMessage(CI18n.getString("Can't save timeline to database"));
			ex.setPreviousException(e);
			throw ex;
		}
	}

	public IScenarioTimeline getScenarioTimeline(CScenario scenario) 
	{
		// Returns the result of cloneScenarioTimeline rather than the stored list entry.
		CScenarioTimelineIMP timeline = getScenarioTimeline(scenario.getKey());
		if(timeline == null)
			return null;
		return timeline.cloneScenarioTimeline();
	}
	
	/**
	 * Linear search by scenario key; the first match wins, and null means there is no timeline for
	 * that key.
	 */
	private CScenarioTimelineIMP getScenarioTimeline(String key) 
	{
		int s = timelineList.size();
		for(int i = 0; i < s; i++)
		{
			CScenarioTimelineIMP timeline = (CScenarioTimelineIMP)timelineList.get(i);
			if(timeline.getScenarioKey().equals(key))
				return timeline;
		}
		return null;
	}

	public void addTimelineListManagerListener(ITimelineListManagerListener listener) 
	{
		listeners.addElement(listener);
	}

	public void removeTimelineListManagerListener(ITimelineListManagerListener listener) 
	{
		listeners.remove(listener);
	}

	/**
	 * The listener count is read once, before the loop starts.
	 */
	private void fireEvent(int type, IScenarioTimeline timeline) 
	{
		CTimelineListManagerEvent e = new CTimelineListManagerEvent(type, timeline);
		for(int i = 0, s = listeners.size(); i < s; i++) 
		{
			ITimelineListManagerListener listener = (ITimelineListManagerListener)listeners.get(i);
			listener.timelineListManagerChanged(e);
		}
	}

	/**
	 * Called by the DAO manager for each record loaded from the table; the record is appended
	 * without a key check.
	 */
	public void load(CScenarioTimelineData ctl) throws CTimelineListManagerException 
	{
		CScenarioTimelineIMP timeline = new CScenarioTimelineIMP(ctl);
		timeline.setContext(context);
		timelineList.addElement(timeline);		
	}

	/**
	 * Called by the DAO manager when a project closes.
	 */
	public void reset() 
	{
		emptyTimelineList();		
	}
}
