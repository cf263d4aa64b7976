/*
 * Loads native drawings into the hyper drawing manager. On desktop it opens the central project's
 * native archive as a zip stream. It extracts the drawing entry into the local project folder when
 * the local copy cannot be opened or is older than the entry, then wraps the local file in a byte
 * buffer; on mobile it reads the file from a root directory instead. load runs startReader,
 * streamDrawing (through openDrawing) and endReader in that order, and these share filename,
 * zipInputStream, c3ddIn and the streaming flag. Progress events go to listeners, scaled by the
 * drawing count given to startLoading.
 */
package selveria.c3d.graphics.nativefile.reader.drawing.manager;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.nativefile.base.CByteBufferMemCopy;
import selveria.c3d.graphics.nativefile.base.CByteBufferMemMap;
import selveria.c3d.graphics.nativefile.base.IByteBuffer;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.CLoaderEvent;
import com.selveria.c3d.core.kernel.CLoaderException;
import com.selveria.c3d.core.kernel.ILoaderListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoader;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.graphics.nativefile.CC3DNativeFileNameResolver;
import com.selveria.c3d.graphics.nativefile.drawing.I3DDrawingStreamer;
import com.selveria.c3d.graphics.nativefile.drawing.INativeDrawingFileReader;
import com.jogamp.common.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.vfs.FileSystemException;

/**
 * Reads native drawing files and streams them into the hyper drawing manager.
 */
public class CNativeDrawingFileReader extends CAppObject implements INativeDrawingFileReader, IDrawingLoader {

	/**
	 * Stripped from canonical paths so the rest can be opened as a plain java.io.File.
	 */
	private static final String fileProtPrefix = "file://";

	// ----------------------- Attributes -------------------------------------

	private IContextObject			resourceManager;

	private IContextObject			projectManager;

	private IContextObject			hyperDrawingManager;

	private IContextObject			drawingStreamer;

	private String					localPath;

	private String					centralPath;

	/**
	 * Buffer over the local drawing file, set by openDrawing or openDrawingMobile and released by
	 * endReader.
	 */
	private IByteBuffer				c3ddIn;

	/**
	 * Archive stream opened by startReader and read entry by entry in openDrawing and
	 * checkValidity, so it must be opened again before each drawing.
	 */
	private ZipInputStream			zipInputStream;

	private ArrayList<ILoaderListener>	listeners	= new ArrayList<ILoaderListener>();

	private String					mobileFileRootDir	= null;

	/**
	 * Vertex capacity passed to the streamer on mobile only; desktop passes -1.
	 */
	private int						capacity			= 2000000;

	private String					filename			= "";

	private boolean 				loading				= false;

	/**
	 * Set by streamDrawing so endReader flushes rather than closes the buffer; readDrawing clears
	 * it so the buffer is closed.
	 */
	private boolean					streaming			= false;

	private int						drawingCount		= 0;

	private int						currentDrawingIndex	= 0;

	/**
	 * Progress starts at 5 and all drawings share 45 points, so finishing the last drawing reports
	 * 50.
	 */
	private int						initialProgress		= 5;

	private int						progressTotalSpan	= 45;
	/**
	 * Recomputed by each load call; with 3 drawings each gets 15.0 points.
	 */
	private float					progressPerDrawing	= 0f;
	// ----------------------- Logic ------------------------------------------

	@Override
	public void preInit(IContextManager in_ctx_manager) throws Exception {
		super.preInit(in_ctx_manager);

		// Registered during pre-init so other objects can find this loader under DRAWING_LOADER.
		in_ctx_manager.setObject("DRAWING_LOADER", this);
	}

	@Override
	public void init() throws Exception {
		// Resolves collaborators and the localpath and centralpath attributes, throwing at the
		// first one that is missing.
		super.init();

		resourceManager = getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException except = new CObjectMissingException();
			except.setObjectName("Resource Manager");

			throw except;
		}
		
		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException except = new CObjectMissingException();
			except.setObjectName("Project Manager");

