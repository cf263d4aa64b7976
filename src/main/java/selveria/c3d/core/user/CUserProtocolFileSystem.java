package selveria.c3d.core.user;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IProtocolFileSystem;
import com.selveria.c3d.core.resource.IProtocolIterator;
import com.selveria.c3d.core.resource.IProtocolResourceManager;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.user.IUserManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class CUserProtocolFileSystem extends CAppObject {
    /**
     * protocolIterator must be set through setProtocolIterator before any access method runs,
     * because each one calls protocolIterator.next(this) first.
     */
    class UserProtocolFileSystem implements IProtocolFileSystem {
        private String prefix;

        private String rootPath;

        /**
         * Starts as pathPrefix plus path and, once the constructor finishes, points at the user's
         * own subdirectory; every prefixed name resolves against it.
         */
        private IFile rootFile;

        private String userName;

        private IProtocolIterator protocolIterator;

        /**
         * Throws CInitializationException when the base path cannot be resolved, and creates the
         * base path under pathPrefix when it does not exist yet.
         */
        UserProtocolFileSystem(IResourceManager resourceManager, String prefix, String pathPrefix, String path,
                String _userName) throws Exception {
            this.prefix = prefix;
            this.rootFile = resourceManager.getFile(pathPrefix + path);
            this.rootPath = pathPrefix + path;
            if (rootFile == null) {
                CInitializationException initException = new CInitializationException();
                initException.setMessage(CI18n.getString("Path {0} is not accessible", path));
                throw initException;
            }

            if (!rootFile.exists()) {
                IFile parentDir = resourceManager.getFile(pathPrefix);
                resourceManager.mkDir(parentDir, path);
            }

            // use the user's own subdirectory, creating it if missing
            IFile files[] = rootFile.list();
            boolean fileFound = false;
            if (files != null) {
                // The match ignores case and accepts only directories; the loop does not stop
                // early, so with several matching entries the last one listed wins.
                for (int iIdx = 0; iIdx < files.length; iIdx++) {
                    if (files[iIdx].getFileName().equalsIgnoreCase(_userName) && files[iIdx].isDirectory()) {
                        rootFile = files[iIdx];
                        fileFound = true;
                    }
                }
            }

            // With no match the user directory is created and its handle becomes the root.
            if (!fileFound)
                rootFile = resourceManager.mkDir(rootFile, _userName);
            this.userName = _userName;
        }

        private String getUserFileName(String fileName) {
            int fileNameLength = fileName.length();
            int prefixLength = prefix.length() + 3;
            if (fileNameLength < prefixLength)
                return null;
            else if (fileName.startsWith(prefix + "://")) {
                return fileName.substring(prefixLength);
            }
            return null;
        }

        /**
         * Prefixed names are opened relative to the user directory by the next file system; any
         * other name goes to it unchanged.
         */
        public InputStream getInputStream(String fileName) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            String userFileName = getUserFileName(fileName);
            if (userFileName != null)
                return iProtocolFileSystem.getInputStream(rootFile, userFileName);
            else
                return iProtocolFileSystem.getInputStream(fileName);
        }

        /**
         * A UserFile made under this prefix is unwrapped so the next file system sees its own
         * file; any other file, including a UserFile of another prefix, is passed on as is.
         */
        public InputStream getInputStream(IFile file) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (file instanceof UserFile) {
                UserFile userFile = (UserFile)file;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    return iProtocolFileSystem.getInputStream(userFile.getOldFile());
                }
            }
            return iProtocolFileSystem.getInputStream(file);
        }

        public InputStream getInputStream(IFile dirFile, String fileName) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (dirFile instanceof UserFile) {
                UserFile userFile = (UserFile)dirFile;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    return iProtocolFileSystem.getInputStream(userFile.getOldFile(), fileName);
                }
            }
            return iProtocolFileSystem.getInputStream(dirFile, fileName);
        }

        /**
         * Same routing as the two-argument form with append set to false.
         */
        public OutputStream getOutputStream(String fileName) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            String userFileName = getUserFileName(fileName);
            if (userFileName != null)
                return iProtocolFileSystem.getOutputStream(rootFile, userFileName, false);
            else
                return iProtocolFileSystem.getOutputStream(fileName);
        }

        public OutputStream getOutputStream(String fileName, boolean append) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            String userFileName = getUserFileName(fileName);
            if (userFileName != null)
                return iProtocolFileSystem.getOutputStream(rootFile, userFileName, append);
            else
                return iProtocolFileSystem.getOutputStream(fileName, append);
        }

        public OutputStream getOutputStream(IFile file, boolean append) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (file instanceof UserFile) {
                UserFile userFile = (UserFile)file;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    return iProtocolFileSystem.getOutputStream(userFile.getOldFile(), append);
                }
            }
            return iProtocolFileSystem.getOutputStream(file, append);
        }

        public OutputStream getOutputStream(IFile dirFile, String fileName, boolean append) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (dirFile instanceof UserFile) {
                UserFile userFile = (UserFile)dirFile;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    return iProtocolFileSystem.getOutputStream(userFile.getOldFile(), fileName, append);
                }
            }
            return iProtocolFileSystem.getOutputStream(dirFile, fileName, append);
        }

        /**
         * The new folder comes back as the next file system's own file, not wrapped in a UserFile.
         */
        public IFile mkDir(IFile file, String newFolderName) throws Exception {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (file instanceof UserFile) {
                UserFile userFile = (UserFile)file;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    return iProtocolFileSystem.mkDir(userFile.getOldFile(), newFolderName);
                }
            }
            return iProtocolFileSystem.mkDir(file, newFolderName);

        }

        /**
         * A whitespace-only or empty rest returns the user directory itself. Otherwise only direct
         * children of the user directory are compared, ignoring case, so a nested rest such as
         * "a/b.txt" never matches there and is resolved by the next file system against the user
         * directory; every prefixed result is wrapped in UserFile.
         */
        public IFile getFile(String fileName) {
            String userFileName = getUserFileName(fileName);
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (userFileName == null)
                return iProtocolFileSystem.getFile(fileName);
            else if (userFileName.trim().equals("")) {
                return new UserFile(rootFile);
            } else {
                IFile files[] = rootFile.list();
                for (int iIdx = 0; iIdx < files.length; iIdx++) {
                    if (files[iIdx].getFileName().equalsIgnoreCase(userFileName)) {
                        return new UserFile(files[iIdx]);
                    }
                }
                IFile oldFile = iProtocolFileSystem.getFile(rootFile, userFileName);
                return new UserFile(oldFile);
            }
        }

        /**
         * The parameter rootFile shadows the field, so here it is the caller's directory, not the
         * user directory. Only a UserFile of this prefix yields a wrapped result; other inputs get
         * the next file system's unwrapped file.
         */
        public IFile getFile(IFile rootFile, String fileName) {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (rootFile instanceof UserFile) {
                UserFile userFile = (UserFile)rootFile;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    IFile oldFile = iProtocolFileSystem.getFile(userFile.getOldFile(), fileName);
                    return new UserFile(oldFile);
                }
            }
            return iProtocolFileSystem.getFile(rootFile, fileName);
        }

        public String getFileId(String fileName) {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            String userFileName = getUserFileName(fileName);
            if (userFileName != null) {
                return iProtocolFileSystem.getFileId(rootFile) + "_" + getFileId() + "_"
                        + iProtocolFileSystem.getFileId(userFileName);
            } else
                return iProtocolFileSystem.getFileId(fileName);
        }

        /**
         * A UserFile of this prefix gets the same three-part id, with its path relative to the
         * user directory as the last part; other files get the next file system's id.
         */
        public String getFileId(IFile file) {
            IProtocolFileSystem iProtocolFileSystem = protocolIterator.next(this);
            if (file instanceof UserFile) {
                UserFile userFile = (UserFile)file;
                if (userFile.getHandlerPrefix().equals(prefix)) {
                    String relPath = rootFile.getRelativePath(userFile.getOldFile());
                    return iProtocolFileSystem.getFileId(rootFile) + "_" + getFileId() + "_"
                            + iProtocolFileSystem.getFileId(relPath);
                }
            }
            return iProtocolFileSystem.getFileId(file);
        }

        /**
         * Returns the login this instance was built for, the middle part of every prefixed id.
         */
        public String getFileId() {
            return this.userName;
        }

        /**
         * Delegating wrapper that marks a file as produced under this prefix; handlerPrefix is
         * captured at construction and compared with prefix to decide whether to unwrap.
         */
        private class UserFile implements IFile {

            private IFile oldFile;

            private String handlerPrefix;

            public UserFile(IFile oldFile) {
                this.oldFile = oldFile;
                this.handlerPrefix = prefix;
            }

            public void delete() throws Exception {
                oldFile.delete();
            }

            public boolean exists() {
                return oldFile.exists();
            }

            public String getAbsolutePath() {
                return oldFile.getAbsolutePath();
            }

            public String getCanonicalPath() {
                return oldFile.getCanonicalPath();
            }

            /**
             * An argument that is a UserFile is unwrapped first, whatever its prefix, so the
             * relative path is computed between the two underlying files.
             */
            public String getRelativePath(IFile file) {
                if (file instanceof UserFile) {
                    return oldFile.getRelativePath(((UserFile)file).getOldFile());
                } else {
                    // Any other file is resolved against the wrapped file directly.
                    return oldFile.getRelativePath(file);
                }
            }

            public FileChannel getChannel() throws Exception {
                return oldFile.getChannel();
            }

            public String getFileName() {
                return oldFile.getFileName();
            }

            public InputStream getInputStream() throws Exception {
                return oldFile.getInputStream();
            }

            public long getLastModifiedTime() throws Exception {
                return oldFile.getLastModifiedTime();
            }

            public OutputStream getOutputStream(boolean append) throws Exception {
                return oldFile.getOutputStream(append);
            }

            /**
             * getParent, list and mkDir return the underlying files unwrapped, so navigating from
             * a UserFile leaves the prefixed view.
             */
            public IFile getParent() {
                return oldFile.getParent();
            }

            public boolean isDirectory() {
                return oldFile.isDirectory();
            }

            public IFile[] list() {
                return oldFile.list();
            }

            public IFile[] list(String postFix) {
                return oldFile.list(postFix);
            }

            public IFile mkDir(String folderName) throws Exception {
                return oldFile.mkDir(folderName);
            }

            public void mkDir() throws Exception {
                oldFile.mkDir();
            }

            public void renameTo(String newFileName) throws Exception {
                oldFile.renameTo(newFileName);
            }

            public String toString() {
                return this.oldFile.toString();
            }

            public String getHandlerPrefix() {
                return handlerPrefix;
            }

            public IFile getOldFile() {
                return this.oldFile;
            }

        }

        public void setProtocolIterator(IProtocolIterator iterator) {
            this.protocolIterator = iterator;
        }
    }

    private IContextObject userManager;

    private IContextObject protocolResourceManager;

    /**
     * Configuration read in init from the prefix, pathPrefix, path and weight attributes; these
     * stay null or 0 when no reader object is current.
     */
    private String prefix;

    private String path;

    private String pathPrefix;

    private int fileSysWeight;

    /**
     * Throws CObjectMissingException when the user manager or protocol resource manager is absent
     * from the context. A missing or non-numeric weight attribute makes Integer.parseInt throw
     * NumberFormatException.
     */
    public void init() throws Exception {
        super.init();
        this.userManager = getContextObject("USER_MANAGER");
        if (this.userManager == null) {
            CObjectMissingException objectMissXcp = new CObjectMissingException();
            objectMissXcp.setObjectName("User Manager");
            throw objectMissXcp;
        }

        this.protocolResourceManager = getContextObject("PROTOCOL_RESOURCE_MANAGER");
        if (protocolResourceManager == null) {
            CObjectMissingException objectMissXcp = new CObjectMissingException();
            objectMissXcp.setObjectName("Protocol Resource Manager");
            throw objectMissXcp;
        }
        CReaderObject readerObject = getCurrentReaderObject();
        if (readerObject != null) {
            this.prefix = readerObject.getAttribute("prefix");
            this.pathPrefix = readerObject.getAttribute("pathPrefix");
            this.path = readerObject.getAttribute("path");
            String fileSysWeightStr = readerObject.getAttribute("weight");
            this.fileSysWeight = Integer.parseInt(fileSysWeightStr);
        }
    }

    /**
     * Must run after init, which fills the userManager field and configuration used here;
     * constructing the file system creates the base and user directories if they are missing.
     */
    public void postInit() throws Exception {
        super.postInit();
        IUserManager uManager = (IUserManager)userManager.getObject();
        String login = uManager.getAuthenticatedUser().getLogin();
        IContextObject contextObject = getContextObject("RESOURCE_MANAGER");
        IResourceManager resourceManager = (IResourceManager)contextObject.getObject();
        IProtocolFileSystem userProtocolFileSystem = new UserProtocolFileSystem(resourceManager, prefix, pathPrefix,
                path, login);
        IProtocolResourceManager protocolResManager = (IProtocolResourceManager)protocolResourceManager.getObject();
        protocolResManager.registerProtocolFileSystem(userProtocolFileSystem, fileSysWeight);
    }
}
