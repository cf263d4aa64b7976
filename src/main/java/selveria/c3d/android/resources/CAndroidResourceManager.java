/*
 * Serves the engine's resource interface from the Android asset store. Reads go through the
 * AssetManager given to the constructor, while every output stream, directory, clipboard and
 * printer request returns null. Paths are plain strings wrapped in the inner AppFile, and child
 * paths are built by joining the parent path and the name with "/". AppFile opens its stream
 * through the outer manager's assetManager field, so both paths of reading share that one
 * reference. The encode and decode hooks hand their streams back unchanged.
 */
package selveria.c3d.android.resources;

import android.content.res.AssetManager;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class CAndroidResourceManager extends CAppObject implements IResourceManager{

	//AssetManager reference
	private AssetManager assetManager;
	public CAndroidResourceManager(AssetManager assetManager){
		this.assetManager = assetManager;	
	}
	@Override
	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);
	}

	/**
	 * The doDecode flag is ignored, so this behaves exactly like the single-argument form.
	 */
	public InputStream getInputStream(String filePath,boolean doDecode) throws Exception {
		return getInputStream(filePath);
	}

	@Override
	public InputStream getInputStream(String filePath) throws Exception {
		// Without an asset manager the caller gets a null stream rather than an exception, so
		// callers must check the result.
		if(assetManager == null)
			return null;
		return assetManager.open(filePath);
	}
	
	@Override
	public InputStream getInputStream(IFile file) throws Exception {		
		// Only AppFile instances can be opened; any other IFile implementation ends in an
		// IOException naming its file.
		if (file instanceof AppFile) {
			AppFile localFile = (AppFile) file;
			return localFile.getInputStream();
		}
		throw new IOException("can't read file "+file.getFileName());
	}

	/**
	 * Get input stream starting from a given path
	 * @param rejIolaFile the rejIolaFile reference 
	 * @param startFilePath the path to start from
	 */
	@Override
	public InputStream getInputStream(IFile rejIolaFile, String startFilePath)
			throws Exception {
		if (rejIolaFile instanceof AppFile) {
			
			// Example: an AppFile for "models" and a start path "car.obj" give the asset path
			// "models/car.obj".
			String path = ((AppFile) rejIolaFile).file + "/" + startFilePath;
			AppFile localFile = new AppFile(path);
			return localFile.getInputStream();
		}
		throw new IOException("can't read file "+startFilePath);
	}
	
	@Override
	public InputStream encodeInputStream(InputStream inputStream)
			throws Exception {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream(String filePath) throws Exception {
		// Delegates to the non-append form, which returns null.
		return getOutputStream(filePath, false);
	}

	@Override
	public OutputStream getOutputStream(String filePath, boolean append)
			throws Exception {
		return null;
	}


	@Override
	public OutputStream decodeOutputStream(OutputStream outputStream)
			throws Exception {
		return outputStream;
	}
	@Override
	public Object loadClass(String className) throws Exception {
		return appLoadClass(className);
	}

	/**
	 * Loads the class by name and calls its no-argument constructor; a missing class or
	 * constructor surfaces as an exception to the caller.
	 */
	private Object appLoadClass(String className) throws Exception {
		Class<?> class1 = Class.forName(className);
		return class1.newInstance();
	}

	@Override
	public IFile getFile(String fileName) {
		return new AppFile(fileName);
	}
	@Override
	public IFile getFile(IFile file, String filePath) {
		// The cast throws ClassCastException for any IFile that is not an AppFile, unlike
		// getInputStream, which throws IOException in that case.
		String path = ((AppFile)file).file+"/"+filePath;
		return new AppFile(path);
	}

	@Override
	public IFile mkDir(IFile rejIolaFile, String dirName) throws Exception {
		return null;
	}

	@Override
	public OutputStream getOutputStream(IFile rejIolaFile, boolean append)
			throws Exception {
		return null;
	}

	@Override
	public IClipboard getClipboard() {
				return null;
		}
	
	    @Override
	    public OutputStream getOutputStream(IFile rejIolaFile, String filePath, boolean doEncode) throws Exception {
		return null;
	}

	@Override
	public IPrinterJob getPrinterJob() {
		return null;
	}

	/**
	 * Holds nothing but an asset path string, which also serves as its name and its canonical and
	 * absolute paths; being an inner class gives it access to the manager's assetManager.
	 */
	class AppFile implements IFile{
		String file;

		AppFile(String file){
			this.file = file;
		}

		@Override
		public void mkDir() throws Exception {
		}

		@Override
		public String getFileName() {
			return file;
		}


		@Override
		public void renameTo(String newName) throws Exception {
		}


		@Override
		public String getCanonicalPath() {
			return file;
		}
		
		

		@Override
		public String getAbsolutePath() {
			return file;
		}
		
		

		@Override
		public boolean isDirectory() {
			return false;
		}

		@Override
		public IFile getParent() {
			return null;
		}

		@Override
		public IFile[] list() {
			return list(null);
		}
		@Override
		public IFile[] list(String extension) {
			return null;
		}

		@Override
		public boolean equals(Object object) {
			if(object instanceof AppFile){
				// Two AppFiles are equal when their path strings are equal, which matches hashCode
				// below.
				return (((AppFile)object).file.equals(this.file));
			}
			// For any other type this falls back to identity comparison.
			return super.equals(object);
		}

		@Override
		public int hashCode() {
			return file == null ? 0 : file.hashCode();
		}

		@Override
		public String toString() {
			return this.file.toString();
		}

		@Override
		public boolean exists() {
			// Reports true for any non-null path; it does not look the asset up.
			return this.file != null;		
		}


		@Override
		public void delete() throws Exception {
		}

		@Override
		public String getRelativePath(IFile file) {
			return null;
		}
		
		@Override
		public InputStream getInputStream() throws Exception {
			return assetManager.open(file);
		}

		@Override
		public OutputStream getOutputStream(boolean append) throws Exception {
			return null;
		}

		@Override
		public FileChannel getChannel() throws Exception {
			return null;
		}

		@Override
		public long getLastModifiedTime() throws Exception {
			return -1;
		}

		@Override
		public IFile mkDir(String path) throws Exception {
			return null;
		}
		
	}
}
