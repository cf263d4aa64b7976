package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;
import java.util.ArrayList;
import java.util.HashMap;

public class CProjectKernel extends CAppObject implements IProjectKernel {

	private CSQLTable                   relationTable;

	/**
	 * Every method of the inner engine ends by forwarding to this engine, so it must be set before
	 * any of those methods is called.
	 */
	private IObjectEngine               oldObjectEngine;

	/**
	 * Resolved through getObject() on every call rather than cached, so each delete or insert uses
	 * the timeline id current at that moment.
	 */
	private IContextObject              timelineManager;
	private IContextObject              dbEngine;


	/**
	 * Object engine that removes the matching "has_a" rows of the current
	 * timeline from the relation table before forwarding to the old engine.
	 */
	private class CProjectObjectEngine implements IObjectEngine {

		/**
		 * Class, component and related-item values are bound as VARCHAR(200), while timeline ids
		 * and the relation name use VARCHAR(150).
		 */
		private CSQLType sqlVarcharType = CSQLType.createVarChar(   200);

		/**
		 * Copies the distinct class/component pairs of the given table into
		 * project_loadable_instances for the current timeline, skipping pairs
		 * that are already there.
		 */
		private void writeLoadableInstances(CSQLTable absRelationTable) throws CDBEngineException {
			// Builds SELECT DISTINCT class, component FROM the given table WHERE NOT EXISTS a
			// matching row in project_loadable_instances, then appends the timeline id as a third
			// constant column.
			CSQLSelect sqLSelect = new CSQLSelect();
			sqLSelect.addFrom(absRelationTable);
			sqLSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
			sqLSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
			sqLSelect.setDistinct(true);
			
			// The NOT EXISTS test compares only class and component, not timeline_id, so a pair
			// already stored under any timeline is skipped.
			CSQLFieldExpression sqLFieldExpression1 = 
					new CSQLFieldExpression(
							new CSQLFieldString(
									new CSQLTableName(
											"project_loadable_instances", 
											false),
											"class"));
			// This correlated reference uses the given table's name, so the outer FROM must expose
			// that same table under that name.
			CSQLFieldExpression sqLFieldExpression2 = 
					new CSQLFieldExpression(
							new CSQLFieldString(
									absRelationTable.getSQLTableName(), 
									"class"));
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1, 
					CSQLComparisonOperator.EQUALS, 
					sqLFieldExpression2);

			CSQLFieldExpression sqLFieldExpression3 = 
					new CSQLFieldExpression(
							new CSQLFieldString(
									new CSQLTableName(
											"project_loadable_instances", 
											false),
											"component"));
			CSQLFieldExpression sqLFieldExpression4 = 
					new CSQLFieldExpression(
							new CSQLFieldString(
									absRelationTable.getSQLTableName(), 
									"component"));
			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression3, 
					CSQLComparisonOperator.EQUALS, 
					sqLFieldExpression4);
			
			CSQLAndConstraint andConstraint =
					new CSQLAndConstraint(
							sQLCompareConstraint1, 
							sQLCompareConstraint2);

			CSQLSelect sqLSelect1 = new CSQLSelect();
			sqLSelect1.addFrom(new CSQLTableSourceString("project_loadable_instances"));
			sqLSelect1.setWhere(andConstraint);
			
			CSQLExistsConstraint sQLExistsConstraint = new CSQLExistsConstraint(sqLSelect1);
			// DISTINCT together with NOT EXISTS means a pair repeated in the source table is
			// inserted at most once per call.
			sqLSelect.setWhere(new CSQLNotConstraint(sQLExistsConstraint));			
			
			CSQLVarcharValue tableName = 
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			// Added after the two field columns, so each inserted row reads class, component,
			// timeline_id in that order.
			sqLSelect.addSelectExpresssion(new CSQLConstantExpression(tableName, "timeline_id"));
			
			// No column list is set on the insert. In plain SQL an INSERT ... SELECT without one
			// fills columns by position, so the select order above must follow the table's column
			// order.
			CSQLInsertSelect sqLInsertSelect = new CSQLInsertSelect();
			sqLInsertSelect.setSelect(sqLSelect);
			sqLInsertSelect.setTable(new CSQLTableSourceString("project_loadable_instances"));

