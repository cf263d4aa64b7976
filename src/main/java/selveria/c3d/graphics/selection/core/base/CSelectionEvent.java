package selveria.c3d.graphics.selection.core.base;

import com.selveria.c3d.core.geometry.CObject;

/**
 * Selection event.
 *
 * 选择事件.
 */
public class CSelectionEvent
{
    //
    // Constants
    // 常量.
    //
    /**
     * Objects were added to selection.
     *
     * 图元对象被添加到选择集中.
     */
    public static final int OBJECTS_ADDED = 0;
    /**
     * Objects were removed from selection.
     *
     * 图元对象被从选择集移除.
     */
    public static final int OBJECTS_REMOVED = 1;
    /**
     * Selection changed.
     *
     * 选择集改变事件.
     */
    public static final int SELECTION_CHANGED = 10;
    /**
     * Selection disposed.
     *
     * 选择集释放事件.
     */
    public static final int SELECTION_DISPOSED = 11;

    //
    // Members
    // 成员.
    //
    /**
     * selection object affected.
     *
     * 被影响的选择集对象.
     */
    private CSelection selection;
    /**
     * event type.
     *
     * 事件类型;
     */
    private int type;
    /**
     * objects related to the event; may be null.
     *
     * 事件相关的图元对象数组;可能为null
     */
    private CObject[] objects;

    /**
     * Create a selection event for the specific selection.
     *
     * 为指定的选择集对象创建事件.
     */
    public CSelectionEvent(CSelection selection, int type, CObject[] objects)
    {
        // The objects array is kept by reference, not copied. The disposal event passes null here.
        this.type = type;
        this.objects = objects;
        this.selection = selection;
    }

    /**
     * Gets the CSelection related to this event.
     *
     * 获取被事件影响的选择集.
     */
    public CSelection getSelection()
    {
        return this.selection;
    }

    /**
     * Gets event type.
     *
     * 获取选择事件的类型.
     */
    public int getType()
    {
        return this.type;
    }

    /**
     * Gets objects related to this event; this method might return null.
     *
     * 获取被事件影响的图元们.
     */
    public CObject[] getObjects()
    {
        // Returns the stored array itself, so every listener shares it with the sender and each
        // other.
        return this.objects;
    }
}
