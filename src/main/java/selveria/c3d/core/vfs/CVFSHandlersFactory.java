/*
 * Builds IVFSHandler instances by handler id for local files, FTP and jar-style layered file
 * systems. Each handler turns configuration attributes (prefix, traversable, path, and for FTP
 * also username and password) into an IVFSObject that owns virtual paths starting with
 * "<prefix>://". An object is usable only after setVFSResolver or setPath has set its root. mkDir
 * and resolveVFSFile then strip the prefix with removePrefix and resolve the rest against that
 * root. The local handler adds desktop and "My Computer" nodes, so parent navigation can climb
 * above the home directory and drive roots.
 */
package selveria.c3d.core.vfs;

import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.config.CReaderObject;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;

public class CVFSHandlersFactory
{
    public static IVFSHandler createVFSHandler(String handlerId)
    {
        // Ids are matched exactly and case-sensitively. An unknown id returns null, and a null id
        // throws NullPointerException.
        if (handlerId.equals("file"))
            return new VFSFileHandler();
        if (handlerId.equals("ftp"))
            return new VFSFtpHandler();
        if (handlerId.equals("jar"))
            return new VFSJarHandler();
        return null;
    }

    /**
     * Shared Swing file system view used by MyComputerFile to find the parent of the C drive
     * entry.
     */
    static FileSystemView fs = getSysView();
    private static FileSystemView getSysView()
    {
        return FileSystemView.getFileSystemView();
    }
    private static String removePrefix(String path, String prefix)
    {
        // Null and "" are returned unchanged.
        if (path == null || path.equals(""))
            return path;
        path = path.trim();
        if (path.equals(prefix))
            return "";

        return path.substring(prefix.length());
    }

    static class VFSFileHandler implements IVFSHandler
    {
        public IVFSObject createVFSObject(CReaderObject vObj)
        {
            String prefix = vObj.getAttribute("prefix");
            String traversable = vObj.getAttribute("traversable");
            String path = vObj.getAttribute("path");
            String filePrefix = "file://";
            // Both prefix and path are required, otherwise null is returned.
            if (prefix != null && path != null)
            {
                path = filePrefix.concat(path.equalsIgnoreCase("") ? System.getProperty("user.dir") : path);
                return new VFSFileObject(prefix, traversable, path);
            }
            return null;
        }

        public IVFSObject createVFSObject(String prefix, String traversable, String homePath)
        {
            return new VFSFileObject(prefix, traversable, homePath);
        }

        class VFSFileObject implements IVFSObject
        {
            private String prefix;
            private IVFSFile root;
            private String path;
            boolean isTraversable;
            VFSFileObject(String prefix, String traversable, String homePath)
            {
                path = homePath;
                if (!path.endsWith("/") && !path.endsWith("\\"))
                    path += "/";
                // Only "true", in any case, makes the object traversable. Null or any other value
                // confines parent navigation to the root.
                this.isTraversable = (traversable != null && traversable.equalsIgnoreCase("true"));
                // Stores the virtual prefix in the form "<prefix>://", which handlesFile and
                // removePrefix both rely on.
                this.prefix = prefix + "://";
            }

            public String protocolString()
            {
                return "file://";
            }

            public String getPrefix()
            {
                return prefix;
            }

            public boolean handlesFile(String vPath)
            {
                String prefix = this.prefix.toLowerCase();

                vPath = vPath.trim();
                vPath = vPath.toLowerCase();
                return vPath.startsWith(prefix);
            }

            public IVFSFile mkDir(String path) throws Exception
            {
                // root is null until setVFSResolver or setPath runs, so calling this earlier
                // throws NullPointerException.
                return root.mkDir(removePrefix(path, prefix));
            }

            /**
             * Home directory entry whose listing starts with the "My Computer" node
             */
            class DesktopFile extends FileVFSFile
            {
                DesktopFile() throws Exception
                {
                    // Wraps the user's home directory as reported by FileSystemView.
                    super(FileSystemView.getFileSystemView().getHomeDirectory());
                }

                public IFile[] list()
                {
                    // Inserts a MyComputerFile at index 0 ahead of the real children. If it cannot
                    // be built, only the real children are returned.
                    IFile[] files = super.list(null);
                    try
                    {
                        if (files == null)
                            return new IFile[] {new MyComputerFile()};
                        IFile[] allFiles = new IFile[files.length + 1];
                        System.arraycopy(files, 0, allFiles, 1, files.length);
                        allFiles[0] = new MyComputerFile();
                        return allFiles;
                    }
                    catch (Exception e)
                    {
                        return files;
                    }
                }

          		public IFile[] list(String filter)
                {
          			// A null filter goes through list(), so the My Computer entry appears.
          			// Filtered listings omit it.
          			if (filter == null)
          				return list();
                    return super.list(filter);
                }

                public boolean exists()
                {
                    // Reported as existing, and as having no parent, so navigation stops at this
                    // node.
                    return true;
                }

                public IFile getParent()
                {
                    return null;
                }
            }

