/*
 * Callback for delete notifications: with no arguments, for a list of drawing components, or for
 * one.
 */
package selveria.c3d.core.kernel.admin.drawing;

import java.util.List;

public interface IDeleteDrawingManagerListener {		
	public void drawingsDeleted();
	
	public void drawingsDeleted(final List<String> drawingComponents);
	
	public void drawingDeleted(final String drawingComponent);
	
}
