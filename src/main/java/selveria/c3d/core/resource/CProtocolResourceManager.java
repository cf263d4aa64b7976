/*
 * Replaces the context's "RESOURCE_MANAGER" with an inner manager that routes file and stream
 * calls through a chain of registered protocol file systems, ordered by weight, and falls back to
 * the original resource manager. preInit captures the original manager, installs the replacement,
 * and registers this object as "PROTOCOL_RESOURCE_MANAGER". Each call goes to the highest-weight
 * file system. Each file system is given this object as its iterator, so it can call next to reach
 * the one after it. After the last one, next returns ResourceManagerWrapper, which calls the
 * original manager directly. Clipboard, printer job, class loading and stream encoding bypass the
 * chain.
 */
package selveria.c3d.core.resource;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IProtocolFileSystem;
import com.selveria.c3d.core.resource.IProtocolIterator;
import com.selveria.c3d.core.resource.IProtocolResourceManager;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CProtocolResourceManager extends CAppObject implements IProtocolResourceManager, IProtocolIterator {
	
	/**
	 * Set as a side effect of the CResourceManager constructor in preInit, before anything can
	 * route to the wrapper.
	 */
	private IResourceManager oldResourceManager;
	private ResourceManagerWrapper oldResourceManagerWrapper;
	/**
	 * Kept sorted by descending weight. Position 0 is where every routed call starts.
	 */
	private ArrayList<WeightedProtocolFileSystem> protocolFileSystems = new ArrayList<WeightedProtocolFileSystem>();

	@Override
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);        
		// The current manager must be read before it is replaced below; it becomes the fallback at
		// the end of the chain.
		IContextObject resourceManagerObj = getContextObject("RESOURCE_MANAGER");
        if (resourceManagerObj == null) {
            CObjectMissingException ex = new CObjectMissingException();

            ex.setObjectName("Resource Manager");
            throw ex;
        }
        
		context.setObject("RESOURCE_MANAGER", new CResourceManager(resourceManagerObj));
		oldResourceManagerWrapper = new ResourceManagerWrapper();
        context.setObject("PROTOCOL_RESOURCE_MANAGER", this);
	}

	@Override
	public void registerProtocolFileSystem(IProtocolFileSystem fileSystem, int weight) {
		if (fileSystem == null){
			return;
		}
		
		// Inserting at the computed position keeps the list sorted, so no later sort is needed.
		int pos = getWeightPosition(weight);
		protocolFileSystems.add(pos,new WeightedProtocolFileSystem(fileSystem, weight));
		// This lets the file system call next(this) to pass a request on down the chain.
		fileSystem.setProtocolIterator(this);
	}

	@Override
	public void unregisterProtocolFileSystem(IProtocolFileSystem fileSystem) {
		if (fileSystem == null){
			return;
		}
		
		// Matching is by identity. Only the first matching entry is removed, but the iterator is
		// cleared either way.
		int pos = getFileSystemPosition(fileSystem);
		if (pos != -1){		
			protocolFileSystems.remove(pos);
		}
		fileSystem.setProtocolIterator(null);
	}

	@Override
	public IProtocolFileSystem next(IProtocolFileSystem fileSystem) {
		// An unknown file system or the last one yields the fallback wrapper. With the list [A,
		// B], next(A) is B, while next(B) and next(X) are both the wrapper.
		int pos = getFileSystemPosition(fileSystem);
		if (pos != -1){
			pos++;
			if (pos < protocolFileSystems.size()){
				return protocolFileSystems.get(pos).getFileSystem();
			}
		}
		return oldResourceManagerWrapper;
	}
	
	private int getFileSystemPosition(IProtocolFileSystem fileSystem){
		int i;
		if (fileSystem != null){
			for (i = 0; i < protocolFileSystems.size(); i++){
				if (protocolFileSystems.get(i).getFileSystem() == fileSystem){
					return i;
				}
			}
		}
		return -1;				
	}
	
	
	/**
	 * Returns the index of the first entry whose weight is not greater than the new one, so a new
	 * entry goes ahead of existing entries of equal weight. With weights [10, 5], adding 5 gives
	 * index 1 and [10, 5new, 5old]; adding 1 gives index 2, at the end.
	 */
	private int getWeightPosition(int weight){
		int i = 0;
		for (i = 0; i < protocolFileSystems.size(); i++){			
			if (protocolFileSystems.get(i).getWeight() > weight ){
				continue;
			}
			break;
		}
		return i;
	}
	
	/**
	 * Never returns null: an empty chain sends every call straight to the original manager.
	 */
	private IProtocolFileSystem getTopFileSystem(){
		if (protocolFileSystems.size() == 0){
			return oldResourceManagerWrapper;
		}else{
			return protocolFileSystems.get(0).getFileSystem();
		}
	}

	private class WeightedProtocolFileSystem{
		private IProtocolFileSystem fileSystem;
		private int weight;
		
		public WeightedProtocolFileSystem(IProtocolFileSystem fileSystem, int weight){
			this.fileSystem = fileSystem;
			this.weight = weight;
		}
		
		public IProtocolFileSystem getFileSystem(){
			return fileSystem;
		}
		
		public int getWeight(){
			return weight;
		}
	}
	
	/**
	 * Ends the chain by passing each file and stream call unchanged to the original resource
	 * manager.
	 */
	private class ResourceManagerWrapper implements IProtocolFileSystem{

		private IProtocolIterator protocolIterator;

		@Override
		public IFile getFile(String path) {
			return oldResourceManager.getFile(path);
		}

		@Override
		public IFile getFile(IFile parent, String path) {
			return oldResourceManager.getFile(parent, path);
		}

		@Override
		public InputStream getInputStream(String path) throws Exception {
			return oldResourceManager.getInputStream(path);
		}

		@Override
		public InputStream getInputStream(IFile file) throws Exception {
			return oldResourceManager.getInputStream(file);
		}

		@Override
		public InputStream getInputStream(IFile file, String path)
				throws Exception {
			return oldResourceManager.getInputStream(file, path);
		}

		@Override
		public OutputStream getOutputStream(String path) throws Exception {
			return oldResourceManager.getOutputStream(path);
		}

		@Override
		public OutputStream getOutputStream(String path, boolean isAbsolutePath)
				throws Exception {
			return oldResourceManager.getOutputStream(path, isAbsolutePath);
		}

		@Override
		public OutputStream getOutputStream(IFile file, boolean isAbsolutePath)
				throws Exception {
			return oldResourceManager.getOutputStream(file, isAbsolutePath);
		}

		@Override
		public OutputStream getOutputStream(IFile file, String path,
				boolean isAbsolutePath) throws Exception {
			return oldResourceManager.getOutputStream(file, path, isAbsolutePath);
		}

		@Override
		public IFile mkDir(IFile file, String fileName) throws Exception {		 
			return oldResourceManager.mkDir(file, fileName);
		}

		@Override
		public String getFileId(String fileName) {
			// Replaces spaces and slashes with hyphens, so "my dir/a b" becomes "my-dir-a-b". The
			// IFile variant below maps slashes to underscores instead, giving "my-dir_a-b".
			return fileName.replace(" ", "-").replace("/","-");
		}

		@Override
		public String getFileId(IFile file) {
			return file.getFileName().replace(" ", "-").replace("/", "_");
		}

		@Override
		public void setProtocolIterator(IProtocolIterator protocolIterator) {
			this.protocolIterator = protocolIterator;
		}
		
		@Override
		public String getFileId() {
			return "c3dq";
		}
	}
	
	/**
	 * Installed in the context in place of the original manager, so every caller of
	 * "RESOURCE_MANAGER" goes through the protocol chain.
	 */
	private class CResourceManager implements IResourceManager {

		public CResourceManager(IContextObject resourceManagerObj) {
			oldResourceManager =  (IResourceManager) resourceManagerObj.getObject();			
		}

		public OutputStream decodeOutputStream(OutputStream outputStream) throws Exception {
			return oldResourceManager.decodeOutputStream(outputStream);
		}

		public InputStream encodeInputStream(InputStream inputStream) throws Exception {
			return oldResourceManager.encodeInputStream(inputStream);
		}
		
		/**
		 * The top of the chain is looked up on every call, so file systems registered or removed
		 * after preInit take effect at once.
		 */
		public IFile getFile(String fileName) {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getFile(fileName);
			}else{
				return null;
			}
		}

		public IFile getFile(IFile parent, String fileName) {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getFile(parent, fileName);
			}else{
				return null;
			}
		}

		public InputStream getInputStream(String path) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getInputStream(path);
			}else{
				return null;
			}
		}

		public InputStream getInputStream(IFile file) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getInputStream(file);
			}else{
				return null;
			}
		}

		public InputStream getInputStream(IFile file, String name) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getInputStream(file, name);
			}else{
				return null;
			}
		}

		public OutputStream getOutputStream(String fileName) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getOutputStream(fileName);
			}else{
				return null;
			}
		}

		public OutputStream getOutputStream(String fileName, boolean isAbsolutePath) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getOutputStream(fileName, isAbsolutePath);
			}else{
				return null;
			}
		}

		public OutputStream getOutputStream(IFile file, boolean isAbsolutePath) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getOutputStream(file, isAbsolutePath);
			}else{
				return null;
			}
		}

		public OutputStream getOutputStream(IFile file, String fileName, boolean isAbsolutePath) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.getOutputStream(file, fileName, isAbsolutePath);
			}else{
				return null;
			}
		}

		// --- clipboard, printer job and class loading go straight to the original resource manager
		public IClipboard getClipboard() {
			return oldResourceManager.getClipboard();
		}

		public IPrinterJob getPrinterJob() {
			return oldResourceManager.getPrinterJob();
		}

		public Object loadClass(String className) throws Exception {
			return oldResourceManager.loadClass(className);
		}

		/**
		 * Folder creation is routed through the chain like the stream methods, starting at the
		 * highest-weight file system.
		 */
		public IFile mkDir(IFile parent, String folderName) throws Exception {
			IProtocolFileSystem topFileSystem = getTopFileSystem();
			if (topFileSystem != null){
				return topFileSystem.mkDir(parent, folderName);
			}else{
				return null;
			}
		}
	}
}
