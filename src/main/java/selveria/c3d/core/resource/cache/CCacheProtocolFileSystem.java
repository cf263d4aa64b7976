/*
 * Registers a caching file-system layer that keeps local copies of files whose names start with a
 * configured cachedPrefix, stored under a root directory created on demand. Lookups get the next
 * file system from the protocol iterator and resolve the source there. They then compare
 * timestamps with the copy in the root: a copy at least as new is reused, otherwise the source is
 * copied over it first. Matching files are returned as CachedFile wrappers that read from the copy
 * but report, write, list and rename through the source. Other methods unwrap wrappers that carry
 * this layer's prefix to their source, and names or parents this layer does not handle go straight
 * to the next file system.
 */
package selveria.c3d.core.resource.cache;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.utils.files.CFileUtilities;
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
import java.nio.channels.FileChannel;

public class CCacheProtocolFileSystem extends CAppObject {

	private class CacheProtocolFileSystem implements IProtocolFileSystem {
		
		/**
		 * Set through setProtocolIterator; every method calls next(this) on it, so it must be set
		 * first.
		 */
		private IProtocolIterator fileSysIterator;		
		/**
		 * Names starting with this are cached, whereas prefix tags wrappers so that only this
		 * instance unwraps them.
		 */
		private String cachedPrefix;
		private String prefix;
		/**
		 * Directory holding the copies, created together with any missing ancestors by the
		 * constructor.
		 */
		private IFile rootFile;

		/**
		 * Throws CInitializationException with a localised message when the path cannot be
		 * resolved.
		 */
		public CacheProtocolFileSystem(IResourceManager rc, String prefix, String cached_prefix, String path) throws Exception {			
			this.cachedPrefix=cached_prefix;
			this.prefix=prefix;
			this.rootFile= rc.getFile(path);
			if (rootFile==null) {
				CInitializationException e= new CInitializationException();
				e.setMessage(CI18n.getString("Path {0} is not accessible",path));
				throw e;
			}
			if (!rootFile.exists()){
										
				IFile parent=this.getParentForceCreate(rc, this.rootFile);
				rc.mkDir(parent, this.rootFile.getFileName());
			}
		}

		/**
		 * Recurses upward to the first existing ancestor and creates missing levels top-down; for
		 * a root /a/b/c where only /a exists, it creates b under a and returns b, and the
		 * constructor then creates c.
		 */
		private IFile getParentForceCreate(IResourceManager rc, IFile rootFile) throws Exception {
			IFile parent=rootFile.getParent();
			while (!parent.exists()){
				IFile parentParent=this.getParentForceCreate(rc, parent);
				rc.mkDir(parentParent, parent.getFileName());
			}
			return parent;
		}

		/**
		 * A matching name is mapped to the id the next file system gives it, and that id becomes
		 * the copy's file name inside rootFile; names shorter than cachedPrefix plus "://" or not
		 * starting with it give null.
		 */
		private String getCacheFileName(String name) {
			int i = this.cachedPrefix.length() + "://".length();
			if (name.length() < i) {
				return null;
			}
			if (name.startsWith(this.cachedPrefix)) {
				return this.getFileCacheId(name);
			}
			return null;
		}

		private String getFileCacheId(String name) {		
			return this.getFileId(name);
		}
		
		/**
		 * A child's copy is named from the parent's id and the child's id joined by "_".
		 */
		private String getFileCacheId(CachedFile parent, String name) {		
			return this.getFileId(parent)+"_"+this.getFileId(name);
		}

		private void copyToCache(IFile cf, IFile cd) throws Exception {
			try {
				// copyFile takes the copy's output first and the source's input second; opening
				// with append false replaces the previous copy.
				CFileUtilities.copyFile(cf.getOutputStream(false), cd.getInputStream());
			} catch (Exception e) {
				// A partial copy is removed so that it is never served as valid.
				cf.delete();
				throw e;
			}
		}

		/**
		 * A copy time of 1000 against a source time of 900 is valid, while 900 against 1000 forces
		 * a new copy.
		 */
		private boolean isCacheValid(IFile cf,IFile cd) throws Exception
		{			
			long timeStampCacheFile=cf.getLastModifiedTime();
			long timeStampCachedFile=cd.getLastModifiedTime();
			return timeStampCacheFile>=timeStampCachedFile;
		}
		
		/**
		 * getInputStream and getFileName use the copy, every other member uses the source, and
		 * delete removes both.
		 */
		private class CachedFile implements IFile {			
						
			private IFile cacheFile;		
			private String handlerPrefix;
			private IFile cachedFile;
			
			public CachedFile(IFile cf, IFile cd) {
				this.cacheFile=cf;
				this.cachedFile=cd;
				// Records the owning layer's prefix so that other layers pass the wrapper on
				// instead of unwrapping it.
				this.handlerPrefix= CacheProtocolFileSystem.this.prefix;
			}
			
