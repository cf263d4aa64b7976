/*
 * Contract for deleting the stored data of one or more drawing components, optionally scoped by
 * drawing class, and for notifying registered IDeleteDrawingManagerListener instances through the
 * fireDeleteEvent overloads.
 */
package selveria.c3d.core.kernel.admin.drawing;

import java.util.ArrayList;
import java.util.List;

public interface IDeleteDrawingManager {		
	
	/**
	 * Context key; CImportDrawingHelper.init looks the manager up under this key.
	 */
	public static final String ID = "DELETE_DRAWING_MANAGER";
	
	public void deleteDrawingRelatedData(String drawingComponent) throws Exception;
	
	public void deleteDrawingsRelatedData(ArrayList<String> drawingComponents) throws Exception;
	
	public void deleteDrawingRelatedData(String drawingClass, String drawingComponent) throws Exception;
	
	public void deleteDrawingsRelatedData(ArrayList<String> drawingComponents, String drawingClass) throws Exception;
	
	public void addDeleteDrawingManagerListener(IDeleteDrawingManagerListener listener);
	
	public void removeDeleteDrawingManagerListener(IDeleteDrawingManagerListener listener);
	
	public void fireDeleteEvent();
	
	public void fireDeleteEvent(String modelID);
	
	public void fireDeleteEvent(List<String> modelID);
	
}
