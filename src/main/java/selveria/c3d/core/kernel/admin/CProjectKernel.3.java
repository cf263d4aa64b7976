package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.common.imports.IDBGeometryTableManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

// Some of the kernel features require the geometry table manager object.
public class CProjectKernel extends CAppObject implements IProjectKernel {
	private CSQLType sqlType;
	private IContextObject dbEngine;
	private IContextObject viewComposer;
	private CSQLTable relationTable;
	private CSQLTable projectRelationsTable;
	private CSQLTable tempLoadTable;
	/**
	 * May be null; every geometry step checks it and is skipped when it is absent.
	 */
	private IContextObject dbGeometryTableManager;

	/**
	 * Collects distinct (class, component) pairs from view that satisfy constraint. With a null
	 * instancesTable, the select creates a new table named instances_to_be_deleted_ plus the
	 * current milliseconds and a random 0..99 suffix, e.g. 1234567890 and 7 give
	 * instances_to_be_deleted_12345678907. Otherwise the rows are appended to the given table, so
	 * callers pass the returned table back in to keep filling the same one.
	 */
	private CSQLTable addToInstancesTable(CSQLTable instancesTable,
			CSQLView view, String classField, String componentField,
			CSQLConstraint constraint) throws Exception {

		CSQLSelect select = new CSQLSelect();
		select.setDistinct(true);
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
				classField), "class"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
				componentField), "component"));
		select.addFrom(view);
		select.setWhere(constraint);
		if (instancesTable == null) {
			CSQLTableName instanceTableName = new CSQLTableName(
					"instances_to_be_deleted_"
							+ System.currentTimeMillis()
							+ (new Random()).nextInt(100), true);
			select.setIntoTableName(instanceTableName);
			((IDBEngine) dbEngine.getObject()).executeUpdate(select);
			instancesTable = ((IViewComposer) viewComposer.getObject())
					.handleTable(instanceTableName.getTableName(),
							instanceTableName);
		} else {
			((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLInsertSelect(
					instancesTable, select));
		}
		return instancesTable;
	}

	/**
	 * Stores the has_a join of createAggregationSelect in a new table named aggregation_ plus
	 * milliseconds and a 0..99 suffix. isLeftPrimarySource picks object_class/object_id (true) or
	 * child_class/child_id (false) as the loaded-component side. isOrderSwitched picks
	 * class/component (true) or relatedclass/relatedcomponent (false) as the relation side.
	 */
	private CSQLTable createAggregationTable(CSQLTable constraintTable,
			CSQLTable componentsTable, boolean isLeftPrimarySource,
			boolean isOrderSwitched) throws Exception {

		// In case of isLeftPrimarySource, loaded components are the left
		// operand. In case of order switched, relation source class and
		// relation source component are the left values of select.
		// Otherwise, valid values are other side of the values.
		String componentClassName = "object_class", componentComponentName = "object_id", relationSourceClassName = "child_class", relationSourceComponentName = "child_id";

		// The initial values above are always overwritten by these two if/else blocks.
		if (!isLeftPrimarySource) {
			componentClassName = "child_class";
			componentComponentName = "child_id";
		} else {
			componentClassName = "object_class";
			componentComponentName = "object_id";
		}

		if (!isOrderSwitched) {
			relationSourceClassName = "relatedclass";
			relationSourceComponentName = "relatedcomponent";
		} else {
			relationSourceClassName = "class";
			relationSourceComponentName = "component";
		}

		CSQLTableName aggregationTableName = new CSQLTableName(
				"aggregation_" + System.currentTimeMillis()
						+ (new Random()).nextInt(100),
				true);

		CSQLSelect select = createAggregationSelect(constraintTable,
				componentsTable, componentClassName, componentComponentName,
				relationSourceClassName, relationSourceComponentName, null);

		select.setIntoTableName(aggregationTableName);
		((IDBEngine) dbEngine.getObject()).executeUpdate(select);

		CSQLTable aggregationTable = ((IViewComposer) viewComposer.getObject())
				.handleTable(aggregationTableName.getTableName(),
						aggregationTableName);
		// getRowCount gives -1 when no count row comes back, which also yields null here.
		// handleTable has already been called for the new table either way.
		if (getRowCount(aggregationTable) > 0) {
			return aggregationTable;
		} else {
			return null;
		}
	}

	/**
	 * Counts the non-null values of the table's first column, which equals the row count only if
	 * that column has no nulls. Returns -1 when the engine gives no result set or no row.
	 */
	private int getRowCount(CSQLTable table) throws Exception {
		CSQLSelect select = new CSQLSelect();
		select.addSelectExpresssion(new CSQLFunctionExpression(
				new CSQLCountFunction(new CSQLFieldExpression(table.getSQLFields()[0]))));
		select.addFrom(table);
		IResultSet resultSet = ((IDBEngine) dbEngine.getObject())
				.executeQuery(select);
		if (resultSet != null && resultSet.next()) {
			return resultSet.getInt(1);
		}
		return -1;
	}

	/**
	 * Builds SELECT class AS object_class, component AS object_id, relatedclass AS child_class,
	 * relatedcomponent AS child_id, relation_id AS relationid. The source is distinct
	 * componentsTable rows as left_table, joined to the distinct has_a relation rows (narrowed by
	 * constraint when given) as right_table. The join matches the two class names and the two
	 * component names.
	 */
	private CSQLSelect createAggregationSelect(CSQLTable constraintTable,
			CSQLTable componentsTable, String componentClassName,
			String componentComponentName, String relationSourceClassName,
			String relationSourceComponentName, CSQLConstraint constraint) {
		CSQLTable aggregationTable;
		// Without a constraint table, the join reads projectRelationsTable.
		if (constraintTable == null) {
			aggregationTable = projectRelationsTable;
		} else {
			aggregationTable = constraintTable;
		}
		CSQLSelect leftSelect = new CSQLSelect();
		leftSelect.setDistinct(true);
		leftSelect.addFrom(componentsTable);
		CSQLSelectTableSource leftTable = new CSQLSelectTableSource(
				"left_table", leftSelect);

		CSQLSelect rightSelect = new CSQLSelect();
		rightSelect.setDistinct(true);
		rightSelect.addFrom(aggregationTable);
		CSQLFieldExpression relationNameFieldExpression = new CSQLFieldExpression(
				new CSQLFieldString("relationname"));
		CSQLConstantExpression relationName = new CSQLConstantExpression(
				new CSQLVarcharValue(sqlType, "has_a"));
		CSQLCompareConstraint hasARelationConstraint = new CSQLCompareConstraint(
				relationNameFieldExpression, CSQLComparisonOperator.EQUALS,
				relationName);

		rightSelect.setWhere(constraint == null ? hasARelationConstraint
				: new CSQLAndConstraint(hasARelationConstraint, constraint));

		CSQLSelectTableSource rightTable = new CSQLSelectTableSource(
				"right_table", rightSelect);

		CSQLFieldExpression fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				componentClassName));
		CSQLFieldExpression identifierClassFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				componentComponentName));
		CSQLFieldExpression identifierComponentFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				relationSourceClassName));
		CSQLFieldExpression relationSourceClassFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				relationSourceComponentName));
		CSQLFieldExpression relationSourceComponentFieldExpression = fieldExpression;

		CSQLCompareConstraint cClassEqualJudge = new CSQLCompareConstraint(
				identifierClassFieldExpression, CSQLComparisonOperator.EQUALS,
				relationSourceClassFieldExpression);

		CSQLCompareConstraint cComponentEqualJudge = new CSQLCompareConstraint(
				identifierComponentFieldExpression,
				CSQLComparisonOperator.EQUALS,
				relationSourceComponentFieldExpression);

		CSQLAndConstraint aConstraint = new CSQLAndConstraint(
				cClassEqualJudge, cComponentEqualJudge);

		CSQLJoin join = new CSQLJoin(leftTable, rightTable, 1,
				aConstraint);

		CSQLSelect rvalSelect = new CSQLSelect();
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("class"), "object_class"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("component"), "object_id"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedclass"), "child_class"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedcomponent"), "child_id"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relation_id"), "relationid"));
		rvalSelect.addFrom(join);
		return rvalSelect;
	}

	/**
	 * Deletes a container and the components loaded under it, but keeps any container that another
	 * owner also references. The steps are: read tempLoadTable, group distinct parent pairs by
	 * class, add the top container, remove shared containers, delete geometry, drop tempLoadTable,
	 * then call deleteContainer with the reduced map.
	 */
	public void deleteContainerComponents(String className,
			String componentName) throws CProjectKernelException {

		try {
			// Load objects that will be deleted
			IResultSet resultSet = null;
			// Only its effect on tempLoadTable is used here; the return value is ignored.
			getComponentsTable(className, componentName, null);
			CSQLSelect select = new CSQLSelect();
			select.addFrom(tempLoadTable);
			select.addSelectExpresssion(new CSQLFieldExpression(
					tempLoadTable.getSQLField("parent_class")));
			select.addSelectExpresssion(new CSQLFieldExpression(
					tempLoadTable.getSQLField("parent_id")));
			select.setDistinct(true);
			resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
			String tempClass, tempComponent;
			// Maps parent_class to its parent_id values; DISTINCT makes each pair appear once.
			HashMap<String, ArrayList<String>> map = new HashMap<>();
			while (resultSet.next()) {
				tempClass = resultSet.getString(1);
				tempComponent = resultSet.getString(2);
				if (map.get(tempClass) == null)
					map.put(tempClass, new ArrayList<>());
				map.get(tempClass).add(tempComponent);
			}
			resultSet.close();
			// Don't forget to add top container to the map, if it doesn't exist
			// in map
			if (map.get(className) == null) {
				map.put(className, new ArrayList<>());
			}
			// The contains check keeps the list duplicate-free, which the array sizing in
			// removeSharedContainers depends on.
			if (!map.get(className).contains(componentName))
				map.get(className).add(componentName);

			// This must run before the geometry step and the drop. It removes entries from both
			// the map and tempLoadTable, and both are used afterwards.
			removeSharedContainers(className, componentName, map);

			// At this point, data is ready for geometric components deletion

			if (dbGeometryTableManager != null) {
				((IDBGeometryTableManager) dbGeometryTableManager.getObject())
						.deleteContainerComponents(map, tempLoadTable,
								"component_id", "parent_class", "parent_id");
			}

			// Drop temp table
			dropTable(tempLoadTable);
			// delete top container
			deleteContainer(className, componentName, map);
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Error Deleting Geometric Components"));
			throw ex;
		}
	}

	/**
	 * Returns true when relationTable already has a row with this class and component, meaning the
	 * name is taken; false means it is free.
	 */
	@Override
	public boolean checkName(String className, String componentName)
			throws CProjectKernelException {
		try {
			CSQLSelect select = new CSQLSelect();
			select.addFrom(relationTable);
			CSQLFieldExpression cfe1 = new CSQLFieldExpression(new CSQLFieldString(
					"class"));
			CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex1val.setValue(className);
			CSQLConstantExpression cfex1 = new CSQLConstantExpression(cfex1val);
			CSQLCompareConstraint comp1 = new CSQLCompareConstraint(cfe1,
					CSQLComparisonOperator.EQUALS, cfex1);

			CSQLFieldExpression cfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"component"));
			CSQLConstantValue cfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex2val.setValue(componentName);
			CSQLConstantExpression cfex2 = new CSQLConstantExpression(cfex2val);
			CSQLCompareConstraint comp2 = new CSQLCompareConstraint(cfe2,
					CSQLComparisonOperator.EQUALS, cfex2);

			select.setWhere(new CSQLAndConstraint(comp1, comp2));

			IResultSet resultSet = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);

			if (resultSet.next())
				return true;

			resultSet.close();
			return false;
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Unable to Check Available Names"));
			throw ex;
		}
	}

	/**
	 * Renames a component within its class and never changes the class name. It updates component
	 * in project_relations and project_loadable_instances, then every relatedcomponent in
	 * project_relations that points at the old name, then the geometry tables when a manager is
	 * set.
	 */
	@Override
	public void editContainer(String className, String componentName,
			String newComponentName) throws CProjectKernelException {

		try {
			CSQLUpdate update = new CSQLUpdate();
			update.setTable(new CSQLTableSourceString("project_relations"));

			CSQLFieldExpression cfe1 = new CSQLFieldExpression(new CSQLFieldString(
					"class"));
			CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex1val.setValue(className);
			CSQLConstantExpression cfex1 = new CSQLConstantExpression(cfex1val);
			CSQLCompareConstraint comp1 = new CSQLCompareConstraint(cfe1,
					CSQLComparisonOperator.EQUALS, cfex1);

			CSQLFieldExpression cfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"component"));
			CSQLConstantValue cfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex2val.setValue(componentName);
			CSQLConstantExpression cfex2 = new CSQLConstantExpression(cfex2val);
			CSQLCompareConstraint comp2 = new CSQLCompareConstraint(cfe2,
					CSQLComparisonOperator.EQUALS, cfex2);

			CSQLAndConstraint and = new CSQLAndConstraint(comp1, comp2);

			CSQLConstantValue cfe3val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfe3val.setValue(newComponentName);
			CSQLConstantExpression cfe3 = new CSQLConstantExpression(cfe3val);
			update.addFieldExpression(new CSQLFieldString("component"), cfe3);
			update.setWhereClause(and);
			((IDBEngine) dbEngine.getObject()).executeUpdate(update);

			// Same SET and WHERE as above with only the table changed, so
			// project_loadable_instances must have class and component columns.
			update.setTable(new CSQLTableSourceString(
					"project_loadable_instances"));
			((IDBEngine) dbEngine.getObject()).executeUpdate(update);

			CSQLUpdate update2 = new CSQLUpdate();
			update2.setTable(new CSQLTableSourceString("project_relations"));

			CSQLFieldExpression rcfe1 = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));
			CSQLConstantValue rcfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			rcfex1val.setValue(className);
			CSQLConstantExpression rcfex1 = new CSQLConstantExpression(rcfex1val);
			CSQLCompareConstraint rcomp1 = new CSQLCompareConstraint(rcfe1,
					CSQLComparisonOperator.EQUALS, rcfex1);

			CSQLFieldExpression rcfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"relatedcomponent"));
			CSQLConstantValue rcfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			rcfex2val.setValue(componentName);
			CSQLConstantExpression rcfex2 = new CSQLConstantExpression(rcfex2val);
			CSQLCompareConstraint rcomp2 = new CSQLCompareConstraint(rcfe2,
					CSQLComparisonOperator.EQUALS, rcfex2);

			CSQLAndConstraint rand = new CSQLAndConstraint(rcomp1, rcomp2);
			// The references get the same new-name expression as the owning rows, so both ends of
			// each relation match.
			update2.addFieldExpression(new CSQLFieldString("relatedcomponent"), cfe3);
			update2.setWhereClause(rand);
			((IDBEngine) dbEngine.getObject()).executeUpdate(update2);

			if (dbGeometryTableManager != null) {
				((IDBGeometryTableManager) dbGeometryTableManager.getObject())
						.editContainerName(className, componentName,
								newComponentName);
			}

			fireEvent(5);
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Unable to edit selected model"));
			throw ex;
		}
	}

	/**
	 * Drops from the delete set every container that a row of relationTable names in relatedclass
	 * and relatedcomponent, when that row's class and component are not the top container. Each
	 * such container loses its value in the map (the key goes once its list is empty), and its
	 * rows in tempLoadTable are deleted by matching parent_class and parent_id.
	 */
	private void removeSharedContainers(String className, String componentName,
			HashMap<String, ArrayList<String>> map) throws CProjectKernelException {
		try {
			// Remove shared components from delete list

			CSQLSelect select = new CSQLSelect();
			select.addFrom(relationTable);
			CSQLFieldExpression ownerClass = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));
			CSQLFieldExpression ownerComponent = new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			CSQLFieldExpression classField = new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLFieldExpression componentField = new CSQLFieldExpression(
					new CSQLFieldString("component"));

			CSQLConstantValue classf = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			classf.setValue(className);
			CSQLConstantExpression cde1 = new CSQLConstantExpression(classf);
			CSQLCompareConstraint c1 = new CSQLCompareConstraint(classField,
					CSQLComparisonOperator.NOT_EQUAL_TO, cde1);

			CSQLConstantValue componentf = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			componentf.setValue(componentName);
			CSQLConstantExpression cde2 = new CSQLConstantExpression(componentf);
			CSQLCompareConstraint c2 = new CSQLCompareConstraint(componentField,
					CSQLComparisonOperator.NOT_EQUAL_TO, cde2);

			CSQLOrConstraint or = new CSQLOrConstraint(c1, c2);

			select.addSelectExpresssion(ownerClass);
			select.addSelectExpresssion(ownerComponent);
			CSQLConstraint complexWhereClause = null;
			// Keys come in HashMap order, which changes only the order of the OR terms, not the
			// rows matched.
			for (Iterator e = map.keySet().iterator(); e.hasNext();) {
				String key = (String) e.next();
				CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				cfex1val.setValue(key);
				CSQLConstantExpression constantKey = new CSQLConstantExpression(
						cfex1val);
				CSQLCompareConstraint constraint1 = new CSQLCompareConstraint(ownerClass,
						CSQLComparisonOperator.EQUALS, constantKey);

				// Beware of constraint for top container
				ArrayList aKey = ((ArrayList) map.get(key));
				int size = aKey.size();
				// The top container is left out of the IN list, so the query never returns it and
				// it always stays in the map. Example: with map {A=[a1, a2], T=[t]} and top
				// container T/t, key T shrinks to size 0 and is skipped. Key A gives relatedclass
				// = 'A' AND relatedcomponent IN ('a1', 'a2').
				if (key.equals(className) && size > 0
						&& aKey.contains(componentName))
					size--;
				// A key with nothing left would give an empty IN list, so it adds no term.
				if (size == 0)
					continue;
				// The size is the list count minus one slot for the top container, and the loop
				// below skips every entry equal to it. Each list must therefore hold no
				// duplicates, or the array ends with an empty slot. deleteContainerComponents
				// keeps the lists duplicate-free through DISTINCT and its contains check.
				CSQLConstantExpression[] tempCfe1s = new CSQLConstantExpression[size];
				// Separate index, since the top container is skipped
				int index = 0;
				for (int i = 0; i < ((ArrayList) map.get(key)).size(); i++) {
					String tValue = (String) ((ArrayList) map.get(key)).get(i);
					if (!(key.equals(className) && tValue
							.equals(componentName))) {
						CSQLConstantValue val = (CSQLConstantValue) new CSQLVarcharValue(
								CSQLType.createVarChar(100));
						val.setValue(tValue);
						tempCfe1s[index++] = new CSQLConstantExpression(val);
					}
				}
				CSQLInConstraint inConstraint = new CSQLInConstraint(ownerComponent,
						tempCfe1s);
				CSQLAndConstraint ainConstraint = new CSQLAndConstraint(
						constraint1, inConstraint);

				complexWhereClause = (complexWhereClause == null) ? ainConstraint
						: new CSQLOrConstraint(complexWhereClause,
								ainConstraint);

			}
			// Every key was skipped, so only the top container is up for deletion and the map
			// stays as it is.
			if (complexWhereClause == null)
				return;

			// The OR of two NOT_EQUAL_TO tests leaves out only the rows whose class and component
			// both name the top container. Only references from some other owner count as sharing.
			CSQLAndConstraint rand = new CSQLAndConstraint(or, complexWhereClause);

			select.setWhere(rand);
			IResultSet rs = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);
			CSQLFieldExpression pClass = new CSQLFieldExpression(
					new CSQLFieldString("parent_class"));
			CSQLFieldExpression pComponent = new CSQLFieldExpression(
					new CSQLFieldString("parent_id"));
			while (rs.next()) {
				String pc = rs.getString(1);
				String pcomp = rs.getString(2);
				// The same container may be returned more than once
				ArrayList pList = (ArrayList) map.get(pc);
				// A container handled earlier has no list left or no longer holds the value. The
				// remove is then a no-op, and the delete below matches no rows.
				if (pList != null) {
					pList.remove(pcomp);
					if (pList.size() == 0) {
						map.remove(pc);
					}
				}

				CSQLConstantValue straightPVal = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				straightPVal.setValue(pc);
				CSQLConstantExpression straightPClass = new CSQLConstantExpression(
						straightPVal);
				CSQLConstantValue straightPCVal = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				straightPCVal.setValue(pcomp);
				CSQLConstantExpression straightPComponent = new CSQLConstantExpression(
						straightPCVal);

				CSQLCompareConstraint sConstraint1 = new CSQLCompareConstraint(
						pClass, CSQLComparisonOperator.EQUALS,
						straightPClass);
				CSQLCompareConstraint sConstraint2 = new CSQLCompareConstraint(
						pComponent, CSQLComparisonOperator.EQUALS,
						straightPComponent);
				CSQLAndConstraint sAnd = new CSQLAndConstraint(sConstraint1,
						sConstraint2);
				CSQLDelete sDelete = new CSQLDelete();
				sDelete.setTable(tempLoadTable);
				sDelete.setWhereClause(sAnd);
				((IDBEngine) dbEngine.getObject()).executeUpdate(sDelete);
			}
			rs.close();
		} catch (Exception e) {
			// Unlike the public methods, this keeps the cause's own message rather than a
			// translated one.
			CProjectKernelException ex = new CProjectKernelException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
	}

}
