/*
 * Lookup that VFS objects receive through setVFSResolver to turn a path string into a VFS file.
 */
package selveria.c3d.core.vfs;

public interface IVFSResolver {
    IVFSFile resolveVFSFile(String path);
}
