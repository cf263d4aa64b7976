/*
 * Project-level DAO manager that writes through to the XML binder on every create, update and
 * delete instead of saving at catalog write time. It also needs the DB engine from the context.
 * Its catalog handler loads on read and clears on free. On delete it removes every row and
 * in-memory object tied to a timeline ID, letting the handlers act on each one first.
 */
package selveria.c3d.core.generics.dao;

import selveria.c3d.core.generics.exception.CDAOManagerException;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

public abstract class CAbstractProjectDAOManager<T> extends CAbstractDAOManager<T>
{
	private IContextObject dbEngine;

	public CAbstractProjectDAOManager()
	{
		super();
	}

	@Override
	public void init() throws Exception
	{
		super.init();

		// The DB engine is required by deleteTimelineObjects; init fails without it.
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("DB Engine");
			throw e_;
		}
	}

	@Override
	protected void addCatalogHandler()
	{
		((ICatalog) catalog.getObject()).addCatalogHandler(new CProjectCatalogHandler());
	}

	@Override
	public T createDataObject(Object source) throws CDAOManagerException
	{
		// The object is already in the map before it is saved, so a failed save leaves it there
		// while the exception is thrown.
		T data = super.createDataObject(source);

		try
		{
			((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, new Object[]{data});
		}
		catch (Exception e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Error creating data object from {0}", source.getClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
		return data;
	}

	@Override
	public T updateDataObject(Object source) throws CDAOManagerException
	{
		T data = super.updateDataObject(source);
		try
		{
			((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, new Object[]{data});
		}
		catch (Exception e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Error updating data object from {0}", source.getClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
		return data;
	}

	@Override
	public boolean deleteDataObject(T dataObject) throws CDAOManagerException
	{
		// The binder delete runs first, so if it fails the map entry is kept. The returned value
		// reflects only the map.
		try
		{
			((IXMLModuleBinder) xmlModuleBinder.getObject()).delete(bindableObject, new Object[]{dataObject});
		}
		catch (Exception e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Error deleting {0}", dataObject.getClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
		return super.deleteDataObject(dataObject);
	}

	protected void deleteTimelineObjects(String timeline_id) throws Exception
	{
		try
		{
			// The table is found in the catalog by its key. No table name, or no matching table in
			// the database, means there is nothing to delete.
			CSQLTableName tableName_ = ((ICatalog) catalog.getObject()).getSQLTableName(daoObject.getTableKey());
			if (tableName_ == null) {
				return ;
			}
			
			String[] names_ = ((IDBEngine) dbEngine.getObject()).getTableNames(tableName_.getTableName(), 3);

			if (names_ == null || names_.length == 0) {
				return ;
			}

			CSQLTableSourceString tableSource_ = new CSQLTableSourceString(tableName_);
			// Selects the distinct ids of rows whose timeline_id equals the given value, compared
			// as a 150-character varchar.
			CSQLSelect select_ = new CSQLSelect();
			select_.setDistinct(true);
			select_.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));
			select_.addFrom(tableSource_);

			CSQLFieldExpression dbField_ = new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantValue value_;

			value_ = new CSQLVarcharValue(CSQLType.createVarChar(150));
			value_.setValue(timeline_id);
			CSQLConstantExpression expression_ = new CSQLConstantExpression(value_);
			CSQLCompareConstraint constraint_ = new CSQLCompareConstraint(dbField_, CSQLComparisonOperator.EQUALS, expression_);
			select_.setWhere(constraint_);


			IResultSet rs_ = ((IDBEngine) dbEngine.getObject()).executeQuery(select_);

			try
			{
			while(rs_.next())
			{
				String id_ = rs_.getString(1);

				// Each handler gets a fresh instance, made with the no-argument constructor, that
				// has only its ID set, not the stored object with its other fields.
				T object_ = daoObject.getDataClass().newInstance();

				daoObject.setDataObjectID(object_, id_);

				int count_ = handlers.size();
				for (int i = 0; i < count_; i++)
				{
					handlers.get(i).delete(object_);
				}
				// The base version is called, so only the map entry goes. The rows themselves are
				// removed by the single DELETE below, not through the binder.
				super.deleteDataObject(object_);
			}
			}
			finally
			{
			// The result set is closed even when a handler throws, and before the DELETE runs.
			rs_.close();
			}


			// Reusing the query's constraint deletes the same timeline_id rows the query selected.
			CSQLDelete delete_ = new CSQLDelete(tableSource_);
			delete_.setWhereClause(constraint_);
			((IDBEngine) dbEngine.getObject()).executeUpdate(delete_);

		}
		catch (Exception e_)
		{
			// Any failure, including one from a handler, surfaces as CDAOManagerException with the
			// cause attached.
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Error deleting timeline objects"));
			exception_.setPreviousException(e_);
			throw exception_;
		}

	}
	/**
	 * There is nothing to save in bulk, because each change was already written by the binder when
	 * it was made.
	 */
	@Override
	protected void saveData() throws CDAOManagerException
	{

	}

	public class CProjectCatalogHandler implements ICatalogHandler
	{

		public void preRead() throws Exception
		{

		}

		public void read() throws Exception
		{
			readData();
		}

		public void postRead() throws Exception
		{

		}

		public void preWrite() throws Exception
		{

		}

		public void write() throws Exception
		{

		}

		public void postWrite() throws Exception
		{

		}

		public void preFree() throws Exception
		{

		}

		public void free() throws Exception
		{
			reset();
		}

		public void postFree() throws Exception
		{

		}

		public void delete(String _timeline_id) throws Exception
		{
			deleteTimelineObjects(_timeline_id);
		}		
	}
}
