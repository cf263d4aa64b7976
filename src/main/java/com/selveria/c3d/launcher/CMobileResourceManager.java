/*
 * Maps resource names and IFile handles onto the local file system, rooted at the working
 * directory captured at construction. String paths resolve against rootDirectory, and IFile
 * arguments must be AppFile instances, whose wrapped File is used directly. Any other IFile type
 * is rejected with an IOException. Streams are plain file streams, and the encode/decode hooks
 * pass them through unchanged. The inner AppFile class reads the outer rootDirectory to decide
 * where parent walks stop and how absolute paths are shortened, so it only works alongside its
 * enclosing manager.
 */
package com.selveria.c3d.launcher;

import selveria.c3d.core.common.utils.CDirUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Vector;
import java.util.regex.Pattern;

class CMobileResourceManager extends CAppObject implements IResourceManager {
    /**
     * Set once in the constructor and never reassigned in the shown code; every string lookup and
     * every root comparison in AppFile depends on it.
     */
    File rootDirectory;
    IContextObject resourceManager;
    IContextObject exceptionManager;

    public CMobileResourceManager() {
        String rootPath = System.getProperty("user.dir");
        // A trailing separator is appended, so a working directory of "/home/app" becomes
        // "/home/app/" before it is wrapped in a File.
        if (rootPath != null && (!rootPath.endsWith(File.separator))) {
            rootPath += File.separator;
        }
        this.rootDirectory = new File(rootPath);

    }

    /**
     * super.preInit runs first so that getContextObject can resolve the two entries by their
     * string keys.
     */
    public void preInit(IContextManager contextManager) throws Exception {
        super.preInit(contextManager);
        this.resourceManager = getContextObject(
                "RESOURCE_MANAGER");

        this.exceptionManager = getContextObject(
                "EXCEPTION_MANAGER");
    }

    /**
     * The encoding flag has no effect; both overloads open the same raw stream.
     */
    public InputStream getInputStream(String name, boolean encoding)
            throws Exception {
        return getInputStream(name);
    }

    /**
     * Gets an inputstream to read from the file
     */
    public InputStream getInputStream(String name)
            throws Exception {
        // Returns null instead of throwing when no root is set; a missing file surfaces as the
        // FileNotFoundException from FileInputStream.
        if (this.rootDirectory == null) {
            return null;
        }
        File inputFile = new File(this.rootDirectory, name);
        return new FileInputStream(inputFile);
    }

    public InputStream getInputStream(IFile file)
            throws Exception {
        // Only AppFile carries a real File, so other IFile implementations fail here with an
        // IOException naming the file.
        if (!(file instanceof AppFile)) {
            throw new IOException("can't read file " + file.getFileName());
        }
        return new FileInputStream(((AppFile) file).file);
    }


    public InputStream getInputStream(IFile parent, String filename)
            throws Exception {
        if (!(parent instanceof AppFile)) {
            throw new IOException("can't read file " + filename);
        }
        File file = new File(((AppFile) parent).file, filename);
        return new FileInputStream(file);
    }

    /**
     * Get an Output stream to write to a file
     */
    public OutputStream getOutputStream(String name) throws Exception {
        return getOutputStream(name, false);
    }

    /**
     * With append true, existing content is kept and writes go to the end. A null name or root
     * yields null rather than a stream.
     */
    public OutputStream getOutputStream(String name, boolean append)
            throws Exception {

        if (this.rootDirectory == null || name == null)
            return null;

        File outputFile = new File(this.rootDirectory, name);
        return new FileOutputStream(
                outputFile.getPath(), append);
    }


    public OutputStream getOutputStream(IFile file, boolean append)
            throws Exception {
        if (!(file instanceof AppFile)) {
            throw new IOException("can't save file " + file.getFileName());
        }
        return new FileOutputStream(
                ((AppFile) file).file, append);
    }


    public OutputStream getOutputStream(IFile parent, String filename, boolean append)
            throws Exception {
        if (!(parent instanceof AppFile)) {
            throw new IOException("can't save file " + filename);
        }
        return new FileOutputStream(
                new File(((AppFile) parent).file, filename),
                append);
    }

