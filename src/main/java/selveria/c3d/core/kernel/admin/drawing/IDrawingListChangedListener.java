/*
 * Callback that receives an integer event type when a drawing list changes.
 */
package selveria.c3d.core.kernel.admin.drawing;

public interface IDrawingListChangedListener {
	public void drawingListChanged(int eventType);
}
