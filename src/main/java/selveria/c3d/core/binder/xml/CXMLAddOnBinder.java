/*
 * Extends the XML binder with binders whose Castor mapping is built on a caller-supplied class
 * loader, so the mapped classes are resolved through that loader. getBinder caches each binder in
 * the map inherited from the parent, keyed by mapping name. The inner binder reads its mapping
 * through the resource manager that the parent's preInit looks up. It then marshals objects to XML
 * strings and unmarshals strings back.
 */
package selveria.c3d.core.binder.xml;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.CBinderException;
import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLAddOnBinder;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.xml.sax.InputSource;

public class CXMLAddOnBinder extends CXMLBinder implements IXMLAddOnBinder{
	public void init() throws Exception
	{
		super.init();
	}
	/**
	 * The cache key is the mapping name alone, and the parent's getBinder uses the same map, so
	 * whichever call first creates a binder for a name decides its kind and class loader for every
	 * later call. A null handler is cached under the null key and loads config/mapping.xml. Any
	 * failure, such as a non-String handler, is rethrown as a CBinderException with the cause
	 * attached.
	 */
	public IBinder getBinder(Object handler, ClassLoader cl) throws CBinderException
	{
		try
		{
			String name=(String)handler;
			IBinder ah=(IBinder)map.get(name);
			if (ah==null)
			{
				ah=new AddOnBinder(name,cl);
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
	class AddOnBinder implements IBinder
	{
		Mapping mapping;
		Unmarshaller unmarshaller;
		StringWriter stringWriter;
		Marshaller marshaller;
		public AddOnBinder(String mapping,ClassLoader cl) throws Exception
		{
			super();
			// Mapping(cl) makes Castor resolve the mapped classes through the given loader.
			this.mapping=new Mapping(cl);
			if (mapping==null) mapping="config/mapping.xml";
			InputStream is=((IResourceManager)resourceManager.getObject()).getInputStream(mapping);
			try
			{
				InputSource is1=new InputSource(is);
				this.mapping.loadMapping(is1);
				// The mapping is read from the stream here, not in loadMapping.
				// Unlike Binder, whitespace preservation is not switched on here.
				unmarshaller=new Unmarshaller(this.mapping);
			}
			finally
			{
				// Closing in finally releases the stream even when the mapping fails to load.
				if (is!=null) is.close();
			}

			stringWriter=new StringWriter();
			marshaller=new Marshaller(stringWriter);
			marshaller.setMapping(this.mapping);
		}
		public Object marshal(Object obj) throws Exception
		{
			int siz=stringWriter.getBuffer().length();
			// delete(0,siz-1) clears all but the last character of the previous output; when that
			// leftover is '>' the startsWith check below strips it from the new result.
			if (siz>0) stringWriter.getBuffer().delete(0,siz-1);
			marshaller.marshal(obj);
			String ret= stringWriter.toString();
			if (ret.startsWith(">")) ret=ret.substring(1);
			return ret;

		}
		public Object unmarshal(Object obj) throws Exception
		{
			return unmarshaller.unmarshal(new StringReader((String) obj));
		}
	}
}
