package selveria.c3d.graphics.nativefile.writer.manager;

import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.core.cad.lhm.CLHModel;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.nativefile.writer.geometry.model.C3DNativeHyperModelWriter;
import selveria.c3d.graphics.nativefile.writer.geometry.model.C3DNativeMobileModelWriter;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.graphics.nativefile.CC3DNativeFileNameResolver;
import com.selveria.c3d.graphics.nativefile.INativeFileWriter;

import java.io.OutputStream;
import java.util.zip.ZipOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes a model either as a zip in the central project path plus a raw geometry file in the local
 * path, or, after startLocalCacheWriter, as a single cache stream. Only one filename is held at a
 * time, and every write method rejects a model whose masked name differs from it.
 */
public class CNativeFileWriter extends CAppObject implements
		INativeFileWriter {

	// filename conainer
	private String filename;

	// project path in central
	private String path;

	// prohect path in local resource manager
	private String localPath;

	// cache in Resource Manager object
	private IContextObject resourceManager;

	// db engine context object
	private IContextObject dbEngine;

	// stream used to write cache files
	private OutputStream localOutputStream;

	// stream used to wite native file
	private ZipOutputStream zipOutputStream;

	// log reference
	private ILog log;

	/**
	 * Fails fast when the resource manager, the DB engine, or the centralpath or localpath
	 * attribute is missing, so the start methods can use all four without checks.
	 */
	public void init() throws Exception {
		super.init();

		// create log
		log = this.getObject(ILog.class);

		// get resource manager
		resourceManager = this.getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Resource Manager");
			throw ex;
		}

		// get the db manager
		dbEngine = this.getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Engine");
			throw ex;
		}

		// retrieve Path where to store the native file
		path = getCurrentReaderObject().getAttribute("centralpath");
		if (path == null) {
			CInitializationException ex = new CInitializationException();
			ex.setMessage(CI18n.getString("Missing Attribute path"));
			throw ex;
		}

		// local path
		localPath = getCurrentReaderObject().getAttribute("localpath");
		if (localPath == null) {
			CInitializationException ex = new CInitializationException();
			ex.setMessage(CI18n.getString("Missing Attribute local path"));
			throw ex;
		}
	}

	/**
	 * Retrieve project file object in central file system repository
	 * 
	 * @return IFile object
	 * @throws Exception
	 */
	private IFile getProjectFile() throws Exception {
		// Calls mkDir when the central path is missing or is not a directory, so startWriter can
		// open the native file inside it.
		IFile projectFile = ((IResourceManager) resourceManager.getObject())
				.getFile(this.path);
		if (!projectFile.exists() || !projectFile.isDirectory()) {
			projectFile.mkDir();
		}
		return projectFile;
	}

	/**
	 * Retrieve the project file in local resource manager
	 * 
	 * @return IFile object
	 * @throws Exception
	 */
	private IFile getLocalProjectFile() throws Exception {
		// Same rule as getProjectFile, applied to the local path that receives the raw geometry
		// file.
		IFile localProjectFile = ((IResourceManager) resourceManager.getObject())
				.getFile(this.localPath);
		if (!localProjectFile.exists() || !localProjectFile.isDirectory()) {
			localProjectFile.mkDir();
		}
		return localProjectFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selveria.c3d.graphics.nativefile.INativeFileWriter#startLocalCacheWriter
	 * (java.lang.String, com.selveria.c3d.core.resource.IFile)
	 */
	public void startLocalCacheWriter(String filename,
			IFile localTemporaryDirectory) throws CNativeFileException {
		// The name is stored masked because the write methods compare the masked model name to it,
		// and all resolved file and entry names derive from it.
		try {

			// create output stream to write cache data
			this.filename = CStringUtilities
					.maskFilenameSpecialChars(filename);

			// A null zip stream marks cache mode: endWriter and the write methods skip every zip
			// step, so only the local cache file receives data.
			zipOutputStream = null;
			localOutputStream = ((IResourceManager) resourceManager
					.getObject())
					.getOutputStream(
							localTemporaryDirectory,
							CC3DNativeFileNameResolver
									.resolveNativeGeometryCacheFile(this.filename),
							false);

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selveria.c3d.graphics.nativefile.INativeFileWriter#startWriter(java
	 * .lang.String)
	 */
	public void startWriter(String filename) throws CNativeFileException {
		// The directories come from the paths read in init and are created here when absent,
		// before any stream is opened in them.
		try {

			// create central central project File in resource manager
			IFile projectFile = getProjectFile();

			// create cache file in resource manager
			IFile localProjectFile = getLocalProjectFile();

			// start the writer
			startWriter(filename, projectFile, localProjectFile);

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selveria.c3d.graphics.nativefile.INativeFileWriter#startWriter(java
	 * .lang.String, com.selveria.c3d.core.resource.IFile,
	 * com.selveria.c3d.core.resource.IFile)
	 */
	public void startWriter(String filename, IFile projectFile,
			IFile localProjectFile) throws CNativeFileException {
		try {
			// create output stream to write zip file data
			this.filename = CStringUtilities
					.maskFilenameSpecialChars(filename);
			zipOutputStream = null;

			// The geometry file name resolved below is also the zip entry name used by writeModel
			// and writeLHModel, so the local file and the zip entry share one name.
			zipOutputStream = new ZipOutputStream(
					((IResourceManager) resourceManager.getObject())
							.getOutputStream(projectFile,
									CC3DNativeFileNameResolver
											.resolveNativeFile(this.filename),
									false));

			localOutputStream = ((IResourceManager) resourceManager
					.getObject())
					.getOutputStream(
							localProjectFile,
							CC3DNativeFileNameResolver
									.resolveNativeGeometryFile(this.filename),
							false);

		} catch (Exception ex) {
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception ce) {
				}
			}
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selveria.c3d.graphics.nativefile.INativeFileWriter#endWriter()
	 */
	public void endWriter() throws CNativeFileException {
		endStreams(zipOutputStream, localOutputStream);
	}

	/**
	 * Finishes and closes the zip stream, then flushes and closes the local stream; the drawing
	 * writer ends its streams the same way.
	 */
	public static void endStreams(ZipOutputStream zipOutputStream, OutputStream localOutputStream)
			throws CNativeFileException {

		try {
			try {
				// finish writes the zip's trailing directory. The flush before it pushes pending entry
				// data, and the flush after it pushes that directory, before close.
				if (zipOutputStream != null) {
					try {
						zipOutputStream.flush();
						zipOutputStream.finish();
						zipOutputStream.flush();
					} finally {
						zipOutputStream.close();
					}
				}
			} finally {
				// These lines run even if a zip step throws. When no start method ran, the stream
				// is null and is skipped.
				if (localOutputStream != null) {
					try {
						localOutputStream.flush();
					} finally {
						localOutputStream.close();
					}
				}
			}

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selveria.c3d.graphics.nativefile.INativeFileWriter#writeModel(com.selveria
	 * .c3d.graphics.core.hyper.C3DHyperModel)
	 */
	public void writeModel(C3DHyperModel model) throws CNativeFileException {

		// create geometry entry
		ZipEntry centralZipEntry = new ZipEntry(
				CC3DNativeFileNameResolver
						.resolveNativeGeometryFile(this.filename));

		// A name mismatch throws an Exception with no message, so the caller gets a
		// CNativeFileException whose message is null.
		try {
			// the model name must match the current file name
			if (!CStringUtilities.maskFilenameSpecialChars(model.getModelName()).equals(this.filename))
				throw new Exception();

			// create central file
			if (zipOutputStream != null)
				zipOutputStream.putNextEntry(centralZipEntry);

			// In cache mode the zip stream passed here is null, so the model writer gets only the
			// local stream.
			C3DNativeHyperModelWriter modelWriter = new C3DNativeHyperModelWriter(
					this.log);

			modelWriter.writeHyperModel(model, zipOutputStream,
					localOutputStream);

			if (zipOutputStream != null) {
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}

			// This is the only write method that closes the local stream. writeLHModel and
			// writeCachedModel leave it open for endWriter.
			if (localOutputStream != null) {
				localOutputStream.flush();
				localOutputStream.close();
			}

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selveria.c3d.graphics.nativefile.INativeFileWriter#writeLHModel(com.
	 * selveria.c3d.graphics.core.cad.lhm.CLHModel, int)
	 */
	public void writeLHModel(CLHModel lhviewer, int recreateStrategy)
			throws CNativeFileException {

		// create geometry entry
		ZipEntry centralZipEntry = new ZipEntry(
				CC3DNativeFileNameResolver
						.resolveNativeGeometryFile(this.filename));

		try {
			// the model name must match the current file name
			if (!CStringUtilities.maskFilenameSpecialChars(lhviewer.getModelName()).equals(
					this.filename))
				throw new Exception();

			// create central file
			if (zipOutputStream != null)
				zipOutputStream.putNextEntry(centralZipEntry);

			C3DNativeHyperModelWriter modelWriter = new C3DNativeHyperModelWriter(
					this.log);

			// recreateStrategy is passed through unchanged. This class gives it no meaning of its
			// own.
			modelWriter.writeLHHyperModel(lhviewer, recreateStrategy,
					zipOutputStream, localOutputStream);

			if (zipOutputStream != null) {
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selveria.c3d.graphics.nativefile.INativeFileWriter#writeCachedModel(com
	 * .selveria.c3d.graphics.core.hyper.C3DHyperModel)
	 */
	public void writeCachedModel(C3DHyperModel model)
			throws CNativeFileException {

		// create cache entry
		ZipEntry localZipEntry = new ZipEntry(
				CC3DNativeFileNameResolver
						.resolveNativeGeometryCacheFile(this.filename));

		try {
			// the model name must match the current file name
			if (!CStringUtilities.maskFilenameSpecialChars(model.getModelName()).equals(this.filename))
				throw new Exception();

			// create cache file
			if (zipOutputStream != null)
				zipOutputStream.putNextEntry(localZipEntry);

			// Uses the mobile writer instead of the hyper writer. The entry name is the cache file
			// name that startLocalCacheWriter opens.
			C3DNativeMobileModelWriter modelWriter = new C3DNativeMobileModelWriter(
					this.log);

			modelWriter.writeHyperModel(model, zipOutputStream,
					localOutputStream);

			if (zipOutputStream != null) {
				zipOutputStream.flush();
				zipOutputStream.closeEntry();
			}

		} catch (Exception ex) {
			CNativeFileException c3dNativeFileException = new CNativeFileException();
			c3dNativeFileException.setMessage(ex.getMessage());
			c3dNativeFileException.setPreviousException(ex);
			throw c3dNativeFileException;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selveria.c3d.graphics.nativefile.INativeFileWriter#writeModel(com.selveria
	 * .c3d.graphics.core.hyper.C3DHyperModel, java.lang.String[],
	 * com.selveria.c3d.core.sql.tablesource.CSQLTable)
	 */
	public void writeModel(C3DHyperModel model, String names[],
			CSQLTable parameter) throws CNativeFileException {
		// names and parameter are ignored, so this behaves exactly like writeModel(model).
		writeModel(model);
	}

}
