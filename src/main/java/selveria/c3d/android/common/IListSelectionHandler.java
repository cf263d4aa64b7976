/*
 * Callback that receives the string value a user picked from a list.
 */
package selveria.c3d.android.common;

public interface IListSelectionHandler {
    void selectionPerformed(String selectedValue);
}
