/*
 * Callback that gets a CProjectKernelEvent when project relations data changes.
 */
package selveria.c3d.core.kernel.admin.base;

public interface IProjectKernelListener {

    public void relationsDataChanged(CProjectKernelEvent event);
}
