/*
 * Registers a file-system layer that maps names under its own prefix onto a configured base path
 * and forwards everything else down the protocol chain. preInit requires the resource and protocol
 * resource managers, then reads path, prefix and weight from the configuration element. It
 * registers one AliasProtocolFileSystem with that weight. Each call on the layer first asks its
 * protocol iterator for the next file system. Calls that take a string name rewrite an aliased
 * name to the path plus the remainder before delegating, while calls given an IFile pass through
 * unchanged.
 */
package selveria.c3d.core.resource.alias;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IProtocolFileSystem;
import com.selveria.c3d.core.resource.IProtocolIterator;
import com.selveria.c3d.core.resource.IProtocolResourceManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.io.InputStream;
import java.io.OutputStream;

public class CAliasProtocolFileSystem extends CAppObject {

	private class AliasProtocolFileSystem implements IProtocolFileSystem {

		/**
		 * Supplied by setProtocolIterator; every method dereferences it, so it must be set before
		 * the layer is used.
		 */
		private IProtocolIterator protocolIterator;
		
		private String prefix;
		private String path;
		private String my_id;

		public AliasProtocolFileSystem(IResourceManager rc, String prefix, String path) throws Exception {
			this.prefix=prefix;
			this.path=path;
			
			my_id= path.substring(path.indexOf("://")+3, path.length());
		}
		
		private String getAliasFileName(String name) {
			int i = name.length();
			int j = this.prefix.length() + "://".length();
			if (i < j) {
				return null;
			}
			if (name.startsWith(this.prefix)) {
				return name.substring(j);
			}
			return null;
		}
		
		public IFile getFile(String name) {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			String a= getAliasFileName(name);
			if (a==null) return nxt.getFile(name);
			return nxt.getFile(this.path+a);
		}

		public IFile getFile(IFile parent, String name) {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getFile(parent,name);
		}

		public String getFileId(String name) {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			String a= getAliasFileName(name);
			// An aliased name's id is the base path's id and the remainder's id joined by "_".
			if (a!=null) return nxt.getFileId(path)+"_"+nxt.getFileId(a);
			return nxt.getFileId(name);
		}

		public String getFileId(IFile file) {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getFileId(file);
		}

		/**
		 * The rewritten value is stored back in my_id before being returned; "data/assets" becomes
		 * "data_assets".
		 */
		public String getFileId() {
			/* replace spaces with "-" and slashes with "_" */
			my_id= my_id.replace(" ", "-");
			my_id= my_id.replace("/","_");
			return my_id;
		}

		public InputStream getInputStream(String name) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			String a= getAliasFileName(name);
			if (a!=null) {
				return nxt.getInputStream(path+a);
			}
			return nxt.getInputStream(name);
		}

		public InputStream getInputStream(IFile file) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getInputStream(file);
		}

		public InputStream getInputStream(IFile parent, String name) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getInputStream(parent,name);
		}

		public OutputStream getOutputStream(String name) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			String a= getAliasFileName(name);
			if (a!=null) {
				return nxt.getOutputStream(path+a);
			}
			return nxt.getOutputStream(name);
		}

		public OutputStream getOutputStream(String name, boolean append) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			String a= getAliasFileName(name);
			if (a!=null) {
				return nxt.getOutputStream(path+a,append);
			}
			return nxt.getOutputStream(name,append);
		}

		public OutputStream getOutputStream(IFile file, boolean append) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getOutputStream(file,append);
		}

		public OutputStream getOutputStream(IFile file, String name, boolean append) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.getOutputStream(file,name,append);
		}

		public IFile mkDir(IFile parent, String name) throws Exception {
			IProtocolFileSystem nxt= protocolIterator.next(this);
			return nxt.mkDir(parent,name);
		}

		public void setProtocolIterator(IProtocolIterator fileSysIterator) {
			this.protocolIterator=fileSysIterator;
		}
	}

	private IProtocolResourceManager protocolResourceManager;

	@Override
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);

		IContextObject resourceManager= this.getContextObject("RESOURCE_MANAGER");
		if (resourceManager==null) {
			CObjectMissingException e= new CObjectMissingException();
			e.setObjectName("Resource Manager");
			throw e;
		}

		IContextObject protocolResourceManager= this.getContextObject("PROTOCOL_RESOURCE_MANAGER");
		if (protocolResourceManager==null) {
			CObjectMissingException e= new CObjectMissingException();
			e.setObjectName("Protocol Resource Manager");
			throw e;
		}

		/* Loading parameters from XML file */
		CReaderObject ro=this.getCurrentReaderObject();
		// Without a configuration element nothing is registered.
		if (ro!=null){
				String path= ro.getAttribute("path");
				String prefix= ro.getAttribute("prefix");
				// parseInt throws NumberFormatException when weight is absent or not an integer,
				// aborting preInit before registration.
				int weight= Integer.parseInt(ro.getAttribute("weight"));
				AliasProtocolFileSystem fs= new AliasProtocolFileSystem((IResourceManager) resourceManager.getObject(),prefix,path);
				IProtocolResourceManager prm= (IProtocolResourceManager) protocolResourceManager.getObject();
				prm.registerProtocolFileSystem(fs,weight);				
			} 
	}
}
