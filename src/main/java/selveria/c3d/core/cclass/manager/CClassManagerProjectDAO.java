/*
 * Project variant of the class-data DAO that writes each change through the XML binder as it
 * happens, not on catalog write. Its catalog handler reads classes on read, applies security on
 * postRead, removes a timeline's classes on delete and resets on free; write does nothing.
 * Timeline deletion queries the class table through the database engine. It then splits the ids
 * with the tables deletion manager into ids to delete and ids passed to
 * updateTableWithNewTimeline, notifies handlers and issues one DELETE. init resolves the engine
 * and the deletion manager after the base collaborators.
 */
package selveria.c3d.core.cclass.manager;

import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITablesDeletionManager;

import java.util.ArrayList;

public class CClassManagerProjectDAO extends CClassManagerDAO
{
	private IDBEngine dbEngine;
	private ITablesDeletionManager tablesDeletionManager;
	
	//---------------------------------------------------------------------------------------
	//IObject
	//---------------------------------------------------------------------------------------
	@Override
	public void init() throws Exception
	{
		super.init();
		
		dbEngine = getObject(IDBEngine.class);
		tablesDeletionManager = getObject(ITablesDeletionManager.class);
	}
	
	//---------------------------------------------------------------------------------------
	//Catalog Handler
	//---------------------------------------------------------------------------------------
	@Override
	protected void addCatalogHandler()
	{
		// Replaces the base handler, so catalog write no longer calls saveData, while postRead and
		// delete now do work.
		catalog.addCatalogHandler(new projectClassCatalogHandler(), 40);
	}
	
	private class projectClassCatalogHandler implements ICatalogHandler
	{
		@Override
		public void read() throws Exception 
		{
			//read the classes
			readData();
		}
		
		@Override
		public void preRead() throws Exception {}

		@Override
		public void postRead() throws Exception 
		{
			//apply security
			applySecurity();
		}

		@Override
		public void write() throws Exception {}
		
		@Override
		public void preWrite() throws Exception {}

		@Override
		public void postWrite() throws Exception{}

		@Override
		public void delete(String timelineKey) throws Exception 
		{
			//delete this timeline's classes
			deleteTimelineObjects(timelineKey);
		}

		@Override
		public void free() throws Exception 
		{
			reset();
		}

		@Override
		public void preFree() throws Exception {}

		@Override
		public void postFree() throws Exception {}
	}
	
	//---------------------------------------------------------------------------------------
	//IManagerDAO
	//---------------------------------------------------------------------------------------
	@Override
	public CClassData createClassData(String cclassKey, String name, String description, boolean isImported) throws Exception
	{
		// The base call puts the data in the map before saving, so if the save fails the exception
		// is thrown with the entry already in the map.
		CClassData cdata = super.createClassData(cclassKey, name, description, isImported);
		try
		{
			Object[] objs = new Object[1];
			objs[0] = cdata;
			xmlModuleBinder.save(m_bindableObject, objs);
		}
		catch (Exception e)
		{
			CClassManagerException ccme = new CClassManagerException();
			ccme.setMessage(CI18n.getString("Error Saving Classes")); //$NON-NLS-1$
			ccme.setPreviousException(e);
			throw ccme;
		}
		
		return cdata;
	}
	
	@Override
	public void deleteClassData(CClassData cclassData) throws Exception
	{
		try
		{
			Object[] objs = new Object[1];
			objs[0] = cclassData;
			// Map removal waits until the binder delete succeeds, so on failure the map is
			// unchanged.
			xmlModuleBinder.delete(m_bindableObject, objs);
		}
		catch (Exception e)
		{
			CClassManagerException ccme = new CClassManagerException();
			ccme.setMessage(CI18n.getString("Error Deleting Classes")); //$NON-NLS-1$
			ccme.setPreviousException(e);
			throw ccme;
		}
		
		super.deleteClassData(cclassData);
	}
	