            class MyComputerFile extends FileVFSFile
            {
                File file = fs.getParentDirectory(fs.createFileObject("C://"));
                MyComputerFile() throws Exception
                {
                    super(fs.getParentDirectory(fs.createFileObject("C://")));
                }
                public IFile[] list()
                {
                    return list(null);
                }

                public IFile[] list(String filter)
                {
                    IFile[] file1 = null;
                    try
                    {
                        // If listFiles returns null, the resulting NullPointerException is caught
                        // and null is returned instead of an array.
                        File[] files = file.listFiles();
                        Vector vector = new Vector();
                        for (int i = 0; i < files.length; i++)
                        {
                            // Each child is wrapped by path through createVFSFile(String).
                            // FileVFSFile returns null for a FileSystemException, so those
                            // children are skipped.
                            CVFSFile vfsfile = createVFSFile(files[i].getPath());
                            if (vfsfile != null)
                                vector.add(vfsfile);
                        }

                        vector.trimToSize();
                        file1 = new IFile[vector.size()];
                        vector.toArray(file1);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return file1;
                }

                public IFile getParent()
                {
                    DesktopFile desktopFile = null;

                    try
                    {
                        // Climbing above My Computer leads to the desktop node, or to null if it
                        // cannot be built.
                        desktopFile = new DesktopFile();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    return desktopFile;
                }

                public boolean exists()
                {
                    return true;
                }

                public String getFileName()
                {
                    // A fixed display name replaces the real file name.
                    return "My Computer";
                }

                public boolean isDirectory()
                {
                    return true;
                }
            }

            public IVFSFile resolveVFSFile(String path)
            {
                return root.resolve(removePrefix(path, prefix));
            }

            public void setVFSResolver(IVFSResolver vResolver) throws Exception
            {
                // Prefers the file the resolver already knows for this path. Otherwise it wraps
                // the path and creates the folder.
                root = vResolver.resolveVFSFile(path);
                if (root == null)
                {
                    root = new FileVFSFile(path);
                    root.createFolder();
                }
            }
            public void setPath(String path) throws Exception
            {
                // Replaces both the stored path and the root.
                this.path = path;
                root = new FileVFSFile(path);
                if (root.isDirectory() && !root.exists())
                    root.createFolder();
            }
            class FileVFSFile extends CVFSFile
            {
                private String name;
                FileVFSFile(FileObject fileObj)
                {
                    super(fileObj);
                }

                FileVFSFile(String fname) throws Exception
                {
                    super(fname);
                    // Only this constructor records name, which toString falls back on.
                    name = fname;
                }

                public FileVFSFile(File file) throws Exception
                {
                    super(file);
                }

                public FileChannel getChannel() throws Exception
                {
                    // Opens an input stream on the canonical path string, i.e. the file's URI.
                    return new FileInputStream(this.getCanonicalPath()).getChannel();
                }

                public IFile getParent()
                {
                    // A non-traversable object does not climb above its root: the root reports no
                    // parent.
                    if (!isTraversable)
                        if (this.equals(root))
                            return null;
                    // The cast holds because the overridden createVFSFile makes CVFSFile.getParent
                    // return a FileVFSFile.
                    FileVFSFile vFile = (FileVFSFile) super.getParent();
                    try
                    {
                        DesktopFile desktopFile = new DesktopFile();
                        // A parent equal to the home directory is returned as a DesktopFile, so
                        // listing it includes My Computer.
                        if (vFile != null && vFile.fileObj.equals(desktopFile.fileObj))
                            return desktopFile;
                    }
                    catch (Exception exception)
                    {

                    }
                    // On Windows, a file with no parent (a drive root) gets My Computer as its
                    // parent. Elsewhere null is returned.
                    if(vFile==null && isWindows())
                    {
                        try
                        {
                            return new MyComputerFile();
                        }
                        catch (Exception ex)
                        {
                            return null;
                        }
                    }
                    return vFile;
                }
                protected CVFSFile createVFSFile(FileObject fo)
                {
                   return new FileVFSFile(fo);
               }

                protected CVFSFile createVFSFile(String absFileName) throws Exception
                {
                    try
                    {
                        // A FileSystemException while resolving yields null, which MyComputerFile
                        // uses to skip entries.
                        return new FileVFSFile(absFileName);
                    }
                    catch(FileSystemException e)
                    {

                    }
                    return null;
                }

                public String toString()
                {
                    String nameFromToString = super.toString();
                    // Falls back to the constructor's path string when the file name is null or
                    // empty.
                    if (nameFromToString == null || nameFromToString.equals(""))
                        return name;
                    return super.toString();
                }
            }
        }

        private boolean isWindows()
        {
          // True when os.name contains "windows" in any case.
          return System.getProperty("os.name").toLowerCase().indexOf("windows") > -1;
        }
    }

    static class VFSFtpHandler implements IVFSHandler
    {
        public IVFSObject createVFSObject(CReaderObject vObj)
        {
            String prefix = vObj.getAttribute("prefix");
            String traversable = vObj.getAttribute("traversable");
            String path = vObj.getAttribute("path");
            String usrName = vObj.getAttribute("username");
            String pass = vObj.getAttribute("password");
            String filePrefix = "ftp://";
            // All four attributes are required, otherwise null is returned.
            if (prefix != null && path != null && usrName != null && pass != null)
            {
                path = filePrefix.concat(usrName.concat(":").concat(pass).concat("@").concat(path));
                return new VFSFtpObject(prefix, traversable, path);
            }
            return null;
        }

