/*
 * Contract that CImportDrawingHelper implements: find drawings for a file path, delete one
 * drawing, and map drawings to related ids selected through a caller-supplied load table.
 */
package selveria.c3d.core.kernel.admin.drawing.base;

import selveria.c3d.core.kernel.admin.base.CImportHelperException;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;
import java.util.HashMap;

public interface IImportDrawingHelper {

	public static final String ID = "IMPORT_DRAWING_HELPER";
	
	public String[] getDrawingsWithDrawingFile(String filePath) throws CImportHelperException;
	
	public void deleteDrawingFile(String drawingID) throws CImportHelperException;
	
	public HashMap<String, ArrayList<String>> getRelatedDrawings(String comp, CSQLTable table, String parentClass) throws CImportHelperException;
	
}
