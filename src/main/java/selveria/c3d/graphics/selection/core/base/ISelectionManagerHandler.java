package selveria.c3d.graphics.selection.core.base;

/**
 * Selection command handler interface.
 *
 * 选择命令处理接口.
 */
public interface ISelectionManagerHandler
{
    /**
     * evt.getType() is SELECTION_ACTIVATED (1) or SELECTION_DEACTIVATED (2), paired with the
     * command name.
     */
    public void selectionCommandChanged(CSelectionCommandEvent evt);
}
