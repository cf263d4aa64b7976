/*
 * File type for the VFS that can resolve child paths, create folders and carry its handler's
 * prefix.
 */
package selveria.c3d.core.vfs;

import com.selveria.c3d.core.resource.IFile;

public interface IVFSFile extends IFile {
    IVFSFile resolve(String path);
    void setHandlerPrefix(String prefix);
    String getHandlerPrefix();
    boolean createFolder();
    IVFSFile mkDir(String path) throws Exception;
}
