package selveria.c3d.graphics.selection.core.base;

/**
 * Selection manager listener.
 *
 * 选择管理器监听器.
 */
public interface ISelectionManagerListener
{
    /**
     * evt.getObjects() queries the selection at call time and is null when the event has no
     * selection.
     */
    public void selectionChanged(CSelectionManagerEvent evt);
}
