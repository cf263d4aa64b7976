/*
 * Writes a drawing to two outputs: a zip entry inside a native file in a central project
 * directory, and a separate drawing file in a local directory. init reads the resource manager and
 * the centralpath and localpath attributes. startWriter or startLocalCacheWriter then opens the
 * streams and stores the masked filename. writeDrawing or writeCachedDrawing streams a drawing
 * through a dedicated writer, and endWriter passes both streams to CNativeFileWriter.endStreams.
 * Because the streams and filename are fields shared between these calls, a start call must come
 * before any write.
 */
package selveria.c3d.graphics.nativefile.writer.drawing.manager;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.graphics.core.cad.lhm.drawing.CLHDrawing;
import selveria.c3d.graphics.core.drawing.CHyperDrawing;
import selveria.c3d.graphics.nativefile.writer.drawing.C3DNativeHyperDrawingWriter;
import selveria.c3d.graphics.nativefile.writer.drawing.C3DNativeMobileDrawingWriter;
import selveria.c3d.graphics.nativefile.writer.manager.CNativeFileWriter;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.graphics.nativefile.CC3DNativeFileNameResolver;
import com.selveria.c3d.graphics.nativefile.drawing.INativeDrawingFileWriter;

import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CNativeDrawingFileWriter extends CAppObject implements
		INativeDrawingFileWriter {
	private OutputStream localOutputStream;
	private ZipOutputStream zipOutputStream;
	private IContextObject resourceManager;
	private String filename;
	private String path;
	private String localPath;

	/**
	 * Fails fast if there is no resource manager context object or if either path attribute is
	 * absent, since every later call depends on these three fields.
	 */
	public void init() throws Exception {
		super.init();

		resourceManager = getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException be = new CObjectMissingException();
			be.setObjectName("Resource Manager");
			throw be;
		}

		path = getCurrentReaderObject().getAttribute("centralpath");
		if (path == null) {
			CInitializationException be = new CInitializationException();
			be.setMessage("Missing Attribute path");
			throw be;
		}

		localPath = getCurrentReaderObject().getAttribute("localpath");
		if (localPath == null) {
			CInitializationException be = new CInitializationException();
			be.setMessage("Missing Attribute local path");
			throw be;
		}
	}

	/**
	 * Resolves both directories from the configured paths, creating them if needed, and wraps any
	 * failure, including directory lookup, in a CNativeFileException.
	 */
	public void startWriter(String filename) throws CNativeFileException {
		try {

			startWriter(filename, getProjectFile(), getLocalProjectFile());

		} catch (Exception e) {
			CNativeFileException be = new CNativeFileException();
			be.setMessage(e.getMessage());
			be.setPreviousException(e);
			throw be;
		}
	}
	
	public void startWriter(String filename, IFile projectFile, IFile localProjectFile) throws CNativeFileException {
		try {
			// The masked name is stored and reused to name both output files, the zip entries, and
			// the drawing-name check in the write methods.
			this.filename = CStringUtilities.maskFilenameSpecialChars(filename);
			// Resetting to null first means the catch block closes only a stream opened by this
			// call, not one left from an earlier session.
			zipOutputStream = null;
			zipOutputStream = new ZipOutputStream(((IResourceManager) resourceManager.getObject())
					.getOutputStream(projectFile,
							CC3DNativeFileNameResolver
									.resolveNativeFile(this.filename), false));
			localOutputStream = ((IResourceManager) resourceManager.getObject())
					.getOutputStream(localProjectFile,
							CC3DNativeFileNameResolver
									.resolveNativeDrawingFile(this.filename),
							false);
		} catch (Exception e) {
			// Covers the case where the local stream fails after the zip stream opened; close
			// errors are swallowed so the original cause is reported.
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception ce) {
				}
			}
			CNativeFileException be = new CNativeFileException();
			be.setMessage(e.getMessage());
			be.setPreviousException(e);
			throw be;
		}
	}
	
	/**
	 * Local-only mode: zipOutputStream stays null, so the write methods skip every zip step and
	 * write only to the local stream.
	 */
	public void startLocalCacheWriter(String filename, IFile localPath)
			throws CNativeFileException {
		try {
			this.filename = CStringUtilities.maskFilenameSpecialChars(filename);
			zipOutputStream = null;
			localOutputStream = ((IResourceManager) resourceManager.getObject())
					.getOutputStream(localPath,
							CC3DNativeFileNameResolver
									.resolveNativeDrawingFile(this.filename),
							false);
		} catch (Exception e) {
			CNativeFileException be = new CNativeFileException();
			be.setMessage(e.getMessage());
			be.setPreviousException(e);
			throw be;
		}
	}

	public void writeDrawing(CLHDrawing drawing, int geometryQuality)
			throws CNativeFileException {
		ZipEntry entry = new ZipEntry(
				CC3DNativeFileNameResolver.resolveNativeDrawingFile(filename));
		try {
			// The drawing's name, masked the same way, must equal the name from the start call;
			// starting with "PartA" and writing a drawing named "PartB" throws a bare Exception,
			// which is wrapped below with a null message.
			if (!CStringUtilities.maskFilenameSpecialChars(drawing.getDrawingName()).equals(this.filename)) {
				throw new Exception();
			}
			if (zipOutputStream != null) {
				zipOutputStream.putNextEntry(entry);
			}

			C3DNativeHyperDrawingWriter writer = new C3DNativeHyperDrawingWriter();
			// The zip stream argument is null in local-only mode.
			writer.writeHyperDrawing(drawing, geometryQuality, zipOutputStream,
					localOutputStream);

			// Flushing before closeEntry completes this entry while leaving the zip stream open
			// for further entries until endWriter.
			if (zipOutputStream != null) {
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}
		} catch (Exception e) {
			CNativeFileException be = new CNativeFileException();
			be.setMessage(e.getMessage());
			be.setPreviousException(e);
			throw be;
		}
	}
	
	public void writeCachedDrawing(CHyperDrawing drawing)
			throws CNativeFileException {

		// Uses the geometry cache name, so this entry is kept separate from the one writeDrawing
		// adds.
		ZipEntry entry = new ZipEntry(
				CC3DNativeFileNameResolver
						.resolveNativeGeometryCacheFile(filename));

		try {
			if (!CStringUtilities.maskFilenameSpecialChars(drawing.getDrawingName()).equals(this.filename)) {
				throw new Exception();
			}
			if (zipOutputStream != null) {
				zipOutputStream.putNextEntry(entry);
			}
			C3DNativeMobileDrawingWriter writer = new C3DNativeMobileDrawingWriter();
			// Geometry quality is fixed at 0 for this writer.
			writer.writeHyperDrawing(drawing, 0, zipOutputStream,
					localOutputStream);

			if (zipOutputStream != null) {
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}

			// Unlike writeDrawing, this method flushes and closes the local stream itself, so
			// endWriter later receives an already closed local stream.
			if (localOutputStream != null) {
				localOutputStream.flush();
				localOutputStream.close();
			}

		} catch (Exception e) {
			CNativeFileException be = new CNativeFileException();
			be.setMessage(e.getMessage());
			be.setPreviousException(e);
			throw be;
		}
	}

	public void endWriter() throws CNativeFileException {
		// In local-only mode the zip stream passed here is null.
		CNativeFileWriter.endStreams(zipOutputStream, localOutputStream);
	}

	private IFile getProjectFile() throws Exception {

		IFile file = ((IResourceManager) resourceManager.getObject())
				.getFile(path);
		// Calls mkDir when the path is missing or is not a directory, then returns the same handle
		// either way.
		if (!file.exists() || !file.isDirectory()) {
			file.mkDir();
		}
		return file;
	}
	
	private IFile getLocalProjectFile() throws Exception {

		IFile file = ((IResourceManager) resourceManager.getObject())
				.getFile(localPath);
		if (!file.exists() || !file.isDirectory()) {
			file.mkDir();
		}
		return file;
	}
}
