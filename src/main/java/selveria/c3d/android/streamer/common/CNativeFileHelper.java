/*
 * Unpacks `.c3dm` zip archives into a cache folder, inspects the unpacked folder for `.c3dc` or
 * `.c3dd` content, and reads and writes `key=value` project properties. `extractC3DModelFile`
 * stores its result in the static `cacheLocation`. `readC3dmFileProperties` can set the static
 * `combine2D` flag, so later readers of these fields see whatever the last call left.
 * `addC3dmFileProperties` writes a `project.info` file next to an archive on a background
 * `AsyncTask`. It then rebuilds the archive through `addFileToExistingZip` so that the file
 * becomes an entry, replacing any top-level entry of the same name.
 */
package selveria.c3d.android.streamer.common;

import android.os.AsyncTask;
import android.util.Log;

import selveria.c3d.cloud.common.client.model.CCloudSharedFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CNativeFileHelper {

	public static String MODEL = "Model";
	public static String DRAWING = "Drawing";

	private static String C3DC_EXTENSION = ".c3dc";
	private static String C3DD_EXTENSION = ".c3dd";
	private static String C3DM_EXTENSION = ".c3dm";

	/**
	 * Holds the folder returned by the latest `extractC3DModelFile` call, whether that call
	 * extracted the archive or found it already cached; it is empty until then.
	 */
	public static String cacheLocation = "";
	/**
	 * Set to "COMBINE2D" when a properties file has a `combine.shape2d` key; nothing in this class
	 * clears it again.
	 */
	public static String combine2D = "";

	/**
	 * Returns a cache folder path ending in "/" that is built from the archive name plus its
	 * last-modified time. For example, `strOutput` "/cache" and `strFile` "/sd/a.c3dm" with time
	 * 1700 give "/cache/a1700/", with no separator before the time.
	 */
	public static String extractC3DModelFile(String strFile, String strOutput)
			throws Exception {

		String strDir = "";
		final int BUFFER = 8192;

		File file = new File(strOutput);
		if (!file.isDirectory())
			file.mkdirs();

		// An empty `strOutput` makes `charAt(-1)` throw here; otherwise the trailing slash lets
		// the later plain string joins form valid paths.
		if (strOutput.charAt(strOutput.length() - 1) != '/')
			strOutput += "/";

		// The last five characters are cut as the extension whatever they are. A bare name with no
		// "/" is taken as a file inside `strOutput`, so the archive is then read from the output
		// folder itself.
		if (strFile.contains("/")) {
			strDir = strOutput
					+ strFile.substring(
							strFile.lastIndexOf("/") + 1,
							strFile.length() - C3DM_EXTENSION.length());
		} else {
			strFile = strOutput + strFile;
			strDir = strOutput
					+ strFile.substring(
							strFile.lastIndexOf("/") + 1,
							strFile.length() - C3DM_EXTENSION.length());
		}

		ArrayList<File> entriesFileList = new ArrayList<File>();

		String strPath;

		File fileSrc = new File(strFile);
		strPath = strDir + fileSrc.lastModified() + "/";
		File fileDir = new File(strPath);
		Log.d("cache", "name: " + strPath);
		// `mkdir` returns false for any failure, not only for an existing folder, and every false
		// is treated as a cache hit that skips extraction.
		if (!fileDir.mkdir()) {
			Log.d("cache", "found: " + strPath);
			cacheLocation = strPath;
			return strPath;
		}

		Log.d("cache", "caching: " + strPath);
		ZipInputStream zis = null;
		try {
		zis = new ZipInputStream(new FileInputStream(fileSrc));
		// get the zipped file list entry
		ZipEntry ze = zis.getNextEntry();

		while (ze != null) {
			// Rejects entries such as "../x" whose resolved path leaves the cache folder; the
			// throw reaches the catch below, which removes the partial folder.
			if (!isInsideDirectory(fileDir, ze.getName())) {
				zis.close();
				throw new IOException("Zip entry outside target dir: "
						+ ze.getName());
			}

			if (ze.isDirectory()) {
				new File(strPath + "/" + ze.getName()).mkdir();
				ze = zis.getNextEntry();
				continue;
			}

			// Creates the parent folders of an entry whose folder entries were not listed. For
			// example, "a/b/c.txt" creates `strPath`+"a/" and then `strPath`+"a/b/" before the
			// file is written.
			String[] parts = ze.getName().split("/");

			if (parts != null && parts.length > 0) {

				String tempDir = strPath;
				for (int i = 0; i < parts.length - 1; i++) {

					tempDir += parts[i] + "/";
					new File(tempDir).mkdir();
				}

			}

			int count;
			byte[] buffer = new byte[BUFFER];

			FileOutputStream fileOut = new FileOutputStream(strPath
					+ ze.getName());
			try {

			entriesFileList.add(new File(strPath + ze.getName()));

			while ((count = zis.read(buffer, 0, BUFFER)) != -1) {
				fileOut.write(buffer, 0, count);
			}

			// close this ZipEntry
			zis.closeEntry();
			} finally {
				fileOut.close();
			}
			ze = zis.getNextEntry();
		}
		} catch (Exception e) {
			// Removing the partial folder matters because the next call would otherwise find it,
			// get false from `mkdir`, and return an incomplete cache.
			deleteFiles(fileDir);
			throw e;
		} finally {
			if (zis != null)
				zis.close();
		}

		cacheLocation = strPath;
		return strPath;
	}

	/**
	 * Canonical paths resolve ".." and symlinks. The added separator keeps a sibling such as
	 * "/cache/a17001" from passing as inside "/cache/a1700".
	 */
	private static boolean isInsideDirectory(File baseDir, String entryName)
			throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = new File(baseDir, entryName).getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Returns `MODEL` or `DRAWING` from the first `.c3dc` or `.c3dd` file listed, or null when
	 * none exists. `listFiles` order is unspecified, so a folder with both kinds may give either
	 * answer, and a path that is not a folder makes `files` null and throws.
	 */
	public static String getFileType(String strDirectory) {

		FilenameFilter fileNameFilter = new FilenameFilter() {

			public boolean accept(File dir, String name) {

				if (name.endsWith(C3DC_EXTENSION)
						|| name.endsWith(C3DD_EXTENSION))
					return true;
				else
					return false;
			}
		};

		File fdir = new File(strDirectory);
		File[] files = fdir.listFiles(fileNameFilter);
		if (files.length == 0) {
			return null;
		}

		String tempname;
		if (files[0].getName().endsWith(C3DC_EXTENSION)) {
			tempname = MODEL;
		} else if (files[0].getName().endsWith(C3DD_EXTENSION)) {
			tempname = DRAWING;
		} else {
			tempname = MODEL;
		}

		return tempname;
	}

	public static String getCombine2D() {
		return combine2D;
	}

	public static void setCombine2D(String combine2d) {
		combine2D = combine2d;
	}

	/**
	 * Returns the first matching file name without its extension and prefix. For example,
	 * "Model_Bracket.c3dc" gives "Bracket" and "Drawing_Plan.c3dd" gives "Plan"; it returns null
	 * when no such file exists.
	 */
	public static String getC3dcFile(String strDirectory) throws IOException {

		FilenameFilter fileNameFilter = new FilenameFilter() {

			public boolean accept(File dir, String name) {

				if (name.endsWith(C3DC_EXTENSION)
						|| name.endsWith(C3DD_EXTENSION))
					return true;
				else
					return false;
			}
		};

		File fdir = new File(strDirectory);
		File[] files = fdir.listFiles(fileNameFilter);
		if (files.length == 0) {
			return null;
		}

		String tempname;
		if (files[0].getName().endsWith(C3DC_EXTENSION)) {
			// `replace` removes every occurrence, not only the prefix, so "Model_" inside the rest
			// of the name is dropped as well.
			tempname = files[0].getName().replace(C3DC_EXTENSION, "")
					.replace(MODEL + "_", "");
		} else if (files[0].getName().endsWith(C3DD_EXTENSION)) {
			tempname = files[0].getName().replace(C3DD_EXTENSION, "")
					.replace(DRAWING + "_", "");
		} else {
			tempname = null;
		}

		return tempname;
	}

	// If targetLocation does not exist, it will be created.
	private static void copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		// Recurses over every child, so the whole tree under `sourceLocation` is mirrored under
		// `targetLocation`, and files overwrite any existing targets.
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists() && !targetLocation.mkdirs()) {
				throw new IOException("Cannot create dir "
						+ targetLocation.getAbsolutePath());
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(
						targetLocation, children[i]));
			}
		} else {

			// make sure the parent directory of the target exists
			File directory = targetLocation.getParentFile();
			if (directory != null && !directory.exists() && !directory.mkdirs()) {
				throw new IOException("Cannot create dir "
						+ directory.getAbsolutePath());
			}

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			// Copy the bits from instream to outstream
			byte[] buf = new byte[1024];
			int len;
			// `read` returns -1 at end of stream, which stops the loop; a zero-length read cannot
			// occur here because the buffer is non-empty.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
	}

	/**
	 * `targetLocation` is treated as a folder that receives the file under its own name. For
	 * example, copying "/a/x.bin" to "/b" creates "/b" if needed and writes "/b/x.bin".
	 */
	public static void copyFile(File sourceLocation, File targetLocation)
			throws IOException {

		File directory = targetLocation.getParentFile();
		if (directory != null && !directory.exists() && !directory.mkdirs()) {
			throw new IOException("Cannot create dir "
					+ directory.getAbsolutePath());
		}

		if (!targetLocation.exists()) {
			targetLocation.mkdirs();
		}

		InputStream in = new FileInputStream(sourceLocation);
		try {
			OutputStream out = new FileOutputStream(new File(targetLocation,
					sourceLocation.getName()));
			try {
				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

	}

	/**
	 * Deletes depth-first because `File.delete` removes only empty folders; failed deletes are
	 * ignored, so nothing reports leftovers.
	 */
	public static void deleteFiles(File file) {
		File[] allContents = null;
		if (file.isDirectory()) {
			allContents = file.listFiles();
		}
		if (allContents != null) {
			for (File fileInContent : allContents) {
				deleteFiles(fileInContent);
			}
		}
		file.delete();
	}

	/**
	 * Maps recognised keys to "pi_"-prefixed names. It returns null on a missing file, a read
	 * error, or when no key is stored; a file whose only match is `combine.shape2d` sets the flag
	 * yet still returns null.
	 */
	public static HashMap<String, String> readC3dmFileProperties(File c3dmfile) {
		HashMap<String, String> properties = new HashMap<String, String>();
		try {
			BufferedReader projectProperties = new BufferedReader(
					new FileReader(c3dmfile));
			String line = "";

			try {
				// `line` starts as "", which has no "=" and yields nothing, so the first real line
				// is read at the end of the first pass; null at end of file stops the loop.
				while (line != null) {
					String[] property = extractPropertyValue(line);
					if (property != null) {
						// Keys match by substring in this order, so the first test that fits wins
						// and a repeated key overwrites the earlier value. "author.id", which
						// `AppendFileToZip` writes, matches none of the tests and is dropped.
						if (property[0].contains("project.name")) {
							properties.put("pi_project_name", property[1]);
						} else if (property[0].contains("project.id")) {
							properties.put("pi_project_id", property[1]);
						} else if (property[0].contains("file.name")
								&& !property[0].contains("mobilefile.name")) {
							properties.put("pi_file_name", property[1]);
						} else if (property[0].contains("file.id")) {
							properties.put("pi_file_id", property[1]);
						} else if (property[0].contains("file.version")) {
							properties.put("pi_file_version", property[1]);
						} else if (property[0].contains("author.name")) {
							properties.put("pi_author_name", property[1]);
						} else if (property[0].contains("user.name")) {
							properties.put("pi_username", property[1]);
						} else if (property[0].contains("user.role")) {
							properties.put("pi_user_role", property[1]);
						} else if (property[0].contains("file.date")) {
							properties.put("pi_file_date", property[1]);
						} else if (property[0].contains("file.timestamp")) {
							properties.put("pi_file_timestamp", property[1]);
						} else if (property[0].contains("file.description")) {
							properties.put("pi_file_description", property[1]);
						} else if (property[0].contains("mobilefile.name")) {
							properties.put("pi_mobile_file_name", property[1]);
						} else if (property[0].contains("combine.shape2d")) {
							CNativeFileHelper.setCombine2D("COMBINE2D");
						} else if (property[0].contains("file.application")) {
							properties.put("pi_application_name", property[1]);
						}
					}
					line = projectProperties.readLine();
				}
				projectProperties.close();
			} catch (IOException e) {
				Log.d("Reader", "Error reading line from file");
				try {
					projectProperties.close();
				} catch (IOException ignored) {
				}
				return null;
			}
		} catch (FileNotFoundException e) {
			Log.d("Reader", "file not found");
			return null;
		}

		if (properties.isEmpty()) {

			return null;
		} else {
			return properties;
		}
	}

	/**
	 * Splits at the first "=" only and does not trim, so "a=b=c" gives ["a", "b=c"] and "x=" gives
	 * ["x", ""].
	 */
	public static String[] extractPropertyValue(String line) {
		int indexOfEquals = line.indexOf("=");
		if (indexOfEquals == -1) {
			return null;
		}
		return new String[] { line.substring(0, indexOfEquals),
				line.substring(indexOfEquals + 1, line.length()) };
	}

	/**
	 * Returns at once; the write and the archive rewrite run on a background thread, and failures
	 * there are only printed.
	 */
	public static void addC3dmFileProperties(String zipFile,
			String c3d_username, CCloudSharedFile sharedFile) {
		ProjectInfo pi = new ProjectInfo(zipFile, c3d_username, sharedFile);
		new AppendFileToZip().execute(pi);
	}

	/**
	 * Moves the archive to ".tmp", copies each entry except one named like `file`, then appends
	 * `file` as the last entry. Copied entries keep only their names, so other entry metadata is
	 * not carried over.
	 */
	public static void addFileToExistingZip(File zipFile, File file)
			throws IOException {
		// get a temp file
		File tempFile = new File(zipFile.getAbsolutePath() + ".tmp");
		// Clears a leftover temp file so that `renameTo` can succeed.
		tempFile.delete();

		boolean renameOk = zipFile.renameTo(tempFile);
		if (!renameOk) {
			throw new RuntimeException("could not rename the file "
					+ zipFile.getAbsolutePath() + " to "
					+ tempFile.getAbsolutePath());
		}
		byte[] buf = new byte[1024];

		ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
		ZipOutputStream out = null;
		InputStream in = null;
		boolean done = false;
		try {
		out = new ZipOutputStream(new FileOutputStream(zipFile));

		ZipEntry entry = zin.getNextEntry();
		while (entry != null) {
			String name = entry.getName();
			if (!file.getName().equals(name)) {
				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(name));
				// Transfer bytes from the ZIP file to the output file
				int len;
				while ((len = zin.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
			entry = zin.getNextEntry();
		}
		// Close the streams
		zin.close();

		// Add ZIP entry to output stream.
		in = new FileInputStream(file);
		out.putNextEntry(new ZipEntry(file.getName()));
		// Transfer bytes from the file to the ZIP file
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		// Complete the entry
		out.closeEntry();
		in.close();
		// Complete the ZIP file
		out.close();
		done = true;
		} finally {
			// When any step threw, the half-written archive is dropped and the original is moved
			// back from the temp file.
			if (!done) {
				zipFile.delete();
				tempFile.renameTo(zipFile);
			}
			zin.close();
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		tempFile.delete();
	}

	/**
	 * Bundles the three inputs because `AsyncTask` passes one parameter type to `doInBackground`.
	 */
	protected static class ProjectInfo {

		public String path;
		public String username;
		public CCloudSharedFile sharedFile;

		public ProjectInfo(String path, String username,
				CCloudSharedFile sharedFile) {
			this.path = path;
			this.username = username;
			this.sharedFile = sharedFile;
		}
	}

	private static class AppendFileToZip extends
			AsyncTask<ProjectInfo, Void, Void> {

		@Override
		protected Void doInBackground(ProjectInfo... params) {
			ProjectInfo pi = params[0];

			// Puts `project.info` in the archive's folder; `path` must contain "/" or
			// `substring(0, -1)` throws, and that exception is not an `IOException`.
			String projectProperties = pi.path
					.substring(0, pi.path.lastIndexOf("/"))
					+ "/project.info";

			File newFile = new File(projectProperties);
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(
						new FileWriter(newFile));
				String newline = System.getProperty("line.separator");
				writer.append("project.name=" + pi.sharedFile.getProjectName());
				writer.append(newline);
				writer.append("project.id=" + pi.sharedFile.getProjectId());
				writer.append(newline);
				writer.append("file.name=" + pi.sharedFile.getName());
				writer.append(newline);
				writer.append("file.id=" + pi.sharedFile.getSharedFileId());
				writer.append(newline);
				writer.append("file.version=" + pi.sharedFile.getRevisionNO());
				writer.append(newline);
				writer.append("author.id=" + pi.sharedFile.getAuthorId());
				writer.append(newline);
				writer.append("author.name=" + pi.sharedFile.getAuthorName());
				writer.append(newline);
				writer.append("user.role=" + pi.sharedFile.getProjectRole());
				writer.append(newline);
				writer.append("file.date=" + pi.sharedFile.getCreated()
						.toString());
				writer.append(newline);
				writer.append("user.name=" + pi.username);
				writer.append(newline);
				writer.append("file.description="
						+ pi.sharedFile.getDescription());
				writer.append(newline);
				// The value is the shared file id and name joined by "|", stored by the reader as
				// "pi_mobile_file_name".
				writer.append("mobilefile.name=" + pi.sharedFile.getSharedFileId()
						+ "|"+pi.sharedFile.getName());
				writer.append(newline);	
				writer.append("file.application="
						+ pi.sharedFile.getApplication());
				writer.append(newline);
				// Closing flushes the text before it is zipped; the second close in `finally` has
				// no further effect.
				writer.close();

				File c3DmFile = new File(pi.path);
				addFileToExistingZip(c3DmFile, newFile);
				// Runs only after a successful rewrite, so an `IOException` leaves `project.info`
				// beside the archive.
				newFile.delete();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException ignored) {
					}
				}
			}
			return null;
		}
	}
}
