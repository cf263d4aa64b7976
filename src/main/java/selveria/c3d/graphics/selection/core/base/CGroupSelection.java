package selveria.c3d.graphics.selection.core.base;

/**
 * Abstract class for group selection, handle/hold a group of objects.
 *
 * 组选择对象的抽象类,处理/包含一组对象.
 */
public abstract class CGroupSelection extends CSelection
{
}