			public FileChannel getChannel() throws Exception {
				return cachedFile.getChannel();
			}

			public String getHandlerPrefix() {
				return this.handlerPrefix;
			}		
			
			public IFile getCacheFile(){
				return this.cacheFile;
			}
			
			public IFile getCachedFile(){
				return this.cachedFile;
			}

			public void delete() throws Exception {
				cachedFile.delete();
				cacheFile.delete();
			}

			public boolean exists() {
				return cachedFile.exists();
			}

			public String getAbsolutePath() {
				return cachedFile.getAbsolutePath();
			}

			public String getCanonicalPath() {
				return cachedFile.getCanonicalPath();
			}

			public String getRelativePath(IFile file) {
				if (file instanceof CachedFile) {
					// Wrappers are unwrapped so the relative path is computed between two source
					// files.
					return cachedFile.getRelativePath(((CachedFile)file).getCachedFile());
				}
				// A non-CachedFile argument is resolved against the source directly.
				return cachedFile.getRelativePath(file);
			}

			public String getFileName() {
				return cacheFile.getFileName();
			}

			public InputStream getInputStream() throws Exception {
				return cacheFile.getInputStream();
			}

			public long getLastModifiedTime() throws Exception {
				// Reports the source's time, not the copy's.
				return cachedFile.getLastModifiedTime();
			}

			public OutputStream getOutputStream(boolean append)	throws Exception {
				return cachedFile.getOutputStream(append);
			}

			public IFile getParent() {
				return cachedFile.getParent();
			}

			public boolean isDirectory() {
				return cachedFile.isDirectory();
			}

			public IFile[] list() {
				return cachedFile.list();
			}

			public IFile[] list(String pattern) {
				return cachedFile.list(pattern);
			}

			public IFile mkDir(String dirName) throws Exception {
				return cachedFile.mkDir(dirName);
			}

			public void mkDir() throws Exception {
				cachedFile.mkDir();
			}

			public void renameTo(String newName) throws Exception {
				cachedFile.renameTo(newName);				
			}
			
			public String toString(){
				return cachedFile.toString();
			}
		}

		public IFile getFile(String name) {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			IFile _cd= nxt.getFile(name);
			// Names outside cachedPrefix fall through to the next layer's file, returned unchanged
			// at the end.
			String _cfname=this.getCacheFileName(name);
			if (_cfname!=null) {
				// A missing or directory source is wrapped with itself in both roles, so reads on
				// it go to the source.
				if (_cd.exists() && !_cd.isDirectory()) {
					IFile _cf= nxt.getFile(rootFile, _cfname);
					try {						
						if (_cf.exists() && this.isCacheValid(_cf,_cd)){
							// If file exists in cache and its content its valid...
							return new CachedFile(_cf,_cd);
						}
						// Needs to update cached file...
						if (_cd.exists()){
							this.copyToCache(_cf, _cd);
							return new CachedFile(_cf,_cd);
						}						
						return new CachedFile(_cf,_cd);
					} catch (Exception e) {						
						// Any failure while checking or copying falls back to the uncached source.
						return _cd;
					}
				} else {
					return new CachedFile(_cd,_cd);
				}
			}
			return _cd;
		}

		public IFile getFile(IFile parent, String name) {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (parent instanceof CachedFile){
				CachedFile pcd=(CachedFile)parent;
				// Only wrappers produced by this layer are resolved here; other parents, and any
				// failure below, end in the plain delegation at the bottom with the original
				// parent.
				if (pcd.getHandlerPrefix().equals(this.prefix)){
					//Maybe is a children of an already cached directory. Else delegates to the next file system.
					IFile _cd= nxt.getFile(pcd.getCachedFile(), name);
					// Directories are wrapped with themselves, so their children keep being
					// resolved through this layer.
					if (_cd.isDirectory()) 
						return new CachedFile(_cd, _cd);
					String _cfname= this.getFileCacheId(pcd, name);
					IFile _cf= nxt.getFile(this.rootFile,_cfname);
					try {						
						if (_cf.exists() && this.isCacheValid(_cf,_cd)) {
							// If file exists in cache and its content its valid...
							 return new CachedFile(_cf,_cd);							
						}
						// Needs to update cached file...
						if (_cd.exists()){
							this.copyToCache(_cf, _cd);
							return new CachedFile(_cf,_cd);							
						}
						return new CachedFile(_cf,_cd);
					} catch (Exception e) {} 
				}
			}			
			return nxt.getFile(parent, name); 
		}

		public String getFileId(String name) {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			return nxt.getFileId(name);
		}

		public String getFileId(IFile file) {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (file instanceof CachedFile) {
				CachedFile xb= (CachedFile)file;
				if (xb.getHandlerPrefix().equals(this.prefix)) {
					// A wrapper is identified by its source, so the wrapper and the source share
					// one id.
					return nxt.getFileId(xb.getCachedFile());
				}
			} 
			return nxt.getFileId(file);
		}