			((IDBEngine)dbEngine.getObject()).executeUpdate(sqLInsertSelect);
		}

		/**
		 * Deletes this container's "has_a" rows in the current timeline whose related item is of
		 * relatedClass and listed in selectedSet. The order is delete, then event, then old
		 * engine. If the delete fails, neither of the later steps runs.
		 */
		public void depopulateContainer(
				CContainer container, CSQLSelect selectedSet,
				CClass relatedClass, String relationName) throws CObjectEngineException {
			
			// relationName does not take part in this delete. The relation name matched is always
			// "has_a", and relationName is only passed on to the old engine.
			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression = 
					new CSQLFieldExpression(
							new CSQLFieldString("class"));
			CSQLConstantExpression expression2 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType, 
									container.getClassId()));
			CSQLCompareConstraint constraint = new CSQLCompareConstraint(
					expression, CSQLComparisonOperator.EQUALS, expression2);
			
			CSQLFieldExpression expression3 = 
					new CSQLFieldExpression(
							new CSQLFieldString("component"));
			CSQLConstantExpression expression4 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType, 
									container.getComponentId()));
			CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(
					expression3, CSQLComparisonOperator.EQUALS, expression4);
			
			CSQLAndConstraint andConstraint =
					new CSQLAndConstraint(constraint, constraint2);		

			CSQLFieldExpression expression5 = 
					new CSQLFieldExpression(
							new CSQLFieldString("relatedclass"));
						
			// The related class is matched by relatedClass.getName(), while the container side
			// uses getClassId().
			CSQLConstantExpression expression6 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType, 
									relatedClass.getName()));
			
			CSQLCompareConstraint constraint5 = new CSQLCompareConstraint(
					expression5, 
					CSQLComparisonOperator.EQUALS,
					expression6);
			
			CSQLFieldExpression expression7 = 
					new CSQLFieldExpression(
							new CSQLFieldString("relatedcomponent"));

			// selectedSet is used as an IN subquery, so it must return a single column of
			// component ids.
			CSQLInSubQueryConstraint constraint6 = new CSQLInSubQueryConstraint(
					expression7,
					selectedSet);
			
			CSQLAndConstraint andConstraint2 =
					new CSQLAndConstraint(constraint5, constraint6);		

			CSQLVarcharValue tableName = 
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			
			CSQLFieldExpression sqLFieldExpression5 = 
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression7 = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression5, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression7);

			tableName = 
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue("has_a");
			
			CSQLFieldExpression sqLFieldExpression6 = 
					new CSQLFieldExpression(new CSQLFieldString("relationname"));
			CSQLConstantExpression sqLConstantExpression = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression6, 
					CSQLComparisonOperator.EQUALS, 
					sqLConstantExpression);
			
			CSQLAndConstraint sQLAndConstraint5 = new CSQLAndConstraint(sQLCompareConstraint, sQLCompareConstraint1);
			
			// The final WHERE is (class AND component) AND (relatedclass AND relatedcomponent IN
			// ...) AND (timeline_id AND relationname).
			CSQLAndConstraint andConstraint3 = new CSQLAndConstraint(andConstraint, andConstraint2);
			
			CSQLAndConstraint andConstraint4 = new CSQLAndConstraint(andConstraint3, sQLAndConstraint5);
			
			sQLDelete.setWhereClause(andConstraint4);
			
			// Any exception from the delete, unchecked ones included, is rethrown as
			// CObjectEngineException with the original kept as the previous exception.
			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
								"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);
				
				throw objectEngineException;
			}
			
			// The event fires before the old engine runs. Listeners see the relation rows already
			// gone, and if the old engine then throws, the event has still been sent.
			CProjectKernel.this.fireEvent(3);
			
			oldObjectEngine.
					depopulateContainer(
							container, 
							selectedSet, 
							relatedClass, 
							relationName);
		}

		/**
		 * Unlike the other overloads, this delete has no relationname or related-item filter. It
		 * removes every row of this container in the current timeline.
		 */
		public void depopulateContainer(CContainer container) throws CObjectEngineException {
			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression = 
					new CSQLFieldExpression(
							new CSQLFieldString("class"));
			CSQLConstantExpression expression2 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType,
									container.getClassId()));
			CSQLCompareConstraint constraint = new CSQLCompareConstraint(
					expression, CSQLComparisonOperator.EQUALS, expression2);
			
			CSQLFieldExpression expression3 = 
					new CSQLFieldExpression(
							new CSQLFieldString("component"));
			CSQLConstantExpression expression4 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType, 
									container.getComponentId()));
			CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(
					expression3, CSQLComparisonOperator.EQUALS, expression4);
			
			CSQLVarcharValue tableName = 
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			
			CSQLFieldExpression sqLFieldExpression1 = 
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression1, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression);
						
			CSQLAndConstraint andConstraint = new CSQLAndConstraint(constraint, constraint2);
			
			CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(sQLCompareConstraint, andConstraint);
			
			sQLDelete.setWhereClause(andConstraint2);
			
			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
								"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);
				
				throw objectEngineException;
			}
						
			CProjectKernel.this.fireEvent(3);
			
			oldObjectEngine.depopulateContainer(container);
		}

		/**
		 * Deletes this container's "has_a" rows in the current timeline whose related item is one
		 * of the given components.
		 */
		public void depopulateContainer(
				CContainer container, 
				CComponent[] components) throws CObjectEngineException {

			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression sqLFieldExpression = 
					new CSQLFieldExpression(
							new CSQLFieldString("class"));
			
			CSQLConstantExpression sqlConstantExpression = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType,
									container.getClassId()));
			
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression);
			
			CSQLFieldExpression sqLFieldExpression1 = 
					new CSQLFieldExpression(
							new CSQLFieldString("component"));
			
			CSQLConstantExpression sqlConstantExpression1 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue(
									sqlVarcharType, 
									container.getComponentId()));
			
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression1);
			
			CSQLAndConstraint sQLAndConstraint = new CSQLAndConstraint(
					sQLCompareConstraint,
					sQLCompareConstraint1);
			
			CSQLVarcharValue tableName = new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue("has_a");
			
			CSQLFieldExpression sqLFieldExpression2 = 
					new CSQLFieldExpression(new CSQLFieldString("relationname"));
			
			CSQLConstantExpression sqlConstantExpression2 = 
					new CSQLConstantExpression(tableName);
			
			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression2, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression2);
			
			CSQLAndConstraint sQLAndConstraint2 = 
					new CSQLAndConstraint(
							sQLAndConstraint, 
							sQLCompareConstraint2);
			
			// Groups the component ids by class so that each class gets one IN list. For example,
			// A/1, A/2 and B/7 give (relatedclass='A' AND relatedcomponent IN ('1','2')) OR
			// (relatedclass='B' AND relatedcomponent IN ('7')).
			int length = components.length;
			HashMap<String, ArrayList<CSQLConstantExpression>> relatedComponents =
					new HashMap<String, ArrayList<CSQLConstantExpression>>();
			
			for (int i = 0; i < length; i++) {
				String relatedClassName = components[i].getClassId();
				ArrayList<CSQLConstantExpression> list = 
						relatedComponents.get(relatedClassName);
				
				if (list == null) {
					list = new ArrayList<CSQLConstantExpression>();
					relatedComponents.put(relatedClassName, list);
				}
				
				// A component listed twice only adds a repeated IN value, which matches the same
				// rows.
				list.add(new CSQLConstantExpression(
						new CSQLVarcharValue(
								sqlVarcharType,
								components[i].getComponentId())));
			}
			
			CSQLConstraint orConstraint = null;
			
			// HashMap order decides the order of the OR terms. This changes the generated text but
			// not which rows match.
			for (String className: relatedComponents.keySet()) {
				// These locals are reused from above. The earlier values were already captured in
				// sQLAndConstraint2, so reassigning them leaves the class, component and relation
				// filter intact.
				sqLFieldExpression = 
						new CSQLFieldExpression(
								new CSQLFieldString("relatedclass"));
				
				sqlConstantExpression = 
						new CSQLConstantExpression(
								new CSQLVarcharValue(
										sqlVarcharType, 
										className));
				
				sQLCompareConstraint = new CSQLCompareConstraint(
						sqLFieldExpression, 
						CSQLComparisonOperator.EQUALS, 
						sqlConstantExpression);
				
				sqLFieldExpression1 = 
						new CSQLFieldExpression(
								new CSQLFieldString("relatedcomponent"));
				
				ArrayList<CSQLConstantExpression> list=
						relatedComponents.get(className);
				CSQLExpression [] values=new CSQLExpression[list.size()];				
				list.toArray(values);
				
				CSQLInConstraint constraint6 = new CSQLInConstraint(
						sqLFieldExpression1,
						values);
				
				// The first class starts the chain as a bare AND term, and each later class is
				// ORed onto it.
				if (orConstraint == null) {
					orConstraint = new CSQLAndConstraint(
							sQLCompareConstraint, 
							constraint6);
				} else {
					CSQLAndConstraint subAndConstraint = new CSQLAndConstraint(
							sQLCompareConstraint, 
							constraint6);
					orConstraint = new CSQLOrConstraint(orConstraint, subAndConstraint);
				}
			}
					
			tableName = new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			
			CSQLFieldExpression sqLFieldExpression3 = 
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression4 = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint4 = new CSQLCompareConstraint(
					sqLFieldExpression3, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression4);
			
			CSQLAndConstraint sQLAndConstraint4 = new CSQLAndConstraint(sQLCompareConstraint4, sQLAndConstraint2);
			
			// The OR group is wrapped in a single AND, so the container, timeline and "has_a"
			// filters apply to every class branch.
			CSQLAndConstraint andConstraint = new CSQLAndConstraint(sQLAndConstraint4, orConstraint);
			
			sQLDelete.setWhereClause(andConstraint);
			
			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
								"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);
				
				throw objectEngineException;
			}
			
			CProjectKernel.this.fireEvent(3);
			
			oldObjectEngine.depopulateContainer(container, components);
		}

		/**
		 * Deletes the single "has_a" row linking this container to one component in the current
		 * timeline. It matches the related item on both its class id and its component id.
		 */
		public void depopulateContainer(
				CContainer container, 
				CComponent component) throws CObjectEngineException {
			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression1 = 
					new CSQLFieldExpression(new CSQLFieldString("class"));
			
			CSQLConstantExpression expression2 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue( 
									sqlVarcharType, 
									container.getClassId()));
			
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					expression1, 
					CSQLComparisonOperator.EQUALS, 
					expression2);
			
			CSQLFieldExpression sqLFieldExpression1 = 
					new CSQLFieldExpression(new CSQLFieldString("component"));
			
			CSQLConstantExpression sqlConstantExpression1 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue( 
									sqlVarcharType, 
									container.getComponentId()));
			
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression1);
			
			CSQLAndConstraint sQLAndConstraint = new CSQLAndConstraint(sQLCompareConstraint, sQLCompareConstraint1);
			
			CSQLFieldExpression sqLFieldExpression2 = 
					new CSQLFieldExpression(
							new CSQLFieldString("relatedclass"));
			
			CSQLConstantExpression sqlConstantExpression2 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue( 
									sqlVarcharType, 
									component.getClassId()));
			
			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression2, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression2);
			
			CSQLFieldExpression sqLFieldExpression3 = 
					new CSQLFieldExpression(
							new CSQLFieldString("relatedcomponent"));
			
			CSQLConstantExpression sqlConstantExpression4 = 
					new CSQLConstantExpression(
							new CSQLVarcharValue( 
									sqlVarcharType, 
									component.getComponentId()));
			
			CSQLCompareConstraint sQLCompareConstraint3 = new CSQLCompareConstraint(
					sqLFieldExpression3, 
					CSQLComparisonOperator.EQUALS, 
					sqlConstantExpression4);
	
			CSQLAndConstraint sQLAndConstraint3 = new CSQLAndConstraint(sQLCompareConstraint2, sQLCompareConstraint3);
			
			CSQLVarcharValue varcharValue = 
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			varcharValue.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			
			CSQLFieldExpression sqLFieldExpression4 = 
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression3 = new CSQLConstantExpression(varcharValue);
			CSQLCompareConstraint sQLCompareConstraint4 = new CSQLCompareConstraint(
					sqLFieldExpression4, 
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression3);

			varcharValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
			varcharValue.setVarcharValue("has_a");
			
			CSQLFieldExpression sqLFieldExpression5 = 
					new CSQLFieldExpression(new CSQLFieldString("relationname"));
			CSQLConstantExpression sqlConstantExpression5 = new CSQLConstantExpression(varcharValue);
			CSQLCompareConstraint sQLCompareConstraint5 = new CSQLCompareConstraint(
					sqLFieldExpression5, 
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression5);
			
			CSQLAndConstraint sQLAndConstraint5 = 
					new CSQLAndConstraint(sQLCompareConstraint4, sQLCompareConstraint5);
			
			CSQLAndConstraint andConstraint = 
					new CSQLAndConstraint(sQLAndConstraint, sQLAndConstraint3);
			
			CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(andConstraint, sQLAndConstraint5);
			
			sQLDelete.setWhereClause(andConstraint2);
			
			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
								"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);
				
				throw objectEngineException;
			}
			
			CProjectKernel.this.fireEvent(3);
			
			oldObjectEngine.depopulateContainer(container, component);
		}

		/**
		 * The methods below only forward. Creating containers or components leaves the relation
		 * table untouched, and only the depopulate calls delete from it.
		 */
		public CContainer getRootContainer() {		
			return oldObjectEngine.getRootContainer();
		}

		public CComponent[] newComponents(
				CComponent[] components,
				CSQLSelect instances,
				String name) throws CObjectEngineException {
			return oldObjectEngine.newComponents(
					components, 
					instances, 
					name);
		}

		public CContainer newContainer(String className, String name) throws CObjectEngineException {
			return oldObjectEngine.newContainer(className, name);
		}

		public CContainer newContainer(String className, String name, boolean ghost)  throws CObjectEngineException {			
			return oldObjectEngine.newContainer(className, name, ghost);
		}
		
		public CContainer newContainer(CClass theClass, String name) throws CObjectEngineException {
			return oldObjectEngine.newContainer(theClass, name);
		}

		public CContainer[] newContainers(CClass theClass, String[] name) throws CObjectEngineException {
			return oldObjectEngine.newContainers(theClass, name);
		}
		
	}

}