	/**
	 * Removes all the classes in the class table for the given timeline
	 */
	private void deleteTimelineObjects(String timelineKey) throws Exception
	{
		try
		{
			// Returns quietly when the catalog has no SQL table for the class key or the engine
			// reports no matching table, so a missing table is not treated as an error.
			CSQLTableName tableName = catalog.getSQLTableName(m_tableKey);
			if (tableName == null)
				return;
			
			String[] tables = dbEngine.getTableNames(tableName.getTableName(), 3);
			if (tables == null || tables.length == 0)
				return;
			
			//get the id's
			CSQLFieldString fieldString = new CSQLFieldString("timeline_id");
			CSQLFieldExpression timelineFieldExpression = new CSQLFieldExpression(fieldString);
			
			CSQLFieldString fieldString2 = new CSQLFieldString("id");
			CSQLFieldExpression idFieldExpression = new CSQLFieldExpression(fieldString2);
			
			CSQLTableSourceString existingTableSource = new CSQLTableSourceString(tableName);
			// Builds SELECT DISTINCT id FROM the class table WHERE timeline_id equals the timeline
			// key.
			CSQLSelect select = new CSQLSelect();
			select.setDistinct(true);
			select.addSelectExpresssion(idFieldExpression);
			select.addFrom(existingTableSource);
			
			CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(150));
			value.setValue(timelineKey);
			CSQLConstantExpression constantExpression = new CSQLConstantExpression(value);
			CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(timelineFieldExpression, CSQLComparisonOperator.EQUALS, constantExpression);
			select.setWhere(compareConstraint);
			
			ArrayList<String> keysToDelete = new ArrayList<String>();
			ArrayList<String> timelinesToReplace = new ArrayList<String>();	//contains the remaining timelines that will be replaced for this node
			IResultSet  rs = dbEngine.executeQuery(select);
			try
			{
			while (rs.next())
			{
				String id = rs.getString(1);
				
				//we don't have the class data at this point, so just create a cclassData object with the id
				CClassData cclassData = new CClassData();
				// Only the name is set; it is the key super.deleteClassData removes from the map
				// and what the handlers receive in delete.
				cclassData.setName(id);
				
				//now we need to check the main tables for these objects (since the timeline table is separate)
				//if it's not there on node deletion, we can delete it
				//we also need to check if there are other timelines for this node, and set the timeline name to one of the remaining timeline's name
				CClass cclass = classManager.getClass(id);
				// Ids for which findNodeKeyInTable returns non-null are deleted, and the rest go
				// to timelinesToReplace. For example, if the query returns a and b and only a gets
				// a non-null result, keysToDelete is [a], timelinesToReplace is [b], and the final
				// statement deletes rows whose id is in (a).
				if(tablesDeletionManager.findNodeKeyInTable(cclass) != null)
				{
					keysToDelete.add(id);
					
					int size = m_handlers.size();
					for(int i = 0; i < size; i++)
						m_handlers.get(i).delete(cclassData);
					
					// Calls the base method directly, so only the map entry is removed; this
					// class's binder delete is skipped, and the rows go in the DELETE below.
					super.deleteClassData(cclassData);
				}	
				else
				{
					timelinesToReplace.add(id);
				}	
			}
			}
			finally
			{
				// The result set is closed before the update and delete statements run, even when
				// handling a row throws.
				rs.close();
			}
			
			//for all the objects left that are only in this timeline: set their timeline name to be one of their remaining timeline's names
			if(timelinesToReplace.size() > 0)
				tablesDeletionManager.updateTableWithNewTimeline(existingTableSource, timelinesToReplace);

			//now delete all the ones that need deletion
			int size = keysToDelete.size();
			// A single statement removes all collected ids with an IN constraint on id; nothing is
			// sent when the list is empty.
			if(size > 0)
			{
				CSQLConstantExpression[] inElements = new CSQLConstantExpression[size];
				for(int i = 0; i < size; i++)
				{
					CSQLConstantValue constantValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
					constantValue.setValue(keysToDelete.get(i));
					inElements[i] = new CSQLConstantExpression(constantValue);
				}
				
				CSQLInConstraint inConstraint = new CSQLInConstraint(idFieldExpression, inElements);
				CSQLDelete sqlDelete = new CSQLDelete(existingTableSource);
				sqlDelete.setWhereClause(inConstraint);
				
				dbEngine.executeUpdate(sqlDelete);
			}
		}
		catch (Exception e)
		{
			// Any failure, whether in the query, the handler calls or the updates, is rethrown
			// with the same localized deleting message; handlers already notified and map entries
			// already removed stay as they are.
			CClassManagerException ccme = new CClassManagerException();
			ccme.setMessage(CI18n.getString("Error Deleting Classes")); //$NON-NLS-1$
			ccme.setPreviousException(e);
			throw ccme;
		}
	}
	
	/**
	 * Runs after catalog read. For each object the security manager lists under CLASSES, looks up
	 * the loaded data by class name and passes it to every handler's delete, while the map keeps
	 * the entry. Does nothing when there is no security manager or no dependent objects.
	 */
	private void applySecurity()
	{
		if (securityManager == null)
			return;
		
		Object[] objs = securityManager.getDependentObjects("CLASSES");
		if (objs == null || objs.length <= 0)
			return;
		
		int len = objs.length;
		for (int i = 0; i < len; i++)
		{
			CClass cclass = (CClass) objs[i];
			CClassData cdata = m_objectsMap.get(cclass.getName());
			
			int size = m_handlers.size();
			for(int j = 0; j < size; j++)
				m_handlers.get(j).delete(cdata);
		}
	}
	
	/**
	 * The project catalog handler's write is empty and never calls this; changes are saved in
	 * createClassData and deleteClassData instead.
	 */
	@Override
	protected void saveData() throws CClassManagerException {}
	
}
