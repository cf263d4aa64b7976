/*
 * Runs a serialized timeline in a fresh child context and blocks until the engine reports that it
 * has finished. runTimeline creates the child and looks up the child's timeline engine, object
 * handler, heap manager and command manager. It fills the child heap first from the parent
 * session's heap and then from the snippet parameters, unmarshals the timeline text and starts the
 * engine. A listener registered on the engine sets a shared flag and wakes the waiting caller on
 * this object's monitor. The result is the child command manager's last command return.
 */
package selveria.c3d.core.timeline.executer;

import selveria.c3d.core.common.childsession.CChildSession;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.CTimelineExecuterException;
import selveria.c3d.core.timeline.base.ITimelineEngine;
import selveria.c3d.core.timeline.base.ITimelineEngineListener;
import selveria.c3d.core.timeline.base.ITimelineExecuter;
import selveria.c3d.core.timeline.base.ITimelineObjectHandler;

import com.selveria.c3d.core.command.ICommandManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.timeline.ITimelineObject;
import com.selveria.c3d.core.timeline.ITimelineStage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CTimelineExecuter extends CChildSession implements ITimelineExecuter 
{
	/**
	 * Child context of the latest run; each call to runTimeline replaces it, so runs on one
	 * instance share this field.
	 */
	Child child = null;
	
	/**
	 * Returns null without running when the text is null or empty, when the child has no object
	 * handler, or when it has no timeline engine. Only the first row of values is read: parameter
	 * i receives values[0][i], and every parameter is set to null when values or its first row is
	 * null.
	 */
	public Object runTimeline(String timelineData, CSnippetParameter[] prms, Object[][] values) throws CTimelineExecuterException
	{
		if (timelineData == null || timelineData.equals(""))
			return null;
		child = null;
		try 
		{
			child = createChildContext();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			CTimelineExecuterException ex = new CTimelineExecuterException();
			ex.setMessage(CI18n.getString("Error Starting Timeline Executer Child Context !"));
			ex.setPreviousException(e);
			throw ex;
		}
		
		IContextObject txe = child.getChildContext().getContextObject("TIMELINE_ENGINE");
		
		IContextObject toh = child.getChildContext().getContextObject("TIMELINE_OBJECT_HANDLER");
		
		IContextObject hco2 = child.getChildContext().getContextObject("HEAP_MANAGER");		
		IContextObject cmo= child.getChildContext().getContextObject("COMMAND_MANAGER");		
		
		// The parent heap comes from this session's own context, and the child heap comes from the
		// new child context.
		IContextObject hco1 = this.context.getContextObject("HEAP_MANAGER");
		if (toh == null)
			return null;
		
		// copy the parent session's heap variables into the child heap
		if (hco2 != null && hco1 != null)
		{
			Map<String,Object> heapVars = ((IHeapManager)hco1.getObject()).getVariablesMap();
			if (heapVars != null)
			{
				Set<String> keys = heapVars.keySet();
				if (keys != null)
				{
					Iterator<String> keysIter = keys.iterator();
					while(keysIter.hasNext()) 
					{
						String key = keysIter.next();
						Object variableObject = heapVars.get(key);
						((IHeapManager)hco2.getObject()).setVariable(key, variableObject);
					}
				}
			}			
		}
		
		// Parameters are written after the copied parent variables, so a parameter with the same
		// name as a parent variable wins. With parent x=1 and parameter x given 5 in values[0],
		// the child sees x=5.
		if (hco2 != null && prms != null)
		{
			IHeapManager heapManager = (IHeapManager)hco2.getObject();
			for (int i=0;i<prms.length;i++)
				if(values != null && values[0] != null)
					heapManager.setVariable(prms[i].getName(), values[0][i]);
				else
					heapManager.setVariable(prms[i].getName(), null);
		}
		
		ITimelineObject object = null;
		try
		{
			object = ((ITimelineObjectHandler)toh.getObject()).unmarshallTimelineObject(timelineData);
		}
		catch(Exception e)
		{
			CTimelineExecuterException ex = new CTimelineExecuterException();
			ex.setMessage(CI18n.getString("Error Unmarshalling Timeline !"));
			ex.setPreviousException(e);
			throw ex;
		}
		
		// The timeline is unmarshalled before the engine check, so malformed text raises an error
		// even when no engine exists.
		if(txe == null)
		{
			return null;
		}
		try
		{			
			// A one-element array lets the anonymous listener set a flag that the waiting code
			// reads; both sides touch it only while holding this executer's monitor.
			final boolean[] executed = new boolean[1];
			((ITimelineEngine)txe.getObject()).addTimelineEngineListener(new ITimelineEngineListener() 
			{
				public void cursorAt(ITimelineObject tlObject, int stageId) 
				{
				}
				public void removeAllTimelines() 
				{
				}
				public void stageAdded(ITimelineStage stage, boolean insert) 
				{
				}
				public void stageChanged(ITimelineStage stage, int type) 
				{
				}
				public void stageRemoved(ITimelineStage stage) 
				{
				}
				public void stageSkipped(ITimelineStage stage) 
				{
				}
				public void timelineAdded(ITimelineObject value, boolean result, boolean accepted) 
				{
				}
				public void timelineExecuted(ITimelineObject value) 
				{
					// Locks the same monitor the caller waits on, so setting the flag and
					// notifying cannot fall between the caller's flag check and its wait.
					synchronized (CTimelineExecuter.this) 
					{
						try 
						{
							executed[0] = true;
							CTimelineExecuter.this.notifyAll();
						}
						catch(Exception e) 
						{
						}
					}
				}
				public void timelineRemoved(ITimelineObject link) 
				{
				}
			});
			
			((ITimelineEngine)txe.getObject()).runTimeline(object);
			// The loop checks the flag before each wait, so when the engine finishes before this
			// block is entered, the flag is already true and no wait happens.
			synchronized (this) 
			{
				try 
				{
					// A null timeline starts no run, so no executed event comes.
					while (object != null && !executed[0])
						wait();
				}
				catch(Exception e) 
				{
				}
			}	
			// Null when the child has no command manager.
			return (cmo != null ? ((ICommandManager)cmo.getObject()).getLastCommandReturn() : null);
		}
		catch(Exception e)
		{
			CTimelineExecuterException ex = new CTimelineExecuterException();
			ex.setMessage(CI18n.getString("Error Executing Timeline !"));
			ex.setPreviousException(e);
			throw ex;
		}
	}	
	
	@Override
	public String getSectionName() 
	{
		return "timelineexecuterchildcontext";
	}	
}