        public IVFSObject createVFSObject(String prefix, String traversable, String path)
        {
            return new VFSFtpObject(prefix, traversable, path);
        }

        class VFSFtpObject implements IVFSObject
        {
            private String prefix;
            private IVFSFile root;
            private String path;

            VFSFtpObject(String prefix, String traversable, String path)
            {
                this.path = path;
                // Adds a trailing separator as the local handler does. The traversable value is
                // not stored.
                if (!this.path.endsWith("/") && !this.path.endsWith("\\"))
                    this.path += "/";
                this.prefix = prefix + "://";

            }

            public String protocolString()
            {
                return "ftp://";
            }

            public String getPrefix()
            {
                return prefix;
            }

            public boolean handlesFile(String fname)
            {
                String prefix = this.prefix.toLowerCase();

                fname = fname.trim();
                fname = fname.toLowerCase();
                return fname.startsWith(prefix);
            }

            public IVFSFile mkDir(String path) throws Exception
            {
                return root.mkDir(removePrefix(path, prefix));
            }

            public IVFSFile resolveVFSFile(String fname)
            {
                return root.resolve(removePrefix(fname, prefix));
            }

            public void setVFSResolver(IVFSResolver vResolver) throws Exception
            {
                // create the file if it does not already exist
                root = vResolver.resolveVFSFile(path);
                if (root == null)
                {
                    // When the resolver has no file for the path, it is wrapped and created as a
                    // folder. CVFSFile.createFolder only prints failures.
                    root = new CVFSFile(path);
                    root.createFolder();
                }

            }

            public void setPath(String path) throws Exception
            {
                this.path = path;
                // create the file if it does not already exist
                root = new CVFSFile(path);
                // Unlike the local handler, this always attempts the folder creation.
                root.createFolder();
            }

        }
    }

    static class VFSJarHandler implements IVFSHandler
    {
        public IVFSObject createVFSObject(CReaderObject vObj)
        {
            String prefix = vObj.getAttribute("prefix");
            String traversable = vObj.getAttribute("traversable");
            String path = vObj.getAttribute("path");
            String filePrefix = "file://";
            if (prefix != null && path != null)
            {
                path = filePrefix.concat(path);
                return new VFSJarObject(prefix, traversable, path);
            }
            return null;
        }

        public IVFSObject createVFSObject(String prefix, String traversable, String path)
        {
            return new VFSJarObject(prefix, traversable, path);
        }

        class VFSJarObject implements IVFSObject
        {
            private String prefix;
            private IVFSFile root;
            private String path;

            VFSJarObject(String prefix, String traversable, String path)
            {
                this.path = path;
                // The prefix takes the same "<prefix>://" form that handlesFile and removePrefix
                // expect.
                this.prefix = prefix + "://";

            }

            public String protocolString()
            {
                return "file://";
            }

            public String getPrefix()
            {
                return prefix;
            }

            public boolean handlesFile(String fname)
            {
                String prefix = this.prefix.toLowerCase();

                fname = fname.trim();
                fname = fname.toLowerCase();
                return fname.startsWith(prefix);
            }

            public IVFSFile mkDir(String path) throws Exception
            {
                return root.mkDir(removePrefix(path, prefix));
            }

            public IVFSFile resolveVFSFile(String fname)
            {
                return root.resolve(removePrefix(fname, prefix));
            }

            public void setVFSResolver(IVFSResolver vResolver) throws Exception
            {
                root = vResolver.resolveVFSFile(path);
                if (root == null)
                    root = new JarVFSFile(path);
                // Any CVFSFile root, including a freshly built JarVFSFile, is rewrapped sharing
                // the same FileObject, then layered. A resolver result that is some other IVFSFile
                // type is kept as it is.
                if (root instanceof CVFSFile)
                {
                    root = new JarVFSFile((CVFSFile)root);
                    ((JarVFSFile)root).createFileSystem();
                }
            }

            public void setPath(String path) throws Exception
            {
                this.path = path;
                // The new root is layered immediately, so later resolves work inside the archive's
                // file system.
                root = new JarVFSFile(path);
                ((JarVFSFile)root).createFileSystem();
            }

            class JarVFSFile extends CVFSFile
            {
                JarVFSFile(FileObject fileObj)
                {
                    super(fileObj);
                }

                JarVFSFile(String fname) throws Exception
                {
                    super(fname);
                }

                JarVFSFile(CVFSFile fname)
                {
                    super(fname);
                }

                public void createFileSystem()
                {
                    try
                    {
                        // Replaces the wrapped file with the root of a layered file system built
                        // on it, e.g. the contents of a jar. On failure the error is printed and
                        // the original FileObject is kept.
                        fileObj = fsManager.createFileSystem(fileObj);
                    }
                    catch (FileSystemException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
