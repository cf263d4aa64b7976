/*
 * Queries the project_relations table for drawing entries and removes a drawing from memory and
 * from storage. init resolves the collaborators from the application context and must run first,
 * because each other method uses them. The two query methods build SQL as object trees (select,
 * compare, AND and IN-subquery constraints), run them through the database engine, close the
 * result set in a finally block and wrap any failure in CImportHelperException.
 */
package selveria.c3d.core.kernel.admin.drawing;

import selveria.c3d.core.kernel.admin.base.CImportHelperException;
import selveria.c3d.core.kernel.admin.drawing.base.IImportDrawingHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CImportDrawingHelper extends CAppObject implements IImportDrawingHelper {

	/**
	 * Shared FROM source for both queries, built once per instance.
	 */
	private CSQLTable relationsTable = new CSQLTableSourceString(new CSQLTableName("project_relations",false)); 
	private IContextObject dbEngine;
	private IContextObject viewComposer;
	private IContextObject projectKernel;
	private IContextObject drawingLoadManager;
	private IContextObject log;
	private IContextObject deleteDrawingManager;
	/**
	 * Column names in the caller-supplied load table: the component id that the sub-query selects,
	 * and the parent class and parent id it filters on.
	 */
	private final String TEMP_LOAD_COMPONENT_ID = "_shape2d_id";
	private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
	private final String TEMP_LOAD_PARENT_ID = "parent_id";

	public CImportDrawingHelper() {}

	/**
	 * Looks up each collaborator by its context key and throws CObjectMissingException, named
	 * after the first one missing, as soon as a lookup returns null; lookups after the failing one
	 * are not attempted.
	 */
	public void init() throws Exception {
		super.init();
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Engine");
			throw ex;
		}

		viewComposer = getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("View Composer");
			throw ex;
		}

		projectKernel = getContextObject("PROJECT_KERNEL");
		if (projectKernel == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("PROJECT_KERNEL");
			throw ex;
		} 
		drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");

		if (drawingLoadManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DRAWING_LOAD_MANAGER");
			throw ex;
		} 

		log = getContextObject("LOG");

		if (log == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("LOG");
			throw ex;
		} 

		deleteDrawingManager = getContextObject(IDeleteDrawingManager.ID);

		if (deleteDrawingManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName(IDeleteDrawingManager.ID);
			throw ex;
		} 
	}

	/**
	 * Runs SELECT DISTINCT component FROM project_relations WHERE class = 'Drawing' AND component
	 * = filePath; the field expression fe is both the selected column and the left side of the
	 * second test. No match gives an empty array.
	 */
	public String[] getDrawingsWithDrawingFile(String filePath) throws CImportHelperException {
		IResultSet rs;
		ArrayList<String> drawingsList = new ArrayList<String>();
		try{
			CSQLSelect select = new CSQLSelect();
			select.setDistinct(true);
			CSQLFieldExpression fe = new CSQLFieldExpression(new CSQLFieldString("component"));
			select.addSelectExpresssion(fe);
			select.addFrom(relationsTable);
			CSQLFieldExpression lhsc = new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLConstantValue v1 = new CSQLVarcharValue(CSQLType.createVarChar(100));
			v1.setValue("Drawing");
			CSQLConstantExpression rhsc1 = new CSQLConstantExpression(v1);
			CSQLCompareConstraint con1 = new CSQLCompareConstraint(lhsc, CSQLComparisonOperator.EQUALS, rhsc1);
			CSQLConstantValue v2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
			v2.setValue(filePath);
			CSQLConstantExpression rhsc2 = new CSQLConstantExpression(v2);
			CSQLCompareConstraint con2 = new CSQLCompareConstraint(fe, CSQLComparisonOperator.EQUALS, rhsc2);
			select.setWhere(new CSQLAndConstraint(con1, con2));
			rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
			// The result set is closed even if reading a row throws; that exception then reaches
			// the outer catch.
			try {
				while(rs.next()) {
					drawingsList.add(rs.getString(1));
				}
			} finally {
				rs.close();
			}
		}catch(Exception ex){
			// Building, executing and reading failures all surface as one CImportHelperException
			// that keeps the cause.
			CImportHelperException e = new CImportHelperException();
			e.setMessage("Unable to retrieve the drawings from the project relations table");
			e.setPreviousException(ex);
			throw e;
		}

		return drawingsList.toArray(new String[drawingsList.size()]);
	}

	/**
	 * Unloads the drawing if it is currently loaded, then has the delete manager remove the data
	 * tied to it.
	 */
	public void deleteDrawingFile(final String drawingID) throws CImportHelperException {
		
		
		try{
			CLoadableObject drawingLoadObjects[] = ((IDrawingLoadManager)drawingLoadManager.getObject()).getLoadedDrawingObjects("Drawing");
			
			// A null array skips unloading and goes straight to the delete step.
			if(drawingLoadObjects!=null) {
				// Only the first loaded object whose component id equals drawingID is unloaded,
				// because the break ends the scan. A null component id throws here and ends up in
				// the logging catch below.
				for(CLoadableObject loadedDrawObj:drawingLoadObjects) {
					if(loadedDrawObj.getComponentID().equals(drawingID)) {
						((IDrawingLoadManager)drawingLoadManager.getObject()).unload(new CLoadableObject[] {loadedDrawObj});
						break;
					}
				}
			}
			
			// Deletion runs whether or not the drawing was found among the loaded objects.
			if(deleteDrawingManager!=null) {
				((IDeleteDrawingManager)deleteDrawingManager.getObject()).deleteDrawingRelatedData(drawingID);
			}
				
				
			}catch(Exception ex){
				// Failures are only logged; the caller is told only when logging itself fails
				try {
					((ILog)log.getObject()).showException(ex, ILog.ERROR);
				} catch (Exception e) {
					// Reached only when showing the original error fails; the logging failure, not
					// the original one, becomes the cause.
					CImportHelperException ex1 = new CImportHelperException();
					ex1.setMessage("Unable to delete old Drawing file");
					ex1.setPreviousException(e);
					throw ex1;
				}
		}
	}

	/**
	 * Builds SELECT component, relatedcomponent FROM project_relations WHERE class = 'Drawing' AND
	 * relatedcomponent IN (SELECT DISTINCT _shape2d_id FROM loadTable WHERE parent_class =
	 * parentClass AND parent_id = parentComponent) and groups related ids by drawing component.
	 * Example: rows (D1,S1), (D1,S2), (D2,S1) give {D1=[S1,S2], D2=[S1]}. The outer select is not
	 * distinct, so a repeated row repeats its id in the list; no rows give an empty map.
	 */
	public HashMap<String, ArrayList<String>> getRelatedDrawings(String parentComponent, CSQLTable loadTable, 
			String parentClass) throws CImportHelperException {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		try{
			CSQLSelect select = new CSQLSelect();
			select.addFrom(relationsTable);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
			CSQLFieldExpression lhc = new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLConstantValue v1 = new CSQLVarcharValue(CSQLType.createVarChar(100));
			v1.setValue("Drawing");
			CSQLConstantExpression rhc = new CSQLConstantExpression(v1);
			CSQLCompareConstraint comp1 = new CSQLCompareConstraint(lhc, CSQLComparisonOperator.EQUALS, rhc);

			CSQLFieldExpression lhs = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
			select.addSelectExpresssion(lhs);

			CSQLSelect subSelect = new CSQLSelect();
			CSQLFieldExpression selectExp = new CSQLFieldExpression(new CSQLFieldString(TEMP_LOAD_COMPONENT_ID));
			subSelect.addFrom(loadTable);
			subSelect.addSelectExpresssion(selectExp);
			subSelect.setDistinct(true);
			// The filter columns are resolved through loadTable itself, and the parent values are
			// bound as varchar(40) constants rather than the varchar(100) used for the class test.
			CSQLCompareConstraint compClass = new CSQLCompareConstraint(
					new CSQLFieldExpression(loadTable.getSQLField(TEMP_LOAD_PARENT_CLASS)), CSQLComparisonOperator.EQUALS, 
					new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40),parentClass)));

			CSQLCompareConstraint compId = new CSQLCompareConstraint(
					new CSQLFieldExpression(loadTable.getSQLField(TEMP_LOAD_PARENT_ID)), CSQLComparisonOperator.EQUALS, 
					new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40),parentComponent)));
			subSelect.setWhere(new CSQLAndConstraint(compClass, compId));
			CSQLInSubQueryConstraint inconstraint = new CSQLInSubQueryConstraint(lhs, subSelect);
			select.setWhere(new CSQLAndConstraint(comp1, inconstraint));

			IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
			try {
			while(rs.next()) {
				String parentID = rs.getString(1);
				String relatedID = rs.getString(2);
				// Column 1 is the drawing component and column 2 the related id, in the order the
				// select expressions were added; the first row for a drawing creates its list.
				if(map.get(parentID) == null) {
					map.put(parentID, new ArrayList<String>());
				}
				map.get(parentID).add(relatedID);
			}
			} finally {
				rs.close();
			}
		}catch(Exception ex){
			CImportHelperException e = new CImportHelperException();
			e.setPreviousException(ex);
			e.setMessage("Unable to retrieve the list of related drawings");
			throw e;
		}

		return map;
	}
}
