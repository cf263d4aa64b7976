/*
 * Wraps a Commons VFS FileObject behind the IVFSFile/IFile API, using one shared FileSystemManager
 * to resolve paths and File objects. Navigation methods (getParent, list, resolve, mkDir) wrap the
 * FileObjects they reach through the protected createVFSFile hooks, so subclasses can keep their
 * own type across a tree. Most operations catch FileSystemException, print it and return false,
 * null or an empty result instead of throwing. Equality and hashing both go through the wrapped
 * FileObject.
 */
package selveria.c3d.core.vfs;

import selveria.c3d.core.common.utils.CDirUtilities;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.vfs.CVFSException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.VFS;
import org.apache.commons.vfs.provider.local.LocalFileName;

/**
 * Represents VFS file
 * Provides an implementation of IVFSFile interface
 */
public class CVFSFile implements IVFSFile
{
    /**
     * Shared by every instance and set once by the static block below.
     */
    protected static FileSystemManager fsManager;

    static
    {
        try
        {
            // If this throws, the exception is swallowed and fsManager stays null. The path and
            // File constructors then fail with NullPointerException.
            fsManager  = VFS.getManager();
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Only stored and returned here. Nothing else in this class reads it.
     */
    private String handlerPrefix;

    protected FileObject fileObj;

    public CVFSFile(String path) throws Exception
    {
        // Resolves a URI or local path through the shared manager. Throws if it cannot be
        // resolved.
        fileObj = fsManager.resolveFile(path);
    }

    public CVFSFile(CVFSFile vf)
    {
        // Shares the same FileObject reference as vf.
        fileObj = vf.fileObj;
    }

    public CVFSFile(FileObject fileObj)
    {
        this.fileObj = fileObj;
    }

    public CVFSFile(File file) throws Exception
    {
        fileObj = fsManager.toFileObject(file);
    }

    /**
     * Returns VFS handler prefix key
     */
    public String getHandlerPrefix()
    {
        return handlerPrefix;
    }

    /**
     * Sets VFS handler prefix key
     * @param handlerPrefix  VFS handler prefix key
     */
    public void setHandlerPrefix(String handlerPrefix)
    {
        this.handlerPrefix = handlerPrefix;
    }

    /**
     * Returns VFS file path
     */
    public String getAbsolutePath()
    {
        return fileObj.getName().getPath();
    }

    /**
     * Returns VFS file canonical path
     */
    public String getCanonicalPath()
    {
        return fileObj.getName().getURI();
    }

    public String getRelativePath(IFile file)
    {
        // Returns the name of the given file relative to this one, "" when VFS cannot compute it,
        // and the literal "Error" for IFile types that do not wrap a FileObject.
        if (file instanceof CVFSFile)
        {
            CVFSFile vFile = (CVFSFile) file;
            String relPath = "";
            try
            {
                relPath = fileObj.getName().getRelativeName(vFile.fileObj.getName());
            }
            catch (Exception e)
            {
                return "";
            }
            return relPath;
        }
        return "Error";
    }

    /**
     * Returns VFS file name
     */
    public String getFileName()
    {
        FileName fn = fileObj.getName();
        String bn = fn.getBaseName();

        // An empty base name occurs for a file system root. Local roots then report their root
        // file string instead.
        if((bn.equals("") || bn==null) && fn instanceof LocalFileName)
            return ((LocalFileName)fn).getRootFile();

        return bn;
    }

    public String toString()
    {
        return getFileName();
    }

    /**
     * Returns VFS file parent
     */
    public IFile getParent()
    {
        FileObject fo = null;

        try
        {
            fo = fileObj.getParent();
        }
        catch (FileSystemException e)
        {
            // A lookup failure is only printed and is treated like having no parent, so null is
            // returned.
            e.printStackTrace();
        }

        if (fo == null)
            return null;

        // Goes through the factory hook so a subclass gets a parent of its own type.
        return createVFSFile(fo);
    }

    /**
     * Returns whether VFS file is directory
     */
    public boolean isDirectory()
    {
        return isDirectory(fileObj);
    }

    /**
     * Returns whether VFS file <code>fileObj</code> is directory
     */
    private boolean isDirectory(FileObject fileObj)
    {
        boolean res = false;

        try
        {
            FileType ft = fileObj.getType();

            // Only FOLDER counts. Missing files, plain files and lookup errors all give false.
            res = ft.equals(FileType.FOLDER);
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns list of VFS files
     */
    public IFile[] list()
    {
        return list(null);
    }

    /**
     * Returns list of VFS files based on a <code>filter</code>
     */
    public IFile[] list(String filter)
    {
        ArrayList<CVFSFile> list = new ArrayList<CVFSFile>();
        Pattern regExPattern = null;

        try
        {
            if (filter != null)
            {
                // The filter is converted by CDirUtilities.toRegExp and compiled. An invalid
                // resulting pattern escapes this method, because only FileSystemException is
                // caught.
                filter = CDirUtilities.toRegExp(filter);

                regExPattern = Pattern.compile(filter);
            }

            // Refreshes so the children reflect the current state rather than cached VFS data.
            fileObj.refresh();

            FileObject fileObj1[] = fileObj.getChildren();

            fileObj.getParent();

            list = new ArrayList<CVFSFile>();

            for (int i = 0; i < fileObj1.length; i++)
            {
                FileObject fo = fileObj1[i];

                // Base names are upper-cased before matching, so the compiled pattern is tested
                // against upper-case names.
                String fName = fo.getName().getBaseName().toUpperCase();

                // Directories are always included regardless of the filter, and a null filter
                // keeps every child.
                if (filter == null || isDirectory(fo) || regExPattern.matcher(fName).matches())
                    list.add(createVFSFile(fo));
            }
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }

        // Never null: on a listing failure, the children collected before the error are returned,
        // possibly none.
        return list.toArray(new IFile[list.size()]);
    }

    /**
     * Creates a new VFS folder
     */
    public boolean createFolder()
    {
        boolean res = true;

        try
        {
            fileObj.createFolder();
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();

            // Any failure to create the folder reports false instead of throwing.
            res = false;
        }

        return res;
    }

    /**
     * Returns whether VFS file exists
     */
    public boolean exists()
    {
        boolean res = true;

        try
        {
            res = fileObj.exists();
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();

            // A failed existence check is reported as not existing.
            res = false;
        }

        return res;
    }

    /**
     * Returns VFS file inputstream
     */
    public InputStream getInputStream() throws Exception
    {
        return fileObj.getContent().getInputStream();
    }

    /**
     * Returns VFS file outputstream
     */
    public OutputStream getOutputStream(boolean append) throws Exception
    {
        // Closes the content's open streams before opening a new output stream on the same file.
        fileObj.getContent().close();

        return fileObj.getContent().getOutputStream(append);
    }

    /**
     * Returns VFS file channel
     */
    public FileChannel getChannel() throws Exception
    {
    	// The base class offers no channel. The local-file subclass overrides this.
    	return null;
    }

    /**
     * Returns VFS file last modified time
     */
    public long getLastModifiedTime() throws Exception
    {
        return fileObj.getContent().getLastModifiedTime();
    }

    /**
     * Creates a new VFS directory under the current VFS file
     * @param name child directory absolute name
     * @return a new <code>IVFSFile</code> representing the new directory
     */
    public IVFSFile mkDir(String name) throws Exception
    {
        IVFSFile res = null;

        FileObject fo;

        // Returns null without creating anything when this is not an existing folder.
        if (isDirectory())
        {
            // The name is resolved relative to this folder, then created.
            fo = fileObj.resolveFile(name);

            fo.createFolder();

            res = createVFSFile(fo);
        }

        return res;
    }

    public void mkDir() throws Exception
    {
        // Creates the folder when it is missing or when this is not currently a folder.
        if (!fileObj.exists() || !isDirectory())
            fileObj.createFolder();
    }

    /**
     * Resolves <code>suggName</code> to a VFS file
     */
    public IVFSFile resolve(String suggName)
    {
        CVFSFile res = null;

        try
        {
            // Returns null when resolution fails.
            res = createVFSFile(fileObj.resolveFile(suggName));
        }
        catch (FileSystemException e)
        {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Returns whether <code>obj</code> is the same as the current VFS file
     */
    public boolean equals(Object obj)
    {
        // Two wrappers are equal when they wrap equal FileObjects, consistent with hashCode below.
        if (obj instanceof CVFSFile)
            return fileObj.equals(((CVFSFile) obj).fileObj);
        else
            return super.equals(obj);
    }

    public int hashCode()
    {
        return fileObj.hashCode();
    }

    /**
     * Factory hooks used by getParent, list, mkDir and resolve. Subclasses override them so the
     * wrappers they return keep the subclass type.
     */
    protected CVFSFile createVFSFile(FileObject fo)
    {
        return new CVFSFile(fo);
    }

    protected CVFSFile createVFSFile(String absFileName) throws Exception
    {
        return new CVFSFile(absFileName);
    }

    /**
     *  Renames a VFS file to a given <code>newName</code>
     */
    public void renameTo(String newName) throws Exception
    {
        // The new name is resolved against the parent folder, so a plain name renames the file in
        // place.
        FileObject destFileObj = fileObj.getParent().resolveFile(newName);

        CVFSException ve = new CVFSException();

        // The rename checks run in order: first whether VFS allows the move, then whether the
        // target already exists. Each failure throws a CVFSException with a localized message.
        if (!fileObj.canRenameTo(destFileObj))
        {
            ve.setMessage(CI18n.getString("Could not rename file"));

            throw ve;
        }

        if (destFileObj.exists())
        {
            ve.setMessage(CI18n.getString("A file with the specified name already exists"));

            throw ve;
        }
        else
            fileObj.moveTo(destFileObj);
    }

    /**
     * Deletes a VFS file (Removes all the children VFS files in case of a VFS directory)
     */
    public void delete() throws Exception
    {
        // Deletes depth-first: children are removed through list() before the folder itself.
        if (fileObj.getType() == FileType.FOLDER)
        {
            IFile[] fs = list();

            for (IFile f : fs)
                f.delete();
        }

        fileObj.delete();
    }
}
