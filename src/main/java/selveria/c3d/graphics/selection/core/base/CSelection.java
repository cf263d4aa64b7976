package selveria.c3d.graphics.selection.core.base;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.geometry.CObject;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * Selection base class,handle/hold a list of objects.
 *
 * 选择基类,处理/包含图元数组.
 */
public abstract class CSelection
{
    /**
     * selection type.
     *
     * 选择集类型.
     */
    private int type = 0;
    /**
     * indicate that this selection was disposed
     *
     * 表示此选择集被释放
     */
    private boolean disposed = false;
    /**
     * selection listeners.
     *
     * 选择集监听器.
     */
    private ArrayList<ISelectionListener> listeners;

    /**
     * Adds the listener to the collection of listeners who will be notified
     * when the current selection changes by sending it one of the messages
     * defined in the selection listener interface.
     *
     * 添加监听器通知,当选择集发生更改时，监听器将收到通知信息.
     *
     * @param listener an ISelectionListener
     */
    public synchronized void addSelectionListener(ISelectionListener listener)
    {
        // Appends at the tail. Listeners are called in list order, so this one runs after those
        // already registered.
        addSelectionListener(listener, false);
    }

    /**
     * Adds the listener to the collection of listeners who will be notified
     * when the current selection changes by sending it one of the messages
     * defined in the selection listener interface.
     *
     * 添加监听器通知,当选择集发生更改时，监听器将收到通知信息.
     *
     * @param listener an ISelectionListener
     * @param first    if true, the listener is inserted at the head of the list
     */
    public synchronized void addSelectionListener(ISelectionListener listener, boolean first)
    {
        // Special case - the first addition.
        if (listeners == null)
        {
            // The list exists only while it holds at least one listener, so the first flag makes
            // no difference for the very first entry.
            listeners = new ArrayList<>();
            listeners.add(listener);
            return;
        }

        if (first)
        {
            // Head insertion makes this listener run before all existing ones on the next event.
            // Duplicates are not checked, so a listener added twice is called twice.
            listeners.add(0, listener);
        }
        else
        {
            listeners.add(listener);
        }
    }

    /**
     * Removes the listener from the collection of selection listeners.
     *
     * 移除选择集监听器.
     *
     * @param listener the ISelectionListener to remove.
     */
    public synchronized void removeSelectionListener(ISelectionListener listener)
    {
        // no listeners registered
        if (listeners == null)
        {
            return;
        }

        // Removes only the first matching entry; a listener that was never added is ignored.
        listeners.remove(listener);

        if (listeners.size() == 0)
        {
            // Dropping the empty list keeps the rule that listeners is either null or non-empty,
            // which both fire methods test first.
            listeners = null;
        }
    }

    /**
     * Fires a Selection Changed event for all listeners on the list.
     * List is copied so that it does not change during the event (when items removed or added from the event handler)
     *
     * @param type    事件类型.
     * @param objects 被通知的图元对象.
     */
    protected void fireEvent(int type, CObject[] objects)
    {
        // On desktop, listeners run later on the AWT event thread; elsewhere they run on the
        // calling thread before fireEvent returns.
        if (CSystemChecker.isDesktopArch())
        {
            fireEventDesktop(type, objects);
        }
        else
        {
            fireEventMobile(type, objects);
        }
    }

    /**
     * 桌面环境下的事件处理.
     *
     * @param type    事件类型.
     * @param objects 被通知的图元对象.
     */
    private void fireEventDesktop(final int type, final CObject[] objects)
    {
        if (listeners == null)
        {
            return;
        }

        final ISelectionListener[] ls;

        synchronized (this)
        {
            if (listeners == null)
            {
                return;
            }
            // The copy is taken under the lock so a handler can add or remove listeners without
            // disturbing the loop. Changes made after this point do not affect who gets this
            // event.
            ls = new ISelectionListener[listeners.size()];
            listeners.toArray(ls);
        }

        // The objects array goes to the queued task by reference, so changes to it before the task
        // runs are seen by listeners.
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                CSelectionEvent event = new CSelectionEvent(CSelection.this, type, objects);

                for (int i = 0; i < ls.length; ++i)
                {
                    ls[i].selectionChanged(event);
                }
            }
        });
    }

    /**
     * 移动设备端的事件处理,事件在当前线程中立即分发,不使用EventQueue.
     *
     * @param type    事件类型.
     * @param objects 被通知的图元对象.
     */
    private void fireEventMobile(int type, CObject[] objects)
    {
        if (this.listeners == null)
        {
            return;
        }

        ISelectionListener[] ls;
        synchronized (this)
        {
            if (this.listeners == null)
            {
                return;
            }
            ls = new ISelectionListener[this.listeners.size()];
            this.listeners.toArray(ls);
        }

        // All listeners receive the same event instance.
        CSelectionEvent event = new CSelectionEvent(this, type, objects);
        for (int i = 0; i < ls.length; ++i)
        {
            ls[i].selectionChanged(event);
        }
    }

    /**
     * Disposes selection set.
     * Fire selection event with disposed event.
     *
     * 释放选择集.
     * 触发选择事件,并设定释放事件类型.
     */
    public void dispose()
    {
        // The flag is set before firing, so isDisposed() is already true for anything reacting to
        // the disposal.
        this.disposed = true;
        this.fireEvent(CSelectionEvent.SELECTION_DISPOSED, null);

        synchronized (this)
        {
            if (this.listeners != null)
            {
                this.listeners.clear();
                this.listeners = null;
            }
        }
    }

    /**
     * 判断选择集是否已被释放.
     *
     * @return 返回是否已被释放.
     */
    public boolean isDisposed()
    {
        return this.disposed;
    }

    /**
     * Gets selection type.
     *
     * 获取选择集类型.
     *
     * @return 返回选择集类型,数字值.
     */
    public int getType()
    {
        return this.type;
    }

    protected void setType(int type)
    {
        this.type = type;
    }

    /**
     * Gets a sorted set of the selected objects, or null when there are no objects.
     *
     * 获取选择图元的SET集合.
     */
    public TreeSet<CObject> getSortedObjectsSet(Comparator<CObject> comparator)
    {
        CObject[] objects = getObjects();
        if (objects == null)
        {
            return null;
        }

        // Objects the comparator treats as equal collapse into one entry, so the set can be
        // smaller than the array. An empty array gives an empty set, not null.
        TreeSet<CObject> treeSet = new TreeSet<>(comparator);
        for (int i = 0; i < objects.length; i++)
        {
            treeSet.add(objects[i]);
        }

        return treeSet;
    }

    /**
     * Returns number of objects in this selection.
     *
     * 返回选中图元的数量.
     *
     * @return Number of objects in this selection.
     */
    public abstract int getNumObjects();

    /**
     * Returns the objects of this selection set.
     *
     * 返回图元对象数组表示选择集结果.
     *
     * @return objects of this selection.
     */
    public abstract CObject[] getObjects();

    /**
     * Refreshes current selection result set.
     *
     * 刷新当前选择结果集.
     */
    public abstract void refresh();

    /**
     * Gets selection element class.Each selection has a selection class,this method returns that class.
     *
     * 获取选择元素类.每个选择集都保持一个选择类元素,返回该类型.
     *
     * @return Element class.
     */
    public abstract CClass getSelectionClass();

    /**
     * Updates the selection state of the given object in current selection object.
     *
     * 更新选择集中指定图元的选择状态.
     *
     * @param obj        图元对象.
     * @param isSelected 是否被选中.
     *
     * @return boolean.
     */
    public abstract boolean updateObjectSelection(CObject obj, boolean isSelected);
}
