package selveria.c3d.core.kernel;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class CKernel extends CAppObject {

	private InstancesTable instanceTable;
	private IContextObject exceptionManager;
	private CComponentPropertyManager componentPropertyManager;
	private IContextObject dbEngine;

	private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

	public class ContainerRelationEngine implements IContainerRelationEngine {

		RelationTable relationTable = new RelationTable();
		RelationTable inverseRelationTable = new RelationTable();

		CSQLTable sqlRelationTable;
		boolean silentMode;

		/**
		 * Deletes every relation row linked to a row of the given select: either it is the parent
		 * under refRoleName, or it is the child under any link. classId and instanceId name
		 * columns of that select, not values.
		 */
		private void deleteSpecial(CSQLSelect select, String classId,
				String instanceId, String refRoleName) {
			try {

				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLSelect sel = new CSQLSelect();

				CSQLSelectTableSource sts = new CSQLSelectTableSource(
						"temporary_delete_select", select);
				sel.addFrom(sts);

				CSQLCompareConstraint pos_con1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
								new CSQLViewName("temporary_delete_select"),
								classId)));
				CSQLCompareConstraint pos_con2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
								new CSQLViewName("temporary_delete_select"),
								instanceId)));
				CSQLCompareConstraint pos_con3 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								CSQLType.createVarChar(100), refRoleName)));
				CSQLCompareConstraint neg_con1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
								new CSQLViewName("temporary_delete_select"),
								classId)));
				CSQLCompareConstraint neg_con2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
								new CSQLViewName("temporary_delete_select"),
								instanceId)));

				CSQLAndConstraint add1 = new CSQLAndConstraint(pos_con1,
						pos_con2);
				CSQLAndConstraint add2 = new CSQLAndConstraint(add1, pos_con3);
				CSQLAndConstraint add3 = new CSQLAndConstraint(neg_con1,
						neg_con2);

				// Yields (parent matches AND role matches) OR (child matches).
				sel.setWhere(new CSQLOrConstraint(add2, add3));
				CSQLConstraint c = new CSQLExistsConstraint(sel);
				del.setWhereClause(c);
				((IDBEngine) dbEngine.getObject()).executeUpdate(del);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				// Rollback follows only if throwException returns normally.
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);

				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		@Override
		public boolean removeExternalRelation(CContainer parent,
				String linkName, CComponent child) {
			// startBulkChange sits inside the try, so endBulkChange runs on every exit, including
			// a failure in start.
			try {
				componentPropertyManager.startBulkChange();
				return removeChildInternal(parent, linkName, child);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		@Override
		public boolean removeChild(CContainer parent, CComponent child) {
			try {
				componentPropertyManager.startBulkChange();
				return removeChildInternal(parent, null, child);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * For "has_a" the in-memory tables decide the result: false when the pair was not
		 * recorded. The database row is then deleted only for a non-temporary parent outside
		 * silent mode. Any other link name lives only in the database, so a temporary parent
		 * returns false with nothing deleted. A non-temporary parent returns true even if no row
		 * matched.
		 */
		private boolean removeChildInternal(CContainer parent, String linkName,
				CComponent child) {
			boolean parentIsTemp = ((RTContainer) parent).isTemporary();

			componentPropertyManager
					.removePropertiesFromComponent(parent, child);

			String parentClassId = parent.getClassId();
			String parentInstanceId = parent.getComponentId();
			String realLinkName = linkName == null ? "has_a" : linkName;
			String childClassId = child.getClassId();
			String childInstanceId = child.getComponentId();

			// "has_a" relations are also kept in the in-memory relation tables.
			if (realLinkName.equals("has_a")) {
				if (relationTable.remove(parentClassId, parentInstanceId,
						childClassId, childInstanceId) == true) {
					// linkName is passed as given, possibly null; delete maps null to "has_a" the
					// same way realLinkName does.
					if (!parentIsTemp && !silentMode)
						delete(parentClassId, parentInstanceId, linkName,
								childClassId, childInstanceId);

					// The inverse entry is removed only when the forward entry existed, which
					// keeps both tables in step.
					inverseRelationTable.remove(childClassId, childInstanceId,
							parentClassId, parentInstanceId);
					return true;
				}
			} else if (!parentIsTemp) {
				delete(parentClassId, parentInstanceId, linkName, childClassId,
						childInstanceId);
				return true;
			}

			return false;
		}

		/**
		 * Remove external relations using link name
		 */
		@Override
		public boolean removeExternalRelations(CContainer[] container,
				String linkName, CComponent[] children) {
			try {
				componentPropertyManager.startBulkChange();
				return removeChildrenInternal(container, linkName, children);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Remove external relations from database
		 */
		@Override
		public boolean removeExternalRelation(String parentClassId,
				String parentInstanceId, String linkName, String childClassId,
				String childInstanceId) {
			try {
				componentPropertyManager.startBulkChange();
				delete(parentClassId, parentInstanceId, linkName, childClassId,
						childInstanceId);
				return true;
			} finally {
				componentPropertyManager.endBulkChange();
			}

		}

		/**
		 * Remove external relations using link name
		 */
		@Override
		public boolean removeExternalRelations(String parentClassId,
				String[] parentInstanceIds, String linkName,
				String childClassId, String[] childInstanceIds) {

			try {
				componentPropertyManager.startBulkChange();
				return batchDelete(parentClassId, parentInstanceIds, linkName,
						childClassId, childInstanceIds);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Null or empty input returns false without opening a bulk change. The result is true if
		 * at least one child was removed.
		 */
		public boolean removeChildren(CContainer parent, CComponent[] children) {
			if (children != null && children.length != 0) {
				try {
					componentPropertyManager.startBulkChange();
					boolean removed = false;

					// Non-short-circuit OR, so every child is processed even after one returns
					// true.
					for (int i = 0; i < children.length; i++)
						removed |= removeChildInternal(parent, null,
								children[i]);

					return removed;
				} finally {
					componentPropertyManager.endBulkChange();
				}
			} else {
				return false;
			}
		}

		/**
		 * Temporary status is read from the first container only and applied to every pair.
		 * children must hold at least container.length entries, paired by index. Only properties
		 * and database rows are removed here; the in-memory relation tables are not touched.
		 */
		private boolean removeChildrenInternal(CContainer[] container,
				String linkName, CComponent[] children) {
			if (container == null || container.length <= 0
					|| container[0] == null)
				return false;
			boolean parentIsTemp = false;
			parentIsTemp = ((RTContainer) container[0]).isTemporary();

			for (int i = 0; i < container.length; i++)
				componentPropertyManager.removePropertiesFromComponent(
						container[i], children[i], parentIsTemp);

			if (!parentIsTemp) {
				batchDelete(container, linkName, children);
				return true;
			} else
				return false;
		}

		private boolean batchDelete(CContainer[] container, String linkName,
				CComponent[] children) {
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLConstraint comp = null;

				// One "field = ?" per relation field, chained left to right. With five fields:
				// ((((f0=? AND f1=?) AND f2=?) AND f3=?) AND f4=?).
				for (int i = 0; i < relationFields.length; i++) {
					CSQLCompareConstraint com = new CSQLCompareConstraint(
							new CSQLFieldExpression(relationFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
									new CSQLPlaceholderValue()));

					if (comp == null)
						comp = com;
					else
						comp = new CSQLAndConstraint(comp, com);
				}

				// Preallocates rows x fields cells; toArray then replaces each row, because the
				// list size equals the array length.
				int[] dim = { container.length, relationFields.length };
				Object[][] instanceList = (Object[][]) Array.newInstance(
						Object.class, dim);
				ArrayList<Object[]> rows = new ArrayList<Object[]>();

				// Column order must match the placeholder order: parent class, parent instance,
				// link name, child class, child instance.
				for (int i = 0; i < container.length; i++) {
					Object[] row = new Object[relationFields.length];
					row[0] = container[i].getClassId();
					row[1] = container[i].getComponentId();
					row[2] = linkName;
					row[3] = children[i].getClassId();
					row[4] = children[i].getComponentId();
					rows.add(row);
				}
				rows.toArray(instanceList);

				del.setWhereClause(comp);
				CSQLBatchStatement updateInstance = new CSQLBatchStatement(del);
				updateInstance.setParams(instanceList);
				((IDBEngine) dbEngine.getObject())
						.executeUpdate(updateInstance);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				return true;
			} catch (Exception e) {
				// Rollback here is reached only when no exception manager is set.
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				else
					try {
						((IDBEngine) dbEngine.getObject()).rollback();
					} catch (Exception ex) {
						if (exceptionManager != null)
							((IExceptionManager) exceptionManager.getObject())
									.throwException(e);
					}
				return false;
			}
		}

		private boolean batchDelete(String parentClassId,
				String[] parentInstanceIds, String linkName,
				String childClassId, String[] childInstanceIds) {
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLConstraint comp = null;

				for (int i = 0; i < relationFields.length; i++) {
					CSQLCompareConstraint com = new CSQLCompareConstraint(
							new CSQLFieldExpression(relationFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
									new CSQLPlaceholderValue()));

					if (comp == null)
						comp = com;
					else
						comp = new CSQLAndConstraint(comp, com);
				}

				int[] dim = { parentInstanceIds.length, relationFields.length };
				Object[][] instanceList = (Object[][]) Array.newInstance(
						Object.class, dim);
				ArrayList<Object[]> rows = new ArrayList<Object[]>();

				// childInstanceIds must be at least as long as parentInstanceIds; both are paired
				// by index.
				for (int i = 0; i < parentInstanceIds.length; i++) {
					Object[] row = new Object[relationFields.length];
					row[0] = parentClassId;
					row[1] = parentInstanceIds[i];
					row[2] = linkName;
					row[3] = childClassId;
					row[4] = childInstanceIds[i];
					rows.add(row);
				}
				rows.toArray(instanceList);

				del.setWhereClause(comp);
				CSQLBatchStatement updateInstance = new CSQLBatchStatement(del);
				updateInstance.setParams(instanceList);
				((IDBEngine) dbEngine.getObject())
						.executeUpdate(updateInstance);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				return true;
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				else
					try {
						((IDBEngine) dbEngine.getObject()).rollback();
					} catch (Exception ex) {
						if (exceptionManager != null)
							((IExceptionManager) exceptionManager.getObject())
									.throwException(e);
					}

				return false;
			}

		}

		/**
		 * A null linkName deletes the "has_a" row. Every constant is typed with sqlVarcharType,
		 * VARCHAR(200).
		 */
		private void delete(String parentClassId, String parentInstanceId,
				String linkName, String childClassId, String childInstanceId) {
			try {
				String rln = linkName == null ? "has_a" : linkName;
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLCompareConstraint posi1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, parentClassId)));
				CSQLCompareConstraint posi2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, parentInstanceId)));
				CSQLCompareConstraint posi3 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, rln)));
				CSQLCompareConstraint neg1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, childClassId)));
				CSQLCompareConstraint neg2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, childInstanceId)));

				// All five columns must match, so at most the one exact relation row is removed.
				CSQLAndConstraint add1 = new CSQLAndConstraint(posi1, posi2);
				CSQLAndConstraint add2 = new CSQLAndConstraint(posi3, neg1);
				CSQLAndConstraint add3 = new CSQLAndConstraint(add2, neg2);

				CSQLAndConstraint fin = new CSQLAndConstraint(add1, add3);

				del.setWhereClause(fin);
				((IDBEngine) dbEngine.getObject()).executeUpdate(del);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				// Rollback follows only if throwException returns normally.
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);

				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		@Override
		public boolean contains(CContainer parent, CComponent component) {
			return contains(parent.getClassId(), parent.getComponentId(),
					component.getClassId(), component.getComponentId());
		}

		public boolean contains(String parentClassId, String parentInstanceId,
				String childClassId, String childInstanceId) {
			return relationTable.contains(parentClassId, parentInstanceId,
					childClassId, childInstanceId);
		}

		@Override
		public CComponent[] getChildren(CContainer parent) {
			return getChildren(parent.getClassId(), parent.getComponentId());
		}

		@Override
		public CComponent[] getChildren(String id, String instId) {
			// null means no relation entry for this parent; an empty array can still be returned.
			List<CComponent> l = getList(true, id, instId, null);

			if (l == null)
				return null;

			CComponent[] r = new CComponent[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CComponent[] getChildren(CContainer parent,
				CClass structuralClassType) {
			return getChildren(parent.getClassId(), parent.getComponentId(),
					structuralClassType.getName());
		}

		@Override
		public CComponent[] getChildren(String id, String instId,
				String structuralClassType) {
			List<CComponent> l = getList(true, id, instId, structuralClassType);

			if (l == null)
				return null;

			CComponent[] r = new CComponent[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CContainer[] getParents(CComponent component) {
			return getParents(component.getClassId(), component
					.getComponentId());
		}

		/**
		 * Every component related through the inverse table must be a CContainer, or toArray
		 * throws ArrayStoreException.
		 */
		@Override
		public CContainer[] getParents(String id, String instId) {
			List<CComponent> l = getList(false, id, instId, null);

			if (l == null)
				return null;

			CContainer[] r = new CContainer[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CContainer[] getParents(CComponent component,
				CClass structuralClassType) {
			return getParents(component.getClassId(), component.getComponentId(),
					structuralClassType.getName());
		}

		@Override
		public CContainer[] getParents(String id, String instId,
				String structuralClassType) {
			List<CComponent> l = getList(false, id, instId, structuralClassType);

			if (l == null)
				return null;

			CContainer[] r = new CContainer[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		/**
		 * insideOut true reads parent-to-child relations; false reads the inverse table. Returns
		 * null when the table has no entry, so callers return null rather than an empty array.
		 */
		private List<CComponent> getList(boolean insideOut, String id,
				String instId, String structuralClassType) {

			ArrayList<CComponent> list = new ArrayList<CComponent>(300);

			ComponentKey[] keys;

			if (insideOut)
				keys = relationTable.getRelatedComponents(id, instId,
						structuralClassType);
			else
				keys = inverseRelationTable.getRelatedComponents(id, instId,
						structuralClassType);

			if (keys == null)
				return null;

			for (int i = 0; i < keys.length; i++)
				list
						.add(instanceTable.getComponent(keys[i].getClassId(),
								keys[i].getComponentId()));

			return list;
		}
	}

}
