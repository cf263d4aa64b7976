package selveria.c3d.android.streamer.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CCacheHelper {
	private final static String TAG = "cache";

	/**
	 * Copies a file into a directory under the same name and keeps its modification time. That
	 * lets presentFileAndUpdatedInDirectory, which needs exact time equality, recognise the copy.
	 * Read or write errors are logged, not thrown. The directory path is returned as passed, not
	 * the new file's path.
	 */
	public static String copyFileToDirectory(String sourcePath, String destinationPath) throws IOException {
		File sourceFile = new File(sourcePath);
		File destinatioFile = new File(destinationPath);
		byte[] buffer = new byte[2048];

		long millseconds = sourceFile.lastModified();
		BufferedInputStream bin = null;
		if ((sourceFile.isFile()) && (destinatioFile.isDirectory()) && (destinatioFile.canWrite())) {
			// The name keeps its leading slash, so "/sd/m.zip" copied to "/cache" gives
			// "/cache/m.zip".
			String fileName = sourcePath.substring(sourcePath.lastIndexOf("/"), sourcePath.length());
			File newFile = new File(destinationPath + fileName);
			BufferedOutputStream bout = null;
			try {
				bout = new BufferedOutputStream(new FileOutputStream(newFile));
				bin = new BufferedInputStream(new FileInputStream(sourceFile));
				while (true) {
					int len = bin.read(buffer, 0, 2048);
					if (len == -1)
						break;
					bout.write(buffer, 0, len);
				}
				bout.flush();
				bin.close();
				bout.close();
				newFile.setLastModified(millseconds);
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (bin != null) {
					try {
						bin.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close input stream");
					}
				}
				if (bout != null) {
					try {
						bout.close();
					} catch (IOException e) {
						Log.e(TAG, "Could not close output stream");
					}
				}
			}
		} else {
			if (!destinatioFile.canWrite()) {
				Log.e(TAG, "No permission to write");
			}
		}
		return destinationPath;
	}

	/**
	 * Check if a file with the same name and the same last modification date
	 * as the given file is present in the directory or one of its
	 * subdirectories
	 * 
	 * @param filepath
	 *            Path of the file to look for
	 * @param dirpath
	 *            Directory to search in
	 * @return true if such a file exists in the directory tree
	 * */
	public static boolean presentFileAndUpdatedInDirectory(String filepath, String dirpath) throws IOException {
		// Files are checked before subdirectories, and subdirectories are searched depth first.
		// Only names are compared, so a match at any depth counts, whatever its relative path.
		List<File> directories = new ArrayList<File>();
		File file = new File(filepath);
		File directory = new File(dirpath);
		File[] files = directory.listFiles();

		for (int counter = 0; counter < files.length; counter++) {
			if (files[counter].isFile()) {
				if (equalFiles(file.getCanonicalPath(), files[counter].getCanonicalPath())) {
					Date fileLastModified = new Date(files[counter].lastModified());
					Date entityLastModified = new Date(file.lastModified());
					// Times must agree to the millisecond.
					if (fileLastModified.compareTo(entityLastModified) == 0) {
						return true;
					}
				}
			} else {
				directories.add(files[counter]);
			}
		}

		if (directories.size() > 0) {
			for (int counter = 0; counter < directories.size(); counter++) {
				if (presentFileAndUpdatedInDirectory(filepath, directories.get(counter).getCanonicalPath())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Check if a file with the same name as the zip entry, modified within two
	 * seconds of the entry's time, is present in the directory or one of its
	 * subdirectories
	 * 
	 * @param zipEntry
	 *            Entry of the zip
	 * @param dirpath
	 *            Directory to search in
	 * @return true if such a file exists in the directory tree
	 * */
	public static boolean presentZipEntryAndUpdatedInDirectory(ZipEntry zipEntry, String dirPath) throws IOException {
		List<File> directories = new ArrayList<File>();
		File directory = new File(dirPath);
		File[] files = directory.listFiles();

		for (int counter = 0; counter < files.length; counter++) {
			if (files[counter].isFile()) {
				if (equalFiles(zipEntry.getName(), files[counter].getCanonicalPath())) {
					Date fileLastModified = new Date(files[counter].lastModified());
					Date entityLastModified = new Date(zipEntry.getTime());

					long diff = fileLastModified.getTime() - entityLastModified.getTime();
					// Integer division truncates toward zero, so the tolerance is just under three
					// seconds: a 2999 ms difference gives 2 and passes, 3000 ms gives 3 and fails.
					// Zip entry times are often stored at two-second resolution, so an exact match
					// would be too strict.
					if ((diff / 1000) <= 2 && (diff / 1000) >= -2) {
						return true;
					}
				}
			} else {
				directories.add(files[counter]);
			}
		}

		if (directories.size() > 0) {
			for (int counter = 0; counter < directories.size(); counter++) {
				if (presentZipEntryAndUpdatedInDirectory(zipEntry, directories.get(counter).getCanonicalPath())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Return the file in a directory whose name matches the zip file name
	 * without its last five characters
	 * 
	 * @param zipFile
	 *            Path of the zip file
	 * @param dirPath
	 *            Directory to search in
	 * @return Path of the matching file in dirPath, or null if there is none
	 * */
	public static String zipFilePresent(String zipFile, String dirPath) {
		// Drops the last five characters and keeps the leading slash, so "/dl/model.abcd" becomes
		// "/model". This is compared with each file's name plus its slash, and only the top level
		// of dirPath is searched.
		String zipFilePath = zipFile.substring(zipFile.lastIndexOf("/"), zipFile.length() - 5);
		File directory = new File(dirPath);
		File[] files = directory.listFiles();

		for (int counter = 0; counter < files.length; counter++) {
			try {
				if (zipFilePath
						.equals(files[counter].getCanonicalPath().substring(
								files[counter].getCanonicalPath().lastIndexOf("/")))) {
					return files[counter].getCanonicalPath();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return null;
	}

	/**
	 * Check if all zip entries are present in a directory at a certain path
	 * 
	 * @param zipPath
	 *            Path to the zip
	 * @param extractedDirPath
	 *            Path to the extracted folder
	 * */
	public static boolean presentZipEntriesAndUpdatedInExtractedFolder(String zipPath, String extractedDirPath)
			throws IOException {
		// Every non-directory entry must match somewhere in the extracted tree. An archive holding
		// only directories, or nothing, returns true.
		List<ZipEntry> missingEntries = new ArrayList<ZipEntry>();

		ZipInputStream zipArchive = new ZipInputStream(new FileInputStream(zipPath));
		try {
			for (ZipEntry zipEntry; (zipEntry = zipArchive.getNextEntry()) != null;) {

				if (zipEntry.isDirectory()) {
					// ignore directory
				} else {
					if (!presentZipEntryAndUpdatedInDirectory(zipEntry, extractedDirPath)) {
						missingEntries.add(zipEntry);
					}
				}
			}
		} finally {
			zipArchive.close();
		}

		if (missingEntries.size() > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 
	 * Compare the file names at the end of two given paths
	 * 
	 * @param filePath
	 *            First path
	 * 
	 * @param filePath2
	 *            Second path
	 * @return true if both paths end in the same file name
	 * */
	private static boolean equalFiles(String filePath, String filePath2) {

		// A path without "/" is taken as a bare name, so a zip entry name compares against a
		// file's last path segment.
		String fileNameFile1 = (filePath.contains("/")) ? filePath.substring(
				filePath.lastIndexOf("/") + 1, filePath.length()) : filePath;
		String fileNameFile2 = (filePath2.contains("/")) ? filePath2.substring(
				filePath2.lastIndexOf("/") + 1, filePath2.length()) : filePath2;

		return fileNameFile1.equals(fileNameFile2) ? true : false;

	}
}
