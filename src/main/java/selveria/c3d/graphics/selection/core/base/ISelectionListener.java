package selveria.c3d.graphics.selection.core.base;

/**
 * Selection listener.
 *
 * 选择集监听器.
 *
 */
public interface ISelectionListener
{
    /**
     * Notifies selection changed (objects or references change).
     *
     * 通知选择改变事件.
     */
    public void selectionChanged(CSelectionEvent event);
}
