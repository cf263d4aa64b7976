/*
 * Packs a project folder into a .c3dp zip archive and unpacks such archives into a directory, with
 * helpers for the project.info properties file, SQL type names and instance strings. Context
 * objects are fetched by key in setContext, and each method casts their getObject() result to the
 * needed manager interface. zip first writes project.info into the root folder through
 * zipProjectInfo, then streams the tree through processDirectory and processFile, and optionally
 * the .c3d files under the models directory through zipModelFiles. unzip reverses this and checks
 * each entry it writes against the target directory before creating anything.
 */
package selveria.c3d.core.projectfile.utils;

import selveria.c3d.core.common.utils.CStringUtilities;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectInfo;
import com.selveria.c3d.core.project.IProjectInfoManager;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.sql.CSQLType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CProjectFileUtilities {

	public final static String CENTRAL_STORAGE = "CENTRAL_STORAGE://",
			LOCAL_STORAGE = "LOCAL_STORAGE://";

	/**
	 * Separates class from name in instance strings, which formatInstanceClass builds as "class >>
	 * name".
	 */
	public static final String INSTANCE_CLASS_SEPARATOR = ">>";

	// Project info headers
	public static final String PROJECT_INFO_FILE_NAME = "project.info",

	FILE_ID = "file.id", FILE_NAME = "file.name",

	FILE_DESCRIPTION = "file.description",

	FILE_TIMESTAMP = "file.timestamp",

	PROJECT_ID = "project.id",

	PROJECT_NAME = "project.name",

	AUTHOR_ID = "author.id",

	AUTHOR_NAME = "author.name",

	REVISION_NO = "file.revisionNO";

	public static final String COMBINE_SHAPE2D = "combine.shape2d";

	// Attributes

	private IContextObject resourceManager;
	/**
	 * Context wrappers set in setContext; every use calls getObject() and casts it, so a later
	 * setContext call redirects all methods at once.
	 */
	private IContextObject projectInfoManager;
	private IContextObject serverManager;
	private IContextObject projectManager;
	private IContextObject projectPathResolver;
	/**
	 * Last known names, overwritten only when a server or project is active, so an older value
	 * survives while none is active.
	 */
	private String currentServerName;
	private String currentProjectName;

	public CProjectFileUtilities(IContextManager ctxMan) {
		setContext(ctxMan);
	}

	/**
	 * Keys are looked up one by one; the cached names are refreshed only if an active server or
	 * project exists.
	 */
	public void setContext(IContextManager ctxMan) {
		resourceManager = ctxMan
				.getContextObject("RESOURCE_MANAGER");
		projectInfoManager = ctxMan
				.getContextObject("PROJECT_INFO_MANAGER");
		serverManager = ctxMan
				.getContextObject("SERVER_MANAGER");
		projectManager = ctxMan
				.getContextObject("PROJECT_MANAGER");
		projectPathResolver = ctxMan
				.getContextObject("PROJECT_PATH_RESOLVER");
		CServer server = ((IServerManager) serverManager.getObject())
				.getActiveServer();
		if (server != null)
			currentServerName = server.getServerName();
		CProject project = ((IProjectManager) projectManager.getObject())
				.getActiveProject();
		if (project != null)
			currentProjectName = project.getName();
	}

	/**
	 * Returns the active project's name, or the last cached one when none is active, which is null
	 * if none ever was.
	 */
	public String getCurrentProjectName() {
		CProject project = ((IProjectManager) projectManager.getObject())
				.getActiveProject();
		if (project != null)
			currentProjectName = project.getName();
		return currentProjectName;
	}

	public String getCurrentServerName() {
		CServer server = ((IServerManager) serverManager.getObject())
				.getActiveServer();
		if (server != null)
			currentServerName = server.getServerName();
		return currentServerName;
	}

	/**
	 * Returns the metadata built by zipProjectInfo, which is null when no project info is active.
	 * project.info is written into rootDir first, so the directory walk picks it up as an archive
	 * entry.
	 */
	public IProjectFile zip(IFile rootDir, String parentPath, String fileName,
			boolean isZipModelDir, String authorId, String authorName,
			String fileDescription, int revisionNo) throws Exception {
		// This buffer only goes to zipModelFiles; processFile allocates its own.
		int BUFFER = 4096;
		ZipOutputStream zipStrm = null;

		IFile modelsDir = null;

		// The models directory comes from the active server and project under central storage, not
		// from rootDir.
		String prjPath = ((IProjectPathResolver) projectPathResolver
				.getObject()).getProjectPath(getCurrentServerName(),
				getCurrentProjectName());
		modelsDir = ((IResourceManager) resourceManager.getObject()).getFile(
				CENTRAL_STORAGE + prjPath);
		// Called before the try, so a failure here reaches the caller before any output stream is
		// opened.
		CProjectFile projectFile = zipProjectInfo(fileName, rootDir, authorId,
				authorName, fileDescription, revisionNo);
		try {
			fileName = CStringUtilities.maskFilenameSpecialChars(fileName);
			if (parentPath.startsWith("file:///")) {
				parentPath = parentPath.replaceFirst("file:///", "");
			}
			parentPath += "/";
			parentPath += fileName.endsWith(".c3dp") ? fileName
					: fileName + ".c3dp";
			if (!parentPath.startsWith(LOCAL_STORAGE)) {
				parentPath = "file://" + parentPath;
			}

			OutputStream fos = ((IResourceManager) resourceManager.getObject())
					.getOutputStream(parentPath);

			zipStrm = new ZipOutputStream(new BufferedOutputStream(fos));
			byte data[] = new byte[BUFFER];

			// rootDir is both root and starting directory, so entry names are relative to rootDir.
			processDirectory(rootDir, rootDir, zipStrm);
			if (isZipModelDir)
				zipModelFiles(getCurrentProjectName(), zipStrm, modelsDir,
						data);
			// Closing writes the zip central directory; an archive that is not closed cannot be
			// read back.
			zipStrm.close();

		} catch (Exception e) {
			try {
				if (zipStrm != null)
					zipStrm.close();
			} catch (IOException ex) {
				throw ex;
			}
			throw e;
		}
		return projectFile;
	}

	/**
	 * Copies one file into a new entry named by its path relative to rootDir. Any error is printed
	 * and swallowed, so the archive goes on with the next file.
	 */
	private void processFile(IFile file, IFile rootDir, ZipOutputStream zipStrm) {

		BufferedInputStream origin = null;
		int BUFFER = 4096;
		try {

			byte data[] = new byte[BUFFER];
			InputStream fis = ((IResourceManager) resourceManager.getObject())
					.getInputStream(file);
			origin = new BufferedInputStream(fis, BUFFER);

			ZipEntry entryX = new ZipEntry(rootDir.getRelativePath(file));

			// putNextEntry also closes the previous entry, so no closeEntry call is needed between
			// files.
			zipStrm.putNextEntry(entryX);
			int count;
			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				zipStrm.write(data, 0, count);
			}
			origin.close();
		} catch (Exception e) {
			if (origin != null)
				try {
					origin.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			e.printStackTrace();
			System.err.println("Error writing file ...");
		}

	}

	/**
	 * Walks dir recursively; each subdirectory gets an entry ending in "/" before its contents, so
	 * empty directories are kept. Files ending in .tmp, .log or .c3dh are left out, and a null
	 * listing adds nothing.
	 */
	private void processDirectory(IFile rootDir, IFile dir,
			ZipOutputStream zipStrm) throws IOException {

		IFile[] f;

		f = dir.list();
		if (f == null)
			return;

		for (int j = 0; j < f.length; j++) {
			if (f[j].isDirectory()) {
				ZipEntry entryX = new ZipEntry(
						rootDir.getRelativePath(f[j]) + "/");
				zipStrm.putNextEntry(entryX);
				processDirectory(rootDir, f[j], zipStrm);
			} else {
				// add which extensions you want to exclude from zip file here
				if (!f[j].getFileName().endsWith(".tmp")
						&& !f[j].getFileName().endsWith(".log")
						&& !f[j].getFileName().endsWith(".c3dh"))
					processFile(f[j], rootDir, zipStrm);
			}
		}
	}

	/**
	 * Same as the four-argument form with no renaming.
	 */
	public void unzip(String zipFileName, IFile srDir, boolean isUnzipModelDir)
			throws Exception {
		unzip(zipFileName, srDir, isUnzipModelDir, null);
	}

	public void unzip(String zipFileName, IFile srDir, boolean isUnzipModelDir,
			String renamedPrefix) throws Exception {
		ZipInputStream zipstrm = null;
		try {
			if (zipFileName.startsWith("file:///")) {
				String fileName = zipFileName.substring(8);
				zipstrm = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(fileName)));
			} else if (zipFileName.startsWith("http")
					|| zipFileName.startsWith("https")) {
				URL url = new URL(zipFileName);
				zipstrm = new ZipInputStream(url.openStream());
			} else {
				zipstrm = new ZipInputStream(new BufferedInputStream(
						((IResourceManager) resourceManager.getObject())
								.getFile(zipFileName).getInputStream()));
			}

			ZipEntry zipEntry;
			int BUFFER = 4096;

			byte data[] = new byte[BUFFER];
			while ((zipEntry = zipstrm.getNextEntry()) != null) {
				String name = zipEntry.getName();
				// Without isUnzipModelDir, entries whose names start with "models" or "drawings",
				// the prefixes zipModelFiles writes, are skipped.
				if (!isUnzipModelDir
						&& (zipEntry.getName().startsWith("models") || zipEntry
								.getName().startsWith("drawings")))
					continue;
				// Runs before anything is created; an entry that resolves outside the base throws
				// and aborts the whole unzip.
				checkEntryPath(srDir.getCanonicalPath().substring(8), name);
				if (zipEntry.isDirectory()) {
					// mkdir creates one level only, so a nested directory appears only if its
					// parent already exists.
					new File(srDir.getCanonicalPath().substring(8) + "/"
							+ zipEntry.getName()).mkdir();
				} else {
					File parent;

					// With a prefix, every "project" in matching names is replaced: prefix "demo"
					// turns "project.data" into "demo.data" and "project/project.script" into
					// "demo/demo.script".
					if (renamedPrefix != null
							&& (name.contains("project.data")
									|| name.contains("project.script") || name
										.contains("project.properties")))
						parent = new File(srDir.getCanonicalPath().substring(8) + "/"
								+ zipEntry.getName().replace("project",
										renamedPrefix));
					else
						parent = new File(srDir.getCanonicalPath().substring(8) + "/"
								+ zipEntry.getName());
					if (!parent.getParentFile().exists()) {
						// Again a single level; if it cannot be created, createNewFile throws and
						// the unzip aborts.
						parent.getParentFile().mkdir();
						parent.createNewFile();
					} else {
						if (!parent.exists())
							parent.createNewFile();
					}
					FileOutputStream fos = null;
					// Repeats the naming rule above for the stream, so both conditions must be
					// changed together.
					if (renamedPrefix != null
							&& (name.contains("project.data")
									|| name.contains("project.script") || name
										.contains("project.properties")))
						fos = new FileOutputStream(srDir.getCanonicalPath().substring(8)
								+ "/"
								+ zipEntry.getName().replace("project",
										renamedPrefix));
					else
						fos = new FileOutputStream(srDir.getCanonicalPath().substring(8) + "/"
								+ zipEntry.getName());

					BufferedOutputStream dest = new BufferedOutputStream(fos,
							BUFFER);
					try {
						int count;
						// read returns -1 at the end of the current entry; getNextEntry then moves
						// to the next one.
						while ((count = zipstrm.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					} finally {
						// Closes the per-entry output even when copying fails.
						dest.close();
					}
				}
			}
			zipstrm.close();
		} catch (Exception e) {
			try {
				if (zipstrm != null)
					zipstrm.close();
			} catch (IOException ex) {
				throw ex;
			}
			throw e;
		}
	}

	/**
	 * Both paths are made canonical, which resolves ".." and symlinks; the target must equal base
	 * or start with base plus a separator. The separator stops base "/data/out" from accepting
	 * "/data/outer/x"; entry "../x" throws.
	 */
	private static void checkEntryPath(String baseDir, String entryName)
			throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(baseDir + "/" + entryName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		if (!target.equals(base) && !target.getPath().startsWith(basePath))
			throw new IOException("Zip entry is outside the target directory: "
					+ entryName);
	}

	/**
	 * Copies the first subdirectory whose absolute path contains "models" into outputFolder and
	 * stops; copyModelDir copies only its direct files. Both catch blocks rethrow unchanged.
	 */
	public void unzipModelFiles(IFile modelZipFolder, IFile outputFolder)
			throws Exception {
		IFile[] folders = modelZipFolder.list();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].isDirectory()
					&& folders[i].getAbsolutePath().contains("models")) {
				try {
					copyModelDir(folders[i], outputFolder);
				} catch (IOException e) {
					throw e;
				} catch (Exception exception) {
					throw exception;
				}
				break;
			}
		}
	}

	/**
	 * Like unzipModelFiles for a "drawings" directory; returns true if one was copied.
	 */
	public boolean unzipDrawingFiles(IFile drawingZipFolder, IFile outputFolder)
			throws Exception {
		IFile[] folders = drawingZipFolder.list();
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].isDirectory()
					&& folders[i].getAbsolutePath().contains("drawings")) {
				try {
					copyModelDir(folders[i], outputFolder);
				} catch (IOException e) {
					throw e;
				} catch (Exception exception) {
					throw exception;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the lower-cased name. varchar above 8000 falls through as clob: ("VARCHAR", 9000)
	 * gives createClob(). numeric and decimal precision is capped at 38, and decimal and double
	 * get a fixed 6: ("decimal", 50) gives createDecimal(38, 6). Unknown names return null.
	 */
	public CSQLType getSQLType(String type, int scale) {
		type = type.toLowerCase();
		if (type.equals("nvarchar"))
			return CSQLType.createVarChar(scale);
		if (type.equals("varchar"))
			if (scale <= 8000)
				return CSQLType.createVarChar(scale);
			else
				type = "clob";
		if (type.equals("char") || type.equals("character"))
			return CSQLType.createChar(scale);
		if (type.equals("nchar"))
			return CSQLType.createChar(scale);
		if (type.equals("timestamp"))
			return CSQLType.createTimeStamp();
		if (type.equals("numeric"))
			return CSQLType.createNumeric(scale > 38 ? 38 : scale);
		if (type.equals("decimal") || type.equals("double"))
			return CSQLType.createDecimal(scale > 38 ? 38 : scale, 6);
		if (type.equals("float"))
			return CSQLType.createFloat(scale);
		if (type.equals("bigint"))
			return CSQLType.createBigInt();
		if (type.equals("int") || type.equals("integer")
				|| type.equals("int identity"))
			return CSQLType.createInteger();
		if (type.equals("tinyint"))
			return CSQLType.createTinyInt();
		if (type.equals("bit") || type.equals("boolean"))
			return CSQLType.createBit();
		if (type.equals("date"))
			return CSQLType.createDate();
		if (type.equals("time"))
			return CSQLType.createTime();
		if (type.equals("datetime"))
			return CSQLType.createTimeStamp();
		if (type.equals("real"))
			return CSQLType.createReal(scale);

		if (type.equals("ntext") || type.equals("clob"))
			return CSQLType.createClob();

		if (type.equals("image") || type.equals("blob")
				|| type.equals("varbinary"))
			return CSQLType.createBlob();
		return null;
	}

	/**
	 * Writes project.info into the folder prjInfoFile names. Null fields are stored as "", and the
	 * timestamp format must match readProjectInfo. Exceptions while building or storing the
	 * properties are ignored; only failure to open the file reaches the caller.
	 */
	public void writeProjectInfo(CProjectFile projectFile, IFile prjInfoFile)
			throws Exception {
		IFile file = ((IResourceManager) resourceManager.getObject()).getFile(
				prjInfoFile, PROJECT_INFO_FILE_NAME);
		FileOutputStream propertyFS = new FileOutputStream(file.getCanonicalPath().substring(8));
		try {
			OrderedProperties p = new OrderedProperties();
			p.setProperty(
					PROJECT_NAME,
					projectFile.getProjectName() != null ? projectFile
							.getProjectName() : "");
			p.setProperty(
					PROJECT_ID,
					projectFile.getProjectId() != null ? projectFile
							.getProjectId() : "");
			p.setProperty(
					FILE_NAME,
					projectFile.getFileName() != null ? projectFile
							.getFileName() : "");
			p.setProperty(FILE_ID, projectFile.getFileId() != null ? projectFile
					.getFileId() : "");
			p.setProperty(REVISION_NO, "" + projectFile.getRevisionNo());
			p.setProperty(
					FILE_DESCRIPTION,
					projectFile.getFileDescription() != null ? projectFile
							.getFileDescription() : "");
			p.setProperty(AUTHOR_ID,
					projectFile.getAuthorId() != null ? projectFile
							.getAuthorId() : "");
			p.setProperty(AUTHOR_NAME,
					projectFile.getAuthorName() != null ? projectFile
							.getAuthorName() : "");
			p.setProperty(FILE_TIMESTAMP,
					new SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
							.format(projectFile.getDate()));
			p.store(propertyFS, "\n C3DP project info file \n");
		} catch (Exception e) {
		} finally {
			propertyFS.close();
		}
	}

	/**
	 * Tries the resource manager first and falls back to a classpath resource of the same name. A
	 * failure at any step stops filling, so later fields stay unset; the object is returned either
	 * way, never null. A missing or empty revision becomes -1.
	 */
	public CProjectFile readProjectInfo(String prjInfoFile) {
		OrderedProperties properties = new OrderedProperties();
		CProjectFile projectFile = new CProjectFile();
		InputStream is = null;
		try {
			is = ((IResourceManager) resourceManager.getObject()).getFile(
					prjInfoFile).getInputStream();
		} catch (Exception e) {
		}
		try {
			if (is == null)
				is = getClass().getResourceAsStream(prjInfoFile);

			properties.load(is);
			projectFile.setFileId(properties.get(FILE_ID));
			projectFile.setFileName(properties.get(FILE_NAME));
			projectFile.setFileDescription(properties.get(FILE_DESCRIPTION));
			projectFile.setProjectId(properties.get(PROJECT_ID));
			projectFile.setProjectName(properties.get(PROJECT_NAME));
			String revNo = properties.get(REVISION_NO);
			projectFile
					.setRevisionNo(revNo == null || revNo.isEmpty() ? -1
							: Integer.parseInt(revNo));
			projectFile.setAuthorId(properties.get(AUTHOR_ID));
			projectFile.setAuthorName(properties.get(AUTHOR_NAME));
			projectFile.setDate((new SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
					.parse(properties.get(FILE_TIMESTAMP))));

			is.close();
		} catch (Exception exception) {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return projectFile;
	}

	/**
	 * The projectName argument becomes the file name; project id and name come from the active
	 * project info. With none active, nothing is written and null is returned.
	 */
	private CProjectFile zipProjectInfo(String projectName,
			IFile rootOutputFolder, String authorId, String authorName,
			String fileDescription, int revisionNo) throws Exception {
		// Hash of the current time; see generateSHA1Key.
		String fileId = generateSHA1Key();
		Date date = new Date();
		IProjectInfo projectInfo = ((IProjectInfoManager) projectInfoManager
				.getObject()).getActiveProjectInfo();
		CProjectFile projectFile = null;
		if (projectInfo != null) {
			projectFile = new CProjectFile();
			projectFile.setFileId(fileId);
			projectFile.setFileName(projectName);
			projectFile.setProjectId(projectInfo.getProjectId());
			projectFile.setProjectName(projectInfo.getProjectName());
			projectFile.setFileDescription(fileDescription);
			projectFile.setRevisionNo(revisionNo);
			projectFile.setDate(date);
			projectFile.setAuthorId(authorId);
			projectFile.setAuthorName(authorName);
			writeProjectInfo(projectFile, rootOutputFolder);
		}
		return projectFile;
	}

	/**
	 * Recursively adds .c3d files, naming entries from the last "models", or else "drawings", in
	 * the canonical path: ".../p1/models/sub/a.c3d" becomes "models/sub/a.c3d". A directory whose
	 * path holds neither is named relative to the current resourceDir.
	 */
	private void zipModelFiles(String Instancelable,
			ZipOutputStream zipOutStream, IFile resourceDir, byte[] buffer)
			throws Exception {

		String path;
		BufferedInputStream bufferedInputStream = null;
		IFile[] file = resourceDir.list();
		int BUFFERSIZE = 4096;

		if (file != null && file.length > 0) {
			for (int i = 0; i < file.length; i++) {
				path = file[i].getCanonicalPath();
				// create folders

				if (file[i].isDirectory()) {
					String dirName = resourceDir.getRelativePath(file[i]);
					int dirOff = path.lastIndexOf("models");
					if (dirOff == -1)
						dirOff = path.lastIndexOf("drawings");
					if (dirOff != -1)
						dirName = path.substring(dirOff);
					ZipEntry zipEntry = new ZipEntry(dirName + "/");
					zipOutStream.putNextEntry(zipEntry);
					zipModelFiles(Instancelable, zipOutStream, file[i], buffer);
				} else {
					if (path.endsWith(".c3d")) {
						InputStream is = ((IResourceManager) resourceManager
								.getObject()).getInputStream(file[i]);
						bufferedInputStream = new BufferedInputStream(is,
								BUFFERSIZE);
						try {
							int off = path.lastIndexOf("models");
							if (off == -1)
								off = path.lastIndexOf("drawings");
							String toSub = path.substring(off);
							ZipEntry zipEntry = new ZipEntry(toSub);
							zipOutStream.putNextEntry(zipEntry);
							int read = 0;
							while ((read = bufferedInputStream.read(buffer, 0,
									BUFFERSIZE)) != -1) {

								zipOutStream.write(buffer, 0, read);
							}
						} finally {
							bufferedInputStream.close();
						}
					}
				}
			}
		}

	}

	/**
	 * Creates outputDir if needed, then copies each direct child of inputDir by name through
	 * resource manager streams, without recursing.
	 */
	private void copyModelDir(IFile inputDir, IFile outputDir) throws Exception {
		if (!outputDir.exists()) {
			try {
				outputDir.mkDir();
			} catch (Exception exception) {
				throw exception;
			}
		}
		IFile[] files = inputDir.list();
		int read = 0;
		byte bufferdata[] = new byte[4096];
		for (IFile file : files) {

			InputStream IS = ((IResourceManager) resourceManager.getObject())
					.getInputStream(file);
			try {
				OutputStream OS = ((IResourceManager) resourceManager.getObject())
						.getOutputStream(outputDir, file.getFileName(), false);
				try {
					while ((read = IS.read(bufferdata)) > 0)
						OS.write(bufferdata, 0, read);
				} finally {
					OS.close();
				}
			} finally {
				IS.close();
			}
		}
	}

	/**
	 * Text before the first separator, trimmed: "Pump >> P1" gives "Pump"; null gives "".
	 */
	public static String getInstanceClass(String instance) {
		if (instance == null)
			return "";
		return instance.split(INSTANCE_CLASS_SEPARATOR)[0].trim();
	}

	/**
	 * Text after the first separator, trimmed: "Pump >> P1" gives "P1". Without a separator split
	 * yields one element and index 1 throws.
	 */
	public static String getInstanceName(String instance) {
		if (instance == null)
			return "";
		return instance.split(INSTANCE_CLASS_SEPARATOR)[1].trim();
	}

	/**
	 * Spaces around the separator are removed again by the trim in the getters.
	 */
	public static String formatInstanceClass(String instanceClass,
			String instanceName) {
		return instanceClass + " " + INSTANCE_CLASS_SEPARATOR + " "
				+ instanceName;
	}

	/**
	 * Example: ("Pump", "P1") gives "Pump:P1.c3dp".
	 */
	public static String getFormattedPlayerFileName(String instanceClass,
			String instanceName) {
		return instanceClass + ":" + instanceName + ".c3dp";
	}

	public static String getFormattedPlayerFileName(String instance) {
		return getInstanceClass(instance) + ":" + getInstanceName(instance)
				+ ".c3dp";
	}

	/**
	 * Like getFormattedPlayerFileName(String) but with the .c3dm extension.
	 */
	public static String getFormattedMobileFileName(String instance) {
		return getInstanceClass(instance) + ":" + getInstanceName(instance)
				+ ".c3dm";
	}

	/**
	 * Hashes the decimal millisecond clock string, so two calls in the same millisecond give the
	 * same id. Returns null if the digest cannot be created.
	 */
	private String generateSHA1Key() {
		String sha1 = null;
		try {

			MessageDigest ID = MessageDigest.getInstance("SHA1");
			ID.update((System.currentTimeMillis() + "").getBytes());
			sha1 = bytesToHex(ID.digest());
		} catch (Exception e) {
			System.out.println("SHA1 Generation Exception");
		}

		return sha1;
	}

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; & 0x0F drops sign extension,
	 * so byte -1 gives "FF". A 20-byte SHA-1 digest gives 40 characters.
	 */
	private String bytesToHex(byte[] ID) {
		char[] hexdigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuffer hex_string = new StringBuffer();
		for (int i = 0; i < ID.length; i++) {
			hex_string.append(hexdigits[(ID[i] >> 4) & 0x0F]);
			hex_string.append(hexdigits[ID[i] & 0x0F]);
		}
		return hex_string.toString();
	}

}
