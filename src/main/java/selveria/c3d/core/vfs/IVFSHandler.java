/*
 * Creates VFS objects for a protocol, either from explicit prefix, traversable and path values or
 * from a configuration element.
 */
package selveria.c3d.core.vfs;

import com.selveria.c3d.core.resource.config.CReaderObject;

public interface IVFSHandler {

    public IVFSObject createVFSObject(String prefix, String traversable, String path);
    public IVFSObject createVFSObject(CReaderObject obj);

}
