package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;

import java.util.ArrayList;

/**
 * Project-level kernel that wraps an older object engine and container relation engine, mirrors
 * relation changes into relationTable scoped to the current timeline, and stages loaded components
 * in a temporary table.
 */
public class CProjectKernel extends CAppObject implements IProjectKernel
{
	private IObjectEngine oldObjectEngine;
	private IContextObject viewComposer;
	private IContextObject dbEngine;
	private IContextObject exceptionManager;
	private IContextObject timelineManager;
	private CSQLTable tempLoadTable;
	private CSQLTable relationTable;
	/**
	 * Each method calls oldContainerRelationEngine first and only then writes relationTable, so
	 * the wrapped engine's change stands even when the table write fails.
	 */
	public class ProjectContainerRelationEngine implements IContainerRelationEngine
	{
		private IContainerRelationEngine oldContainerRelationEngine;

		public void addExternalRelations(String containerClassId,
			String[] containerId, String relationName, String componentClassId,
			String[] componentId)
		{
			oldContainerRelationEngine.addExternalRelations(containerClassId,
				containerId, relationName, componentClassId, componentId);
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLInsert sqlInsert = new CSQLInsert(relationTable);
				int fieldCount = sqlFields.length;
				// a trailing relation_id column is not filled in by the insert
				if ((sqlFields[sqlFields.length - 1]).getName().equals(
					"relation_id"))
				{
					fieldCount--;
				}
				for (int i = 0; i < fieldCount; i++)
				{
					sqlInsert.addFieldValue(sqlFields[i],
						new CSQLPlaceholderValue());
				}
				String timelineId = ((ITimelineManager)(timelineManager
					.getObject())).getTimelineId();
				// The array is pre-sized to exactly containerId.length rows, so toArray below
				// fills this same array rather than allocating a new one.
				Object[][] params = new Object[containerId.length][fieldCount];
				ArrayList paramSets = new ArrayList();
				for (int i = 0; i < containerId.length; i++)
				{
					// Row layout follows the column order of relationTable: container class,
					// container id, relation, component class, component id, timeline. The table
					// needs at least six insertable columns; any columns past the sixth stay null.
					Object[] oneParamSet = new Object[fieldCount];
					oneParamSet[0] = containerClassId;
					oneParamSet[1] = containerId[i];
					oneParamSet[2] = relationName;
					oneParamSet[3] = componentClassId;
					// componentId is read at the same index as containerId, so it must be at least
					// as long; a shorter array throws and the failure goes to the exception
					// manager.
					oneParamSet[4] = componentId[i];
					oneParamSet[5] = timelineId;
					paramSets.add(oneParamSet);
				}
				paramSets.toArray(params);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
					sqlInsert);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
					.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				// With no exception manager, the failure is dropped and the method returns
				// normally.
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
			}
		}

		public boolean removeExternalRelation(String containerClassId,
			String containerId, String relationName, String componentClassId,
			String componentId)
		{
			boolean result = oldContainerRelationEngine.removeExternalRelation(
				containerClassId, containerId, relationName, componentClassId,
				componentId);
			// relationTable is only touched when the wrapped engine reports that it actually
			// removed the relation.
			if (!result) return false;
			try
			{
				// All six compared values are sent as VARCHAR(200) constants.
				CSQLType sqlVarcharType = CSQLType.createVarChar(200);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLCompareConstraint classIdConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[0]),
					CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType, containerClassId)));
				CSQLCompareConstraint idConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[1]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, containerId)));
				CSQLCompareConstraint relationConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[2]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, relationName)));
				CSQLCompareConstraint componentClassConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[3]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, componentClassId)));
				CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[4]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, componentId)));
				// The timeline id limits the delete to rows written under the current timeline, so
				// the same relation in other timelines is kept.
				String timelineId = ((ITimelineManager)(timelineManager
					.getObject())).getTimelineId();
				CSQLCompareConstraint timelineConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[5]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, timelineId)));
				// The nested ANDs amount to all six columns being equal: (class AND id) AND
				// (((relation AND component class) AND component id) AND timeline).
				CSQLAndConstraint containerConstraint = new CSQLAndConstraint(
					classIdConstraint, idConstraint);
				CSQLAndConstraint relationComponentConstraint = new CSQLAndConstraint(
					relationConstraint, componentClassConstraint);
				CSQLAndConstraint relationConstraints = new CSQLAndConstraint(
					relationComponentConstraint, componentConstraint);
				CSQLAndConstraint timelineConstraints = new CSQLAndConstraint(
					relationConstraints, timelineConstraint);
				sqlDelete.setWhereClause(new CSQLAndConstraint(
					containerConstraint, timelineConstraints));
				((IDBEngine)(dbEngine.getObject())).executeUpdate(sqlDelete);

				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
				// This line is reached only if throwException returns instead of throwing.
				return false;
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
				return false;
			}
			return true;
		}

		public boolean removeExternalRelations(CContainer[] container,
			String relationName, CComponent[] component)
		{
			boolean result = oldContainerRelationEngine
				.removeExternalRelations(container, relationName, component);
			if (!result) return false;
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLConstraint whereConstraint = null;
				// One placeholder is added per column of relationTable, ANDed left to right. Each
				// params row must therefore supply one value per column, in column order.
				for (int i = 0; i < sqlFields.length; i++)
				{
					CSQLCompareConstraint currentConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[i]),
						CSQLComparisonOperator.EQUALS,
						new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));

					if (whereConstraint == null)
					{
						whereConstraint = currentConstraint;
					}
					else
					{
						whereConstraint = new CSQLAndConstraint(
							whereConstraint, currentConstraint);
					}
				}
				String timelineId = ((ITimelineManager)(timelineManager
					.getObject())).getTimelineId();
				// One delete is batched per container/component pair. component must hold at least
				// container.length entries, because it is indexed in step with container.
				Object[][] params = new Object[container.length][sqlFields.length];
				ArrayList paramSets = new ArrayList();
				for (int i = 0; i < container.length; i++)
				{
					Object[] oneSet = new Object[sqlFields.length];
					oneSet[0] = container[i].getClassId();
					oneSet[1] = container[i].getComponentId();
					oneSet[2] = relationName;
					oneSet[3] = component[i].getClassId();
					oneSet[4] = component[i].getComponentId();
					// Slot 5 is the timeline column, matching the sixth placeholder in the WHERE
					// clause.
					oneSet[5] = timelineId;
					paramSets.add(oneSet);
				}
				paramSets.toArray(params);
				sqlDelete.setWhereClause(whereConstraint);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
					sqlDelete);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
					.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				// When an exception manager is present, it receives the exception and no rollback
				// is issued here. Auto-commit is switched back on only on the success path above.
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
					return false;
				}
				else
				{
					// With no exception manager, the batch is rolled back and the method reports
					// failure through its return value.
					try
					{
						((IDBEngine)(dbEngine.getObject())).rollback();
					}
					catch (Exception ex)
					{
						if (exceptionManager != null)
						{
							((IExceptionManager)(exceptionManager.getObject()))
								.throwException(e);
						}
					}
					return false;
				}
			}
			return true;
		}

		public boolean removeExternalRelation(CContainer container,
			String relationName, CComponent component)
		{
			boolean result = oldContainerRelationEngine.removeExternalRelation(
				container, relationName, component);
			if (!result) return false;
			try
			{
				CSQLType sqlVarcharType = CSQLType.createVarChar(200);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLCompareConstraint classIdConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[0]),
					CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType, container
							.getClassId())));
				CSQLCompareConstraint idConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[1]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, container.getComponentId())));
				CSQLCompareConstraint relationConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[2]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, relationName)));
				CSQLCompareConstraint componentClassConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[3]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, component.getClassId())));
				CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[4]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, component.getComponentId())));
				String timelineId = ((ITimelineManager)(timelineManager
					.getObject())).getTimelineId();
				CSQLCompareConstraint timelineConstraint = new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlFields[5]),
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, timelineId)));
				CSQLAndConstraint containerConstraint = new CSQLAndConstraint(
					classIdConstraint, idConstraint);
				CSQLAndConstraint relationComponentConstraint = new CSQLAndConstraint(
					relationConstraint, componentClassConstraint);
				CSQLAndConstraint relationConstraints = new CSQLAndConstraint(
					relationComponentConstraint, componentConstraint);
				CSQLAndConstraint timelineConstraints = new CSQLAndConstraint(
					relationConstraints, timelineConstraint);
				sqlDelete.setWhereClause(new CSQLAndConstraint(
					containerConstraint, timelineConstraints));
				((IDBEngine)(dbEngine.getObject())).executeUpdate(sqlDelete);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
				return false;
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
				}
				return false;
			}
			return true;
		}

		/**
		 * This is the id-array form of removeExternalRelations(CContainer[], ...). It builds the
		 * same all-column placeholder WHERE clause and uses the same row layout.
		 */
		public boolean removeExternalRelations(String containerClassId,
			String[] containerId, String relationName, String componentClassId,
			String[] componentId)
		{
			boolean result = oldContainerRelationEngine
				.removeExternalRelations(containerClassId, containerId,
					relationName, componentClassId, componentId);
			if (!result) return false;
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLConstraint whereConstraint = null;
				// The WHERE clause matches every column of relationTable, so each params row below
				// needs a value for each column.
				for (int i = 0; i < sqlFields.length; i++)
				{
					CSQLCompareConstraint currentConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[i]),
						CSQLComparisonOperator.EQUALS,
						new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));
					if (whereConstraint == null)
					{
						whereConstraint = currentConstraint;
					}
					else
					{
						whereConstraint = new CSQLAndConstraint(
							whereConstraint, currentConstraint);
					}
				}
				String timelineId = ((ITimelineManager)(timelineManager
					.getObject())).getTimelineId();
				Object[][] params = new Object[containerId.length][sqlFields.length];
				ArrayList paramSets = new ArrayList();
				// componentId is indexed in step with containerId and must be at least as long.
				for (int i = 0; i < containerId.length; i++)
				{
					Object[] oneSet = new Object[sqlFields.length];
					oneSet[0] = containerClassId;
					oneSet[1] = containerId[i];
					oneSet[2] = relationName;
					oneSet[3] = componentClassId;
					oneSet[4] = componentId[i];
					oneSet[5] = timelineId;
					paramSets.add(oneSet);
				}
				paramSets.toArray(params);
				sqlDelete.setWhereClause(whereConstraint);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
					sqlDelete);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
					.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				// This follows the same reporting and rollback rules as the CContainer[] overload.
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
						.throwException(e);
					return false;
				}
				else
				{
					try
					{
						((IDBEngine)(dbEngine.getObject())).rollback();
					}
					catch (Exception ex)
					{
						if (exceptionManager != null)
						{
							((IExceptionManager)(exceptionManager.getObject()))
								.throwException(e);
						}
					}
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Every IObjectEngine call is forwarded unchanged to the enclosing kernel's oldObjectEngine.
	 */
	private class CProjectObjectEngine implements IObjectEngine
	{
		private CSQLType sqlVarcharType = CSQLType.createVarChar(200);
		private String selectAliasName = "v1";

		public void unloadContainers(CSQLView containerView,
			CSQLView sourceView) throws CObjectEngineException
		{
			CProjectKernel.this.oldObjectEngine.unloadContainers(containerView,
				sourceView);
		}

		public CComponent add(CComponent component) throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component);
		}

		public CComponent add(CComponent component, boolean keepIds)
			throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component, keepIds);
		}

		public CComponent[] add(CComponent[] component)
			throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component);
		}

		public CComponent[] add(CComponent[] component, boolean keepIds)
			throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component, keepIds);
		}

		public String getInstancesTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getInstancesTableName();
		}

		public String getLockedTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getLockedTableName();
		}

		public String getRelationsTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getRelationsTableName();
		}
	}

	/**
	 * Holds the temporary load table, which stages parent and component ids as three non-null
	 * VARCHAR(200) columns.
	 */
	private class ComponentTable
	{
		CSQLType sqlType = CSQLType.createVarChar(200);

		private void createTempLoadTable() throws Exception
		{
			// The millisecond suffix keeps the generated name apart from tables created at other
			// times. The table is created at most once per kernel because tempLoadTable is cached.
			String tableName = "temp_load_components"
				+ System.currentTimeMillis();
			CSQLTableName sqlTableName = new CSQLTableName(tableName, true);
			CSQLCreateTable sqlCreateTable = new CSQLCreateTable(sqlTableName);
			sqlCreateTable.addField(new CSQLCreateTableField(
				"parent_class", sqlType, false, null));
			sqlCreateTable.addField(new CSQLCreateTableField(
				"parent_id", sqlType, false, null));
			sqlCreateTable.addField(new CSQLCreateTableField(
				"component_id", sqlType, false, null));
			// The view composer creates the table and returns the handle that later inserts
			// target.
			tempLoadTable = ((IViewComposer)(viewComposer.getObject()))
				.createTable(tableName, sqlCreateTable);
		}

		/**
		 * Appends the result rows of sqlSelect to the temporary load table, creating the table on
		 * first use.
		 */
		public void insertFromSelect(CSQLSelect sqlSelect) throws Exception
		{
			try
			{
				// Lazy creation: the first call creates the table, and every later call reuses the
				// same one.
				if (tempLoadTable == null) createTempLoadTable();
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				// The select is run inside the database as INSERT ... SELECT, so no rows pass
				// through this class.
				CSQLInsertSelect insertSelect = new CSQLInsertSelect(
					tempLoadTable, sqlSelect);
				((IDBEngine)(dbEngine.getObject())).executeUpdate(insertSelect);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}
}
