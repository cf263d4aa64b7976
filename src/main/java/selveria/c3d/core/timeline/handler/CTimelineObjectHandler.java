/*
 * Converts timeline objects to and from XML through a binder obtained from the context's XML
 * binder service. init looks up that service and fails if it is absent. postInit then reads the
 * mapping file name from the reader attribute filename and asks the service for a binder, so
 * marshalling and unmarshalling need both steps done first. Every object this class hands out is a
 * private CTimelineSnippet that wraps a CTimelineData and carries this object's context.
 */
package selveria.c3d.core.timeline.handler;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.timeline.base.CTimelineData;
import selveria.c3d.core.timeline.base.CTimelineObjectHandlerException;
import selveria.c3d.core.timeline.base.CTimelineObjectIMP;
import selveria.c3d.core.timeline.base.ITimelineObjectHandler;

import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLBinder;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.timeline.ITimelineObject;

public class CTimelineObjectHandler extends CAppObject implements ITimelineObjectHandler 
{
	private IContextObject xmlBinder;
	private IBinder binder;
	
	@Override
	public void init() throws Exception 
	{
		xmlBinder = getContextObject("XML_BINDER");
		if (xmlBinder == null)
		{
			CObjectMissingException e=new CObjectMissingException();
			e.setObjectName("XML Binder");
			throw e;	
		}
	}
	
	@Override
	public void postInit() throws Exception 
	{
		super.postInit();
		String filename = getCurrentReaderObject().getAttribute("filename");
		if (filename==null)
		{
			CInitializationException e=new CInitializationException();
			e.setMessage(CI18n.getString("Castor mapping file not found"));
			throw e;
		}
		binder = ((IXMLBinder)xmlBinder.getObject()).getBinder(filename);
	}
	
	/**
	 * Null input gives null. The value is cast to the private snippet type, so only objects made
	 * by newTimelineObject or unmarshallTimelineObject can be marshalled; any other implementation
	 * fails the cast and is rethrown as a handler exception.
	 */
	public String marshallTimelineObject(ITimelineObject value) throws CTimelineObjectHandlerException 
	{
		if (value == null) 
			return null;
		String xml = null;
		try 
		{
			CTimelineSnippet cimpl = (CTimelineSnippet)value;
			CTimelineData data = cimpl.getTimelineData();
			xml = (String)binder.marshal(data);
		}
		catch(Exception e) 
		{
			CTimelineObjectHandlerException ex = new CTimelineObjectHandlerException();
			ex.setMessage(CI18n.getString("Error Marshalling Object !"));
			ex.setPreviousException(e);
			throw ex;
		}
		return xml;
	}
	
	public ITimelineObject newTimelineObject() 
	{
		CTimelineData data = new CTimelineData();
		CTimelineSnippet tobject = new CTimelineSnippet(data);
		tobject.setContext(context);
		return tobject;
	}

	/**
	 * Null input gives null. A binder failure, or a result that is not CTimelineData, is rethrown
	 * as a handler exception with the cause attached.
	 */
	public ITimelineObject unmarshallTimelineObject(String xml) throws CTimelineObjectHandlerException 
	{
		if (xml == null) 
			return null;
		CTimelineData data;
		try 
		{
			data = (CTimelineData)binder.unmarshal(xml);
			CTimelineSnippet cimpl = new CTimelineSnippet(data);
			cimpl.setContext(context);
			return cimpl;
		}
		catch(Exception e) 
		{
			CTimelineObjectHandlerException ex = new CTimelineObjectHandlerException();
			ex.setMessage(CI18n.getString("Error Unmarshalling Object !"));
			ex.setPreviousException(e);
			throw ex;
		}		
	}

	/**
	 * Private subtype that marks timeline objects as created by this handler; it adds nothing to
	 * the base implementation.
	 */
	private class CTimelineSnippet extends CTimelineObjectIMP 
	{
		public CTimelineSnippet(CTimelineData data) 
		{
			super(data);
		}		
	}	
}
