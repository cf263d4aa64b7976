/*
 * Supplies Castor-based XML binders that turn objects into XML strings and back, one binder per
 * mapping resource. preInit must run first: it fetches the resource manager from the context, and
 * every binder reads its mapping file through it. getBinder builds a binder the first time a
 * mapping name is requested and caches it, so later calls reuse the same marshaller and
 * unmarshaller. Each binder keeps one StringWriter that every marshal call clears and reuses.
 */
package selveria.c3d.core.binder.xml;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.CBinderException;
import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class CXMLBinder extends CAppObject implements IXMLBinder
{
	IContextObject resourceManager;
	/**
	 * Binders keyed by mapping name, where a null key stands for the default mapping; the add-on
	 * subclass reads and writes this same map.
	 */
	HashMap map=new HashMap(2,0.5f);
	/**
	 * Stops with CObjectMissingException when no RESOURCE_MANAGER is registered. Without this
	 * check, building a binder would fail later on a null dereference, which getBinder would wrap.
	 */
	public void preInit(IContextManager cm) throws Exception
	{
		super.preInit(cm);
		resourceManager=getContextObject("RESOURCE_MANAGER");
		if (resourceManager==null)
		{
			CObjectMissingException ex=new CObjectMissingException();
			ex.setObjectName("Resource Manager");
			throw ex;
		}
	}
	/**
	 * Returns the cached binder for the name or builds one; e.g. getBinder(null) builds a binder
	 * on config/mapping.xml and caches it under the null key. Any exception, including a
	 * ClassCastException for a non-String handler, is rethrown as a CBinderException carrying the
	 * cause.
	 */
	public IBinder getBinder(Object handler) throws CBinderException
	{
		try
		{
			String name=(String)handler;
			IBinder ah=(IBinder)map.get(name);
			if (ah==null)
			{
				ah=new Binder(name);
				map.put(name,ah);
			}
			return ah;
		}
		catch (Exception e)
		{
			CBinderException ex=new CBinderException();
			ex.setMessage(CI18n.getString("Cant create Binder"));
			ex.setPreviousException(e);
			throw ex;
		}
	}
	class Binder implements IBinder
	{
		Mapping mapping=new Mapping();
		Unmarshaller unmarshaller;
		StringWriter stringWriter;
		Marshaller marshaller;
		public Binder(String mapping) throws Exception
		{
			super();
			if (mapping==null) mapping="config/mapping.xml";
			InputStream is=((IResourceManager)resourceManager.getObject()).getInputStream(mapping);
			try
			{
				InputSource is1=new InputSource(is);
				this.mapping.loadMapping(is1);
				// The mapping is read from the stream here, not in loadMapping.
				unmarshaller=new Unmarshaller(this.mapping);
			}
			finally
			{
				if (is!=null) is.close();
			}
			// Keeps whitespace in text content when unmarshalling instead of trimming it.
			unmarshaller.setWhitespacePreserve(true);
			stringWriter=new StringWriter();
			marshaller=new Marshaller(stringWriter);
			marshaller.setMapping(this.mapping);
		}
		public Object marshal(Object obj) throws Exception
		{
			int siz=stringWriter.getBuffer().length();
			// Reuses the single writer: all but the final character of the last output is deleted,
			// and if that character is '>' it is removed from the new string below.
			if (siz>0) stringWriter.getBuffer().delete(0,siz-1);
			marshaller.marshal(obj);
			String ret= stringWriter.toString();
			if (ret.startsWith(">")) ret=ret.substring(1);
			return ret;
			
		}
		public Object unmarshal(Object obj) throws Exception
		{
			// The argument must be a String holding the XML; anything else throws
			// ClassCastException.
			return unmarshaller.unmarshal(new StringReader((String) obj));
		}
		
		
	}
}
