/*
 * Lists int codes for the kinds of selection, numbered 1 to 11, as constants on an interface;
 * CSelection's type defaults to 0, which matches none of them.
 */
package selveria.c3d.graphics.selection.core.base;

/**
 * Group selection type values.
 *
 * 组选择类型枚举.
 */
public interface ISelectionType
{
    //
    // Selection
    // 选择.
    //
    public static final int PICK_SELECTION = 1;
    public static final int VOLUMETRIC_SELECTION = 2;
    public static final int MAP_SELECTION = 3;
    public static final int WINDOW_SELECTION = 4;
    public static final int QUERY_SELECTION = 5;
    public static final int BOOLEAN_SELECTION = 6;
    public static final int CLASS_SELECTION = 7;
    public static final int SINGLE_SELECTION = 8;
    public static final int HIGHLIGHT_SELECTION = 9;
    public static final int REASON_SELECTION = 10;
    /**
     * Codes run without gaps from 1, so this is the largest.
     */
    public static final int DRAWING_SELECTION = 11;
}