			throw except;
		}
		
		hyperDrawingManager = getContextObject("HYPER_DRAWING_MANAGER");
		if (hyperDrawingManager == null) {
			CObjectMissingException except = new CObjectMissingException();
			except.setObjectName("3D Hyper Drawing Manager");
			
			throw except;
		}

		localPath = this.getCurrentReaderObject().getAttribute("localpath");
		if (localPath == null){
			CInitializationException exception = new CInitializationException();
			exception.setMessage("Missing Attribute local path");
			
			throw exception;
		}

		centralPath = this.getCurrentReaderObject().getAttribute("centralpath");
		if (centralPath == null){
			CInitializationException exception = new CInitializationException();
			exception.setMessage("Missing Attribute central path");
			
			throw exception;
		}
		
		drawingStreamer = getContextObject("3D_DRAWING_STREAMER");
		if (drawingStreamer == null) {
			CObjectMissingException except = new CObjectMissingException();
			except.setObjectName("2D Streamer Loader");
			
			throw except;
		}
	}

	public CComponent [] load(String in_filename) throws CLoaderException, CNativeFileException {
		// drawingCount must already be set by startLoading for this share to be meaningful.
		progressPerDrawing = (float)progressTotalSpan / drawingCount;
		startReader(in_filename);
		CHyperDrawing out_drawing;
		try {
			out_drawing = streamDrawing();
		} finally {
			// The reader is ended even when streaming throws; the drawing is only added to the
			// manager after streaming succeeds.
			endReader();
		}
		
		//Add new drawing to drawing manager
		((I3DHyperDrawingManager)hyperDrawingManager.getObject()).addDrawing(out_drawing);
		//Import drawing elements
		Collection<CHyperShape2D> shapes = out_drawing.getShapes().values();
		
		// Advanced after each drawing so later progress values fall in the next drawing's slice;
		// the last drawing fires 50.
		currentDrawingIndex++;
		
		if(currentDrawingIndex == drawingCount)
			fireEvent(initialProgress + progressTotalSpan, "Loading Objects...");
		
		// A drawing without shapes returns null.
		if (shapes == null || shapes.size() == 0)
			return null;
		
		CComponent [] comps = new CComponent[shapes.size()];
		shapes.toArray(comps);
		
		return comps;
	}
	
	public void addLoaderListener(ILoaderListener listener) {
		listeners.add(listener);
	}

	public void removeLoaderListener(ILoaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Must be called before the first load so the progress slices use the right count.
	 */
	public void startLoading(int in_drawing_count) {
		this.drawingCount = in_drawing_count;
		this.currentDrawingIndex = 0;
		this.loading = true;
	}

	public void endLoading() {
		this.loading = false;
		this.drawingCount = 0;
		this.currentDrawingIndex = 0;
	}

	public boolean isLoading() {
		return this.loading;
	}

	public boolean startReader(String in_filename) throws CNativeFileException {
		// The masked name is used for every later file name resolution.
		filename = CStringUtilities.maskFilenameSpecialChars(in_filename);

		// Reports 40 percent of the current drawing's slice.
		fireEvent(getCurrentTotalProgress(40), "Reading C3D Drawing...");
		
		// On mobile no archive is opened; openDrawingMobile reads the extracted file directly.
		if (CSystemChecker.isDesktopArch()) {
			try {
				IFile file = getCentralProjectFile();
				InputStream in = ((IResourceManager) resourceManager.getObject())
						.getInputStream(file, CC3DNativeFileNameResolver.resolveNativeFile(filename));

				zipInputStream = new ZipInputStream(in);
			} catch (Exception except) {
				CNativeFileException out_exception = new CNativeFileException();
				out_exception.setMessage(except.getMessage());
				out_exception.setPreviousException(except);

				throw out_exception;
			}

		}

		return true;
	}
	
	/**
	 * Example: 15 points per drawing, index 1, percent 60 gives 5 + 15 + 9 = 29.
	 */
	private int getCurrentTotalProgress(int percent) {
		return initialProgress + 
				(int)(progressPerDrawing * currentDrawingIndex) + 
				(int)(progressPerDrawing * percent * .01f);
	}

	public void endReader() throws CNativeFileException {
		try {
			if (c3ddIn != null) {
				if (!streaming)
					c3ddIn.close();
				else
					c3ddIn.flush();
			}
		} catch (Exception except) {
			CNativeFileException out_exception = new CNativeFileException();
			out_exception.setMessage(except.getMessage());
			out_exception.setPreviousException(except);

			throw out_exception;
		}
	}

	public IByteBuffer getC3ddIn() {
		return c3ddIn;
	}

	/**
	 * Reads the whole drawing with C3DNativeHyperDrawingReader instead of the streamer.
	 */
	public CHyperDrawing readDrawing() throws CNativeFileException {
		openDrawing();

		C3DNativeHyperDrawingReader reader = new C3DNativeHyperDrawingReader();
		CHyperDrawing out_drawing;

		out_drawing = reader.readDrawing(c3ddIn);
		streaming = false;
		return out_drawing;
	}

	public CHyperDrawing streamDrawing() throws CNativeFileException {

		openDrawing();

		fireEvent(getCurrentTotalProgress(60), "Streaming: " + filename);
		CHyperDrawing out_drawing = null;

		if (CSystemChecker.isDesktopArch()) {
			// Desktop streams without a vertex limit; mobile passes the configured capacity.
			out_drawing = ((I3DDrawingStreamer) drawingStreamer.getObject()).streamDrawing(c3ddIn, false, -1);
		} else if (CSystemChecker.isMobileArch()) {
			out_drawing = ((I3DDrawingStreamer) drawingStreamer.getObject()).streamDrawing(c3ddIn, true, capacity);
		}

		streaming = true;
		return out_drawing;
	}

	/**
	 * Tries the local drawing file first; if it cannot be opened or is older than the archive
	 * entry, the entry is extracted to the local folder and then opened.
	 */
	private void openDrawing() throws CNativeFileException {
		if (CSystemChecker.isMobileArch()) {
			openDrawingMobile();
			return;
		}

		try {
			IFile file = getLocalProjectFile();
			InputStream is = null;

			try {
				is = getInputStreamFromIFile((IResourceManager) resourceManager.getObject(), file, 
													CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename));

				// Throws FileSystemException when the archive entry is newer, sending control to
				// the extraction branch below.
				checkValidity(file);

				// The archive is not needed once the local copy is accepted.
				try {
					zipInputStream.close();
				} catch (IOException ie) {
					zipInputStream = null;
				}
			} catch (FileSystemException fe) {
				// Releases the stream to the outdated or unreadable local file before it is
				// overwritten.
				if (is != null) {
					is.close();
					is = null;
				}

				fireEvent(getCurrentTotalProgress(45), "Decompressing 2D Drawing...");

				ZipEntry entry = null;
				boolean found = false;
				String name = CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename);

				// The scan starts at the archive's beginning: either opening the local file failed
				// before checkValidity read any entry, or checkValidity reopened the stream.
				entry = zipInputStream.getNextEntry();
				while (entry != null) {
					if (entry.getName().equals(name)) {
						found = true;
						break;
					}

					entry = zipInputStream.getNextEntry();
				}

				// When no entry matches, nothing is written and the local file is opened as it
				// stands.
				if (found) {
					OutputStream out = ((IResourceManager) resourceManager.getObject())
							.getOutputStream(file, CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename), false);

					// Copies the entry in 2048-byte chunks until read returns -1 at the entry's
					// end.
					byte[] buf = new byte[2048];
					int ret = 0;

					try {
						while ((ret = zipInputStream.read(buf)) >= 0)
							out.write(buf, 0, ret);
					} finally {
						out.close();
					}
				}

				zipInputStream.close();

				is = ((IResourceManager) resourceManager.getObject()).getInputStream(file, 
						CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename));
			} finally {
				// The buffer is set up even when reading failed
				if (is instanceof FileInputStream) {
					// Plain file streams are memory-mapped; any other stream is copied into
					// memory.
					c3ddIn = new CByteBufferMemMap((FileInputStream) is);
				} else {
					c3ddIn = new CByteBufferMemCopy(is);
				}
			}

		} catch (Exception except) {
			CNativeFileException out_exception = new CNativeFileException();
			out_exception.setMessage(except.getMessage());
			out_exception.setPreviousException(except);

			throw out_exception;
		}
	}

	/**
	 * Prefers a direct FileInputStream on the canonical path and falls back to the resource
	 * manager; throws only when both attempts end in an exception.
	 */
	private InputStream getInputStreamFromIFile(IResourceManager resourceManager, IFile file, String drawingName) throws FileSystemException {
		String uri = resourceManager.getFile(file, drawingName).getCanonicalPath();
		
		if (uri.startsWith(fileProtPrefix)) {
			uri = uri.substring(fileProtPrefix.length());
		}
		
		File f = new File(uri);

		Exception e = null;
		InputStream rt = null;
		
		if (f.canRead()) {
			try {
				rt = new FileInputStream(f);
			}
			catch(FileNotFoundException ex) {
				e = ex;
				ExceptionUtils.dumpThrowable("", ex);
			}
		}
		
		if (rt == null) {
			try {
				rt = resourceManager.getInputStream(file, drawingName);
			}
			catch(Exception ex) {
				e = ex;
			}
		}
		
		if (rt == null && e != null) {
			throw new FileSystemException(e);
		}
		
		return rt;
	}

	public void setMobileFileRootDir(String in_mobile_file_root_dir) {
		mobileFileRootDir = in_mobile_file_root_dir;
	}

	public void setMobileMaxVertexCapacity(int in_capacity) {
		capacity = in_capacity;
	}

	/**
	 * Builds the path from mobileFileRootDir, a slash and the resolved drawing name, then copies
	 * the whole file into memory.
	 */
	private void openDrawingMobile() throws CNativeFileException {
		try {

			FileInputStream is = new FileInputStream(mobileFileRootDir + "/"
					+ CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename));

			c3ddIn = new CByteBufferMemCopy(is);

		} catch (Exception except) {
			CNativeFileException out_exception = new CNativeFileException();
			out_exception.setMessage(except.getMessage());
			out_exception.setPreviousException(except);

			throw out_exception;
		}
	}

	/**
	 * Deletes the archive files matching the native name in the central folder and the geometry
	 * files in the local folder.
	 */
	public void deleteFile(String in_filename) throws Exception {
		String filename = CStringUtilities.maskFilenameSpecialChars(in_filename);

		IFile file = getCentralProjectFile();
		IFile[] files = file.list(CC3DNativeFileNameResolver.resolveNativeFile(filename));
		if (files != null) {
			for (IFile iFile : files) {
				iFile.delete();
			}
		}

		file = getLocalProjectFile();
		files = file.list(CC3DNativeFileNameResolver.resolveNativeGeometryFile(filename));
		if (files != null) {
			for (IFile iFile : files) {
				iFile.delete();
			}
		}
	}

	/**
	 * Advances the archive stream up to the drawing's entry, so later reads start after it.
	 */
	private void checkValidity(IFile file) throws FileSystemException, Exception {
		if (!CSystemChecker.isDesktopArch())
			return;

		String name = CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename);
		IFile defFile = ((IResourceManager) resourceManager.getObject()).getFile(file, name);

		ZipEntry entry = zipInputStream.getNextEntry();
		while (entry != null) {
			if (entry.getName().equals(name))
				break;

			entry = zipInputStream.getNextEntry();
		}

		// An outdated local copy is removed and the archive is reopened for extraction
		if (entry != null && entry.getTime() > defFile.getLastModifiedTime()) {
			defFile.delete();
			zipInputStream.close();
			InputStream in = ((IResourceManager) resourceManager.getObject()).
					getInputStream(getCentralProjectFile(), CC3DNativeFileNameResolver.resolveNativeFile(filename));

			zipInputStream = new ZipInputStream(in);
			// The empty-message exception is only a signal caught by openDrawing to start
			// extraction from the reopened archive.
			throw new FileSystemException("");
		}
	}

	/**
	 * Creates the local folder when it is absent or not a directory.
	 */
	private IFile getLocalProjectFile() throws Exception {
		IFile file = ((IResourceManager) resourceManager.getObject()).getFile(localPath);

		if (!file.exists() || !file.isDirectory())
			file.mkDir();

		return file;
	}

	private IFile getCentralProjectFile() throws Exception {
		IFile file = ((IResourceManager) resourceManager.getObject()).getFile(centralPath);

		if (!file.exists() || !file.isDirectory())
			file.mkDir();

		return file;
	}

	/**
	 * Listeners are called in registration order on the calling thread.
	 */
	private void fireEvent(int in_progress, String in_message) {
		CLoaderEvent event = new CLoaderEvent(in_progress, in_message);
		for (int i = 0; i < listeners.size(); ++i) {
			listeners.get(i).loaderEventFired(event);
		}
	}

	/**
	 * The multi-file form loads nothing and returns null.
	 */
	@Override
	public CComponent [] load(String [] in_filenames) throws CLoaderException {
		return null;
	}

}