		public String getFileId() {
			// Fixed id for this layer, built from its prefix.
			return "cache_"+this.prefix;
		}

		/**
		 * Reads the copy for a matching name and refreshes it first when stale; returns null when
		 * the source is missing and no valid copy exists.
		 */
		public InputStream getInputStream(String name) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			String _cfname=this.getCacheFileName(name);
			if (_cfname!=null) {
				IFile _cd= nxt.getFile(name);
				IFile _cf= nxt.getFile(this.rootFile, _cfname);
				if (_cf.exists() && this.isCacheValid(_cf, _cd)) {
					return _cf.getInputStream();
				}
				if (_cd.exists()){
					this.copyToCache(_cf, _cd);
					return _cf.getInputStream();
				}
				return null;
			}
			return nxt.getInputStream(name);
		}

		public InputStream getInputStream(IFile file) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			// Directories and wrappers from other layers are passed to the next layer unchanged.
			if ((file instanceof CachedFile) && (!file.isDirectory())){
				CachedFile cd=(CachedFile)file;
				if (cd.getHandlerPrefix().equals(this.prefix)){
					IFile _cf= cd.getCacheFile();
					IFile _cfd= cd.getCachedFile();
					if (_cf.exists() && this.isCacheValid(_cf, _cfd)) {
						return _cf.getInputStream();
					}					
					if (_cfd.exists()){
						this.copyToCache(_cf, _cfd);
						return _cf.getInputStream();
					}
					// A missing source gives null rather than an exception.
					return null;
				}				
			}
			return nxt.getInputStream(file);
		}

		public InputStream getInputStream(IFile parent, String name) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (parent instanceof CachedFile){
				CachedFile cd=(CachedFile)parent;
				if (cd.getHandlerPrefix().equals(this.prefix)){
					String _cfname=this.getFileCacheId(cd, name);
					
					IFile _cdd= nxt.getFile(cd.getCachedFile(), name);
					IFile _cf= nxt.getFile(this.rootFile, _cfname);

					if (_cf.exists() && this.isCacheValid(_cf, _cdd)){
						//Already cached
						return _cf.getInputStream();
					} 
						
					if (_cdd.exists()) {
						this.copyToCache(_cf, _cdd);
						return _cf.getInputStream();
					}
					return null;
				}				
			}	
			return nxt.getInputStream(parent,name);
		}

		/**
		 * Writes go to the next layer, never to the copy; the copy is refreshed on a later read
		 * only once isCacheValid finds the source newer.
		 */
		public OutputStream getOutputStream(String name) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			return nxt.getOutputStream(name);
		}

		public OutputStream getOutputStream(String name, boolean append)
				throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			return nxt.getOutputStream(name, append);
		}

		public OutputStream getOutputStream(IFile file, boolean append)
				throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (file instanceof CachedFile) {
				CachedFile xb= (CachedFile)file;
				if (xb.getHandlerPrefix().equals(this.prefix)) {
					// The wrapper is unwrapped so the write targets the source file.
					return nxt.getOutputStream(xb.getCachedFile(),append);
				}
			} 
			return nxt.getOutputStream(file, append);
		}

		public OutputStream getOutputStream(IFile file, String name,
				boolean append) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (file instanceof CachedFile) {
				CachedFile xb= (CachedFile)file;
				if (xb.getHandlerPrefix().equals(this.prefix)) {
					return nxt.getOutputStream(xb.getCachedFile(),name,append);
				}
			} 
			return nxt.getOutputStream(file, name, append);
		}

		public IFile mkDir(IFile parent, String name) throws Exception {
			IProtocolFileSystem nxt= fileSysIterator.next(this);
			if (parent instanceof CachedFile) {
				CachedFile xb= (CachedFile)parent;
				if (xb.getHandlerPrefix().equals(this.prefix)) {
					// The new directory is created under the source parent.
					return nxt.mkDir(xb.getCachedFile(),name);
				}
			} 
			return nxt.mkDir(parent, name);
		}

		public void setProtocolIterator(IProtocolIterator fileSysIterator) {
			this.fileSysIterator=fileSysIterator;
		}
	}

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
		// Without a configuration element nothing is registered; weight must parse as an integer,
		// otherwise preInit fails with NumberFormatException.
		if (ro!=null){
				String p;
				String path= ro.getAttribute("path");
				p=ro.getAttribute("cachedPrefix");
				String cachedPrefix=p;
				String prefix=ro.getAttribute("prefix");
				int weight= Integer.parseInt(ro.getAttribute("weight"));
				// The constructor may create the cache directory here, before registration.
				CacheProtocolFileSystem fs= new CacheProtocolFileSystem((IResourceManager) resourceManager.getObject(),prefix, cachedPrefix, path);
				IProtocolResourceManager prm= (IProtocolResourceManager) protocolResourceManager.getObject();
				prm.registerProtocolFileSystem(fs,weight);				
			} 
  }
}
