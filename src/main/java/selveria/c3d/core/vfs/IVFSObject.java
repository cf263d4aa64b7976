/*
 * A VFS location that reports which paths it handles, resolves files under them, and can be
 * re-pointed with setPath.
 */
package selveria.c3d.core.vfs;

public interface IVFSObject {
    IVFSFile resolveVFSFile( String path );

    boolean handlesFile(String path);

    String getPrefix();

    void setVFSResolver( IVFSResolver p) throws Exception;

    void setPath(String path) throws Exception;

    IVFSFile mkDir( String path ) throws Exception;

}