    /**
     * A null parent also fails the instanceof test, so both cases give the same "no parent" error.
     */
    public IFile mkDir(IFile parent, String dirName)
            throws Exception {
        if ((parent == null) || !(parent instanceof AppFile)) {
            throw new IOException("Error creating directory: no parent directory");
        }
        AppFile appFile = (AppFile) parent;
        if (!appFile.isDirectory()) {
            throw new IOException(CI18n.getString("Error creating directory on the local disk: the parent should be a directory"));
        }
        File dir = new File(appFile.file, dirName);
        // Existing directories and existing plain files are rejected with distinct messages before
        // anything is created.
        if (dir.exists() && dir.isDirectory()) {
            throw new IOException("directory already exists");
        } else if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("file already exists");
        }
        // mkdirs also creates intermediate levels, so dirName "a/b" under an empty parent creates
        // both. The re-check below returns null when creation did not produce a directory.
        dir.mkdirs();
        File newDir = new File(appFile.file, dirName);
        if (newDir.exists() && newDir.isDirectory()) {
            return new AppFile(newDir);
        }
        return null;
    }

    public Object loadClass(String className) throws Exception {
        return appLoadClass(className);
    }

    public Object loadAddonClass(String className, String resourceId) throws Exception {
        return appLoadClass(className);
    }

    /**
     * Needs an accessible no-argument constructor. Both public loaders route here, and
     * loadAddonClass does not use resourceId.
     */
    private Object appLoadClass(String className) throws Exception {
        return Class.forName(className).newInstance();
    }

    /**
     * Strips every leading slash or backslash, so "//\data/x" becomes "data/x" and is then
     * resolved under rootDirectory by getFile.
     */
    private String getRelativePath(String absPath) {
        String s = absPath;

        while (s.startsWith("/") || s.startsWith("\\")) {
            s = s.substring(1);
        }

        return s;
    }

    public IFile getFile(String path) {
        File file = new File(this.rootDirectory, getRelativePath(path));
        return new AppFile(file);
    }

    /**
     * The cast is unchecked, so a non-AppFile parent throws ClassCastException.
     */
    public IFile getFile(IFile parentDir, String childName) {
        File file = new File(((AppFile) parentDir).file, childName);
        return new AppFile(file);
    }

    public OutputStream decodeOutputStream(OutputStream in) throws Exception {
        return in;
    }

    public InputStream encodeInputStream(InputStream in) throws Exception {
        return in;
    }

    /**
     * Callers must expect null from both of these accessors.
     */
    public IClipboard getClipboard() {
        return null;
    }

    public IPrinterJob getPrinterJob() {
        return null;
    }

    /**
     * A non-static inner class, so each instance can compare against the enclosing manager's
     * rootDirectory.
     */
    class AppFile implements IFile {
        File file;

        AppFile(File file) {
            this.file = file;
        }

        /**
         * Opens a fresh FileInputStream each call; the channel is read-only, and closing it also
         * closes that stream.
         */
        public FileChannel getChannel() throws Exception {
            FileInputStream fis = new FileInputStream(this.file);
            return fis.getChannel();
        }


        public boolean isDirectory() {
            return this.file.isDirectory();
        }

        public IFile getParent() {
            // File.equals compares abstract paths, not canonical ones, so upward walks stop with
            // null only on a path spelled like the root.
            if (this.file.equals(rootDirectory)) {
                return null;
            }
            File parent = this.file.getParentFile();
            return new AppFile(parent);
        }

        public IFile[] list() {
            return this.list(null);
        }

        /**
         * A null name lists every entry; otherwise the mask is turned into a regex by
         * CDirUtilities.toRegExp. listFiles gives null when this is not a directory or on an I/O
         * error, and that null is returned as is.
         */
        public IFile[] list(String name) {
            Vector array = new Vector(10, 5);
            File[] list = this.file.listFiles(new Filter(name));

            if (list == null) {
                return null;
            }
            for (int i = 0; i < list.length; i++) {
                array.addElement(new AppFile(list[i]));
            }
            IFile[] fileList = new IFile[list.length];
            array.copyInto(fileList);
            return fileList;
        }

        public String getFileName() {
            return this.file.getName();
        }

        /**
         * Returns "" when canonicalisation fails and "Error" when the argument is not an AppFile.
         */
        public String getRelativePath(IFile file) {
            if (file instanceof AppFile) {
                AppFile appFile = (AppFile) file;
                try {
                    String currentDirPath = this.file.getCanonicalPath();
                    String filePath = appFile.file.getCanonicalPath();
                    // The check is a prefix test on canonical paths that must end at a separator,
                    // so for this at /a/b the file /a/b/c/d.txt yields "/c/d.txt", while anything
                    // outside it comes back as its full canonical path.
                    if (filePath.startsWith(currentDirPath)
                            && (filePath.length() == currentDirPath.length()
                            || currentDirPath.endsWith(File.separator)
                            || filePath.startsWith(File.separator, currentDirPath.length()))) {
                        int i = currentDirPath.length();
                        int j = filePath.length();
                        return filePath.substring(i, j);
                    } else {
                        return filePath;
                    }
                } catch (Exception e) {
                    return "";
                }
            }
            return "Error";
        }

        public String getCanonicalPath() {
            try {
                return "file:///" + this.file.getCanonicalPath();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The root itself maps to "". Any other file has the root's canonical length cut off the
         * front, so with root "/home/app", "/home/app/data/x.txt" gives "/data/x.txt". A path
         * shorter than the root makes substring throw, and the catch turns that into "".
         */
        public String getAbsolutePath() {
            if (this.file.equals(rootDirectory)) {
                return "";
            }
            try {
                String currentDirPath = this.file.getCanonicalPath();
                int i = rootDirectory.getCanonicalPath().length();
                int j = currentDirPath.length();
                return currentDirPath.substring(i, j);
            } catch (Exception e) {
                return "";
            }
        }

        public String toString() {
            return this.getFileName();
        }

        public boolean equals(Object o) {
            // Two handles are equal when their wrapped Files have the same abstract path.
            if (o instanceof AppFile) {
                return ((AppFile) o).file.equals(this.file);
            } else {
                return super.equals(o);
            }
        }


        public void delete() throws Exception {
            this.file.delete();
        }

        public boolean exists() {
            return this.file.exists();
        }

        public OutputStream getOutputStream(boolean append) throws Exception {
            return new FileOutputStream(this.file, append);
        }

        /**
         * Joins with "/" and creates only one level. It returns a handle whether or not mkdir
         * succeeded, so exists() confirms the result; a non-directory receiver gives null.
         */
        public IFile mkDir(String newDir) throws Exception {

            if (this.file.isDirectory()) {

                File file = new File(this.file.getAbsolutePath() + "/" + newDir);
                file.mkdir();
                return new AppFile(file);
            } else {
                return null;
            }
        }

        public void mkDir() throws Exception {
            // Uses mkdir, not mkdirs, so this fails silently when the parent directory is missing.
            if (!this.file.exists() || !this.file.isDirectory()) {
                this.file.mkdir();
            }
        }

        public InputStream getInputStream() throws Exception {
            return new FileInputStream(this.file);
        }

        public long getLastModifiedTime() throws Exception {
            // File.lastModified returns 0 for a missing file instead of throwing.
            return this.file.lastModified();
        }

        public void renameTo(String newname) throws Exception {
        }

        class Filter implements FileFilter {
            private Pattern pattern = null;

            public Filter(String mask) {
                if (mask != null) {
                    mask = CDirUtilities.toRegExp(mask);
                    this.pattern = Pattern.compile(mask);
                }
            }

            /**
             * Uses matches, so the regex must cover the whole file name, not just a part of it.
             */
            public boolean accept(File file) {
                String fileName = file.getName();
                return ((this.pattern == null) || this.pattern.matcher(fileName).matches());
            }
        }
    }
}
