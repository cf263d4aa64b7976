/*
 * Loads a property configuration file through a pluggable reader and stores each entry in the
 * property manager as a typed object. preInit must run first: it resolves the property and
 * resource managers, which are both required, and the optional log. It then reads the reader class
 * name and file name from the "input" element and instantiates and loads the reader. init walks
 * the file's "config/property" elements with the inner CParser, converts each one through
 * CObjectSerializer and stores it under its id. CParser can also write entries back, remove them
 * by id and save the file under the same name.
 */
package selveria.c3d.core.resource;

import selveria.c3d.core.common.utils.serial.CObjectSerializer;
import selveria.c3d.core.common.utils.serial.CParsedObject;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.resource.config.IReader;
import com.selveria.c3d.core.resource.config.ISysConf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class CSysConf extends CAppObject implements ISysConf {

	/**
	 * Stays null when the input element lacks a classname or filename; CParser then yields no
	 * entries, while save, setProperty and removeProperties dereference it.
	 */
	protected IReader reader;
	protected String sysConfHeader="sysconf";
	/**
	 * Taken from the input element; save writes back under this same name.
	 */
	protected String fileName;
	/**
	 * A single parser per instance, so its element snapshot and cursor are shared by every
	 * loadProperties call.
	 */
	protected CParser parser= new CParser();
	protected IContextObject resourceManager;
	protected IContextObject propertyManager;
	
	protected IContextObject log;
	
	/**
	 * Reads and edits the reader's "config/property" elements using the outer reader,
	 * resourceManager and fileName.
	 */
	protected class CParser {
		
		/**
		 * Snapshot built by the first getFirst that finds elements and reused afterwards, so
		 * elements added later through setProperty are not seen by iteration.
		 */
		private CReaderObject[] propsFromFile = null;
		private int propIndex = -1;

		/**
		 * Restarts at index 0 and returns the first entry, or null when there is no reader or no
		 * element; an empty result leaves the snapshot null, so the next call queries the reader
		 * again.
		 */
		public CParsedObject getFirst() {
			if (propsFromFile == null) {
				if (reader == null) {
					return null;
				}
				Iterator it = reader.getElements("config/property");
				if (!it.hasNext()) {
					return null;
				}
				ArrayList fromFileList = new ArrayList();
				while (it.hasNext()) {
					fromFileList.add(it.next());
				}
				propsFromFile = new CReaderObject[fromFileList.size()];
				fromFileList.toArray(propsFromFile);
			}
			if ((propsFromFile == null) || (propsFromFile.length == 0)) {
				return null;
			}
			propIndex = 0;
			return parseObject(propsFromFile[propIndex]);
		}

		/**
		 * With three elements, getFirst returns index 0, two getNext calls return 1 and 2, and a
		 * third reaches 3 and returns null; a getNext before any getFirst moves -1 to 0 and
		 * returns null through the propIndex == 0 test.
		 */
		public CParsedObject getNext() {
			propIndex++;
			if ((propIndex == 0) || (propsFromFile == null) || (propsFromFile.length == 0) || (propsFromFile.length <= propIndex)) {
				return null;
			}
			return parseObject(propsFromFile[propIndex]);
		}

		/**
		 * Collects param1, param2 and so on until the first missing attribute; with param1 and
		 * param3 but no param2, only param1 is kept.
		 */
		private CParsedObject parseObject(CReaderObject propsFromFile) {
			String id = propsFromFile.getAttribute("id");
			String className = propsFromFile.getAttribute("classname");
			Vector parameters = new Vector(10, 5);
			int parameterCount = 1;
			String current = null;
			while ((current = propsFromFile.getAttribute("param" + String.valueOf(parameterCount))) != null) {
				parameters.addElement(current);
				++parameterCount;
			}
			String[] params = new String[parameters.size()];
			parameters.copyInto(params);
			return new CParsedObject(id, className, params);
		}

		/**
		 * Requires a loaded reader; writes its current content back through the resource manager
		 * under fileName.
		 */
		public void save() throws Exception {
			IResourceManager rc= (IResourceManager) resourceManager.getObject();
			reader.save(rc, fileName);
		}

		/**
		 * Uses the same id, classname and 1-based paramN attributes that parseObject reads, so a
		 * saved entry reads back with the same parameters.
		 */
		public void setProperty(CParsedObject obj) {
			String id = obj.getPropertyName();
			CReaderObject sysConfElement = new CReaderObject();
			sysConfElement.addAttribute("id", id);
			sysConfElement.addAttribute("classname", obj.getClassName());
			String[] parameters = obj.getParameters();
			for (int i = 0; i < parameters.length; ++i) {
				sysConfElement.addAttribute("param" + String.valueOf(i + 1), parameters[i]);
			}
			reader.setElement("config/property", sysConfElement);
		}

		/**
		 * Deletes matching elements through the iterator's remove; the propsFromFile snapshot is
		 * not updated.
		 */
		public void removeProperties(Set<String> toRemove) {
			Iterator elements = reader.getElements("config/property");
			while (elements.hasNext()) {
				String id = ((CReaderObject) elements.next()).getAttribute("id");
				if (toRemove.contains(id)) {
					elements.remove();
				}
			}
		}
	}
	
	@Override
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);
		
		// A missing manager aborts initialisation with CObjectMissingException naming it.
		this.propertyManager=this.getContextObject("PROPERTY_MANAGER");
		if (this.propertyManager==null) {
			CObjectMissingException e= new CObjectMissingException();
			e.setObjectName("Property Manager");
			throw e;
		}
		
		this.resourceManager=this.getContextObject("RESOURCE_MANAGER");
		if (this.resourceManager==null) {
			CObjectMissingException e= new CObjectMissingException();
			e.setObjectName("Resource Manager");
			throw e;
		}

		// Optional; used only for the missing-file warning.
		this.log=this.getContextObject("LOG");
		
		String cn=null;
		// Any failure reading the input element is ignored, leaving cn and fileName null so that
		// no reader is created.
		try {
			CReaderObject input= this.getCurrentReaderObject().getElementByPath("input");
			if (input!=null) {
				cn=input.getAttribute("classname");
				fileName=input.getAttribute("filename");
			}
		} catch (Exception e) {}
				
		if ((cn!=null) && (fileName!=null)) {
			IResourceManager rc= (IResourceManager) this.resourceManager.getObject();
			this.reader= (IReader) rc.loadClass(cn);
			if (this.reader==null) {
				CObjectMissingException e= new CObjectMissingException();
				e.setObjectName("Reader");
				throw e;
			}
			// A file that fails to load is not fatal: it is logged as a warning when a log exists,
			// and the reader is kept.
			try {						
				this.reader.load(rc, fileName);
			} catch (Exception e) {
				if (this.log!=null) {
					ILog l= (ILog) this.log.getObject();
					l.printLog("File %1 is Missing",new Object[] {fileName},ILog.WARNING);
				}
			}
		}
	}

	@Override
	public void init() throws Exception {
		super.init();
			
		this.loadProperties();
	}
	
	/**
	 * Entries whose name or converted value is null are skipped without error.
	 */
	public void loadProperties(){
		CParsedObject current = parser.getFirst();
		while (current != null) {
			String name = current.getPropertyName();
			Object value = getObject(current);
			if ((name != null) && ( value != null )) {
				IPropertyManager fpm= (IPropertyManager) propertyManager.getObject();
				fpm.setProperty(name, value);
			}
			current = parser.getNext();
		}
	}
	
	/**
	 * Protected hooks so a subclass can change how entries become objects, and the reverse
	 * conversion from a key and value.
	 */
	protected Object getObject(CParsedObject parsedObject) {
		return CObjectSerializer.getObject(parsedObject);
	}

	protected CParsedObject getParsedObject(String key, Object value) {
		return CObjectSerializer.getParsedObject(key, value);
		
	}
}
