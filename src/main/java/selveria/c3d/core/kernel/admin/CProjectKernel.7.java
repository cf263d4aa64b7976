package selveria.c3d.core.kernel.admin;

import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLLikeConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;
import java.util.Random;

public class CProjectKernel extends CAppObject implements IProjectKernel 
{
	
	/**
	 * Every public operation of the inner engine ends by delegating to this engine.
	 */
	private IObjectEngine oldObjectEngine;
	
	private IContextObject dbEngine;
	private IContextObject sqlComposer;
	private IContextObject log;
	private IContextObject aggregationManager;
	private IContextObject timelineManager;
	private IContextObject classManager;
	private IContextObject classDefaultsManager;
	private IContextObject viewComposer;
	private IContextObject componentSerializer;
	private CSQLTable relationTable;
	
	/**
	 * Engine that writes relation and aggregation data through SQL before handing each aggregation
	 * to oldObjectEngine.
	 */
	private class CProjectObjectEngine implements IObjectEngine
	{
			private CSQLType sqlVarcharType = CSQLType.createVarChar(200);
			/**
			 * Alias shared by the outer select's field references and the subselect source built
			 * in addJoinOnParentTable. Both must use the same name.
			 */
			private String selectAliasName = "v1";

			public String getInstancesTableReference()
			{
				return oldObjectEngine.getInstancesTableReference();
			}

			public String getRelationsTableReference()
			{
				return oldObjectEngine.getRelationsTableReference();
			}
			
			public boolean isInstancesEmpty()
			{
				return oldObjectEngine.isInstancesEmpty();
			}
			
			public void addObjectEngineListener(IObjectEngineListener listener)
			{
				oldObjectEngine.addObjectEngineListener(listener);
			}
			
			/**
			 * Selects the view's key field filtered by constraint. Returns null when the view has
			 * no key field.
			 */
			private CSQLSelect classView2Select(CClassView view, CSQLConstraint constraint) 
				throws Exception
			{
				CSQLView sqlView = view.getView().getSQLView();
				CSQLField sqlField = view.getKeyField();
				if (sqlField == null)
					return null;
				CSQLSelect select = new CSQLSelect();
				select.addSelectExpresssion(new CSQLFieldExpression(sqlField));
				select.addFrom(sqlView);
				select.setWhere(constraint);
				return select;
			}
			
			/**
			 * Defaults: store instances, no relation name (so "has_a" is used), not
			 * constraintable, no aggregation.
			 */
			public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField)
				 throws CObjectEngineException
			{
				return aggregate(curClassName, viewClassName, realSelect, curField, viewField, true,null, false);
			}
			
			/**
			 * Matches values that are not NULL and either differ from the empty string or are LIKE
			 * '0'.
			 */
			private CSQLConstraint getNotEmptyAndNotNull(CSQLExpression expression)
			{
				return new CSQLAndConstraint((new CSQLNotConstraint(new CSQLIsNullConstraint(expression))),
					new CSQLOrConstraint((new CSQLCompareConstraint(expression, CSQLComparisonOperator.NOT_EQUAL_TO, 
				                         new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), "")))),
				                         	new CSQLLikeConstraint(expression, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), "0")))));
			}
			
			public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField, boolean storeInstances,
					String relationName, boolean isConstraintable) 
				throws CObjectEngineException {
					return aggregate(curClassName, viewClassName, realSelect, 
							curField, viewField, storeInstances, relationName, isConstraintable, null);
			}
			
			/**
			 * Main aggregation path. It runs these steps in order: fill a temporary table, copy
			 * new rows into the relation table, register the aggregation, project loadable
			 * instances, drop the temporary table, fire the event, and finally delegate to
			 * oldObjectEngine with the same arguments and return its result.
			 */
			public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField, boolean storeInstances,
					String relationName, boolean isConstraintable, CAggregation aggregation)
			throws CObjectEngineException
			{
				final String relationNameCopy = relationName;
				//sql entries:
				int positionInfo = 0;
				int positionViewInfo = 1;
				try {
					//ADD SQL function to select statement
					CSQLSelect newSelect = new CSQLSelect();
					// Both key columns are cast to varchar(1000) under their original names, so
					// the outer select can address them by curField and viewField.
					newSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(CSQLType.createVarChar(1000),
						new CSQLFieldExpression(new CSQLFieldString(curField))), curField));
					newSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(CSQLType.createVarChar(1000), 
							new CSQLFieldExpression(new CSQLFieldString(viewField))), viewField));
					newSelect.addFrom(new CSQLSelectTableSource("newselect", realSelect));
					// Durations are logged in seconds. For example, 2500 ms times .001f gives 2.5.
					long time = System.currentTimeMillis();
					((ILog) log.getObject()).printLog("Started Aggregation, Writing to temporary table", 1);
					CSQLSelect finalSelect = new CSQLSelect();
					CSQLExpression curExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, curClassName));
					curExpression.setAlias("class");
					finalSelect.addSelectExpresssion(curExpression);
					// component comes from viewField and relatedcomponent from curField. Swapping
					// them reverses the direction of every stored relation.
					CSQLFieldExpression fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), viewField));
					fieldExpression.setAlias("component");
					finalSelect.addSelectExpresssion(fieldExpression);
					// A null or empty relation name falls back to "has_a".
					String curRelationName = (relationName!=null && !relationName.equals("")) ? relationNameCopy : "has_a";
					curExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, curRelationName));
					curExpression.setAlias("relationname");
					finalSelect.addSelectExpresssion(curExpression);
					CSQLExpression curRelatedExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, viewClassName));
					curRelatedExpression.setAlias("relatedclass");
					finalSelect.addSelectExpresssion(curRelatedExpression);
					fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curField));
					fieldExpression.setAlias("relatedcomponent");
					finalSelect.addSelectExpresssion(fieldExpression);
					//WHERE CLAUSE
					CSQLConstraint fieldNotEmptyAndNotNullConstraint = 
					new CSQLAndConstraint(
							getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curField))),
							getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), viewField)))
							);
					finalSelect.setWhere(fieldNotEmptyAndNotNullConstraint);
					
					// The name is "temp" plus the current millis plus a random 0–99. For example,
					// millis 123456 and 42 give "temp12345642".
					CSQLTableName tableName = new CSQLTableName("temp" + System.currentTimeMillis() + (new Random().nextInt(100)), true);
					CSQLCreateTable createTable = new CSQLCreateTable(tableName);
					CSQLCreateTableField cctField = new CSQLCreateTableField("class", CSQLType.createVarChar(150), false, null);
					createTable.addField(cctField);
					cctField = new CSQLCreateTableField("component", CSQLType.createVarChar(500), false, null);
					createTable.addField(cctField);
					cctField = new CSQLCreateTableField("relationname", CSQLType.createVarChar(150), false, null);
					createTable.addField(cctField);
					cctField = new CSQLCreateTableField("relatedclass", CSQLType.createVarChar(150), false, null);
					createTable.addField(cctField);
					cctField = new CSQLCreateTableField("relatedcomponent", CSQLType.createVarChar(500), false, null);
					createTable.addField(cctField);
					
					CSQLTable finalTable = null;
					try {
						finalTable = ((IViewComposer) viewComposer.getObject()).createTable (tableName.getTableName(), createTable);
						// For "Model" the cast select is used directly under the alias v1. Other
						// classes are joined to their parent's default class view on the
						// aggregated field.
						if (curClassName.equals("Model")) {
							finalSelect.addFrom(new CSQLSelectTableSource(selectAliasName, newSelect));
						}
						else {
							CSQLJoin parentToTableJoin = addJoinOnParentTable (newSelect, curClassName, viewField);
							finalSelect.addFrom(parentToTableJoin);
						}
						CSQLInsertSelect insertSelect = new CSQLInsertSelect();
						insertSelect.setTable(finalTable);
						insertSelect.setSelect(finalSelect);
						((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
					} catch (Exception e1) {
						CObjectEngineException objectEngineException = new CObjectEngineException();
						objectEngineException.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
						objectEngineException.setPreviousException(e1);
						throw objectEngineException;
					}
					((ILog) log.getObject()).printLog("Finish Writing Temp Table: " + ((System.currentTimeMillis() - time)*.001f), 1);
					
					//-------------ADD FROM TABLE TO RELATIONS------------------
					//Select the same field name from relations table and insert into relations table (skip Relation_id field).
					
					time = System.currentTimeMillis();
					((ILog) log.getObject()).printLog("Inserting values into relation table", 1);
					
					final CSQLSelect mainSelect = new CSQLSelect();
					CSQLVarcharValue tline = new CSQLVarcharValue(CSQLType.createVarChar(150));
					tline.setVarcharValue(((ITimelineManager) timelineManager.getObject()).getTimelineId());
					CSQLExpression timelineIDExpression = new CSQLConstantExpression(tline, "timeline_id");
					// Columns follow relationTable's field order, skipping relation_id and
					// replacing timeline_id with the current timeline constant. The remaining
					// relation columns are read by name from the temporary table, so they must be
					// named class, component, relationname, relatedclass and relatedcomponent.
					buildSelectAccordingtoRelationsTable(mainSelect, (CSQLConstantExpression)timelineIDExpression);
					mainSelect.addFrom(finalTable);
					
					//Subselect: All relations for a given RELATIONNAME
					final CSQLSelect subselect = new CSQLSelect();
					subselect.addFrom(relationTable);
					// Must produce the same columns in the same order as mainSelect, because
					// EXCEPT pairs columns by position. Rows already stored under this relation
					// name, with an identical timeline_id, are therefore not inserted again.
					for (CSQLField field: relationTable.getSQLFields()) {
						if (field.getName().equalsIgnoreCase("relation_id")) {
							continue;
						}
						else {
							subselect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(field.getName())));
						}
					}
					//WHERE clause
					fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLTableName(relationTable.getName(), false), "relationname"));
					// curExpression still holds the relation-name constant assigned above, so this
					// compares against that name and not the class name.
					subselect.setWhere(new CSQLCompareConstraint(fieldExpression, CSQLComparisonOperator.EQUALS, curExpression));
					
					//Except select
					CSQLExceptSelect exceptSelect = new CSQLExceptSelect(mainSelect, subselect);
					
					//SELECT FROM EXCEPT SELECT
					CSQLSelect finalRelationsSelect = new CSQLSelect(new CSQLSelectTableSource("exceptQuery", exceptSelect));
					CSQLInsertSelect insertSelect = new CSQLInsertSelect();
					insertSelect.setTable(relationTable);
					insertSelect.setSelect(finalRelationsSelect);
					
					try {
						((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
					} catch (Exception e) {
						CObjectEngineException ex = new CObjectEngineException();
						ex.setMessage(CI18n.getString("Object Engine Failed: "));
						ex.setPreviousException(e);
						throw ex;
					}
					((ILog) log.getObject()).printLog("Finish Inserting Values into Relation Table: " + ((System.currentTimeMillis() - time)*.001f), 1);

					time = System.currentTimeMillis();
					((ILog) log.getObject()).printLog("Inserting values into Aggregation Relation table", 1);
					//----------------ADD INSTANCE TABLE TO AGGREGATION TABLE-----
					String instancesTable = finalTable.getName();
					// An existing aggregation only gets its relations added. Otherwise a new
					// external aggregation is registered.
					if (aggregation != null) {
						((IAggregationManager) aggregationManager.getObject()).insertAggregationRelations(aggregation.getName(), instancesTable);
					}
					else {
						CAggregationData aggregationData = null;
						
						CSQLExpression[] expressions = realSelect.getSelectExpressions();
						// With exactly two select expressions, the composed SQL and both field
						// names are kept, using positionInfo 0 and positionViewInfo 1. Any other
						// shape is registered as type 1 with "id"/"id" and storing disabled.
						if (expressions != null && expressions.length == 2) {
						String originalQuery = ((ISQLComposer) sqlComposer.getObject()).composeSQL(realSelect);
						String originalField = getFieldString(expressions[positionInfo]);
						String relatedOriginalField = getFieldString(expressions[positionViewInfo]);
						
						boolean storeInstaceInLoadable = storeInstances;
						aggregationData = new CAggregationData("", 
								0, curClassName, viewClassName, originalQuery, originalField, relatedOriginalField, storeInstaceInLoadable);
						}
						else {
							aggregationData = new CAggregationData("",
									1, curClassName, viewClassName, "", "id", "id", false);
						}
						
						((IAggregationManager) aggregationManager.getObject()).addExternalAggregation(aggregationData, instancesTable);
						
					}
					((ILog) log.getObject()).printLog("Finish Inserting Values into Aggregation Relation Table: " + ((System.currentTimeMillis() - time)*.001f), 1);
					//--------------PROJECT LOADABLE INSTANCES----------------------------------------
					// Project the table containing basics containers into loadable instances
					boolean containerSerialized = false;
					// Serialization is attempted only with a serializer present, for non-Model
					// classes, and when storeInstances is set.
					if (componentSerializer != null && !curClassName.equals("Model") && storeInstances) {
						containerSerialized = serializeAggregatedContainers(curClassName, finalTable);
					
					}
					// Model rows are always written when storeInstances is set. Other classes are
					// written only if serialization returned true.
					if (storeInstances && (curClassName.equals("Model") || containerSerialized)) {
						((ILog) log.getObject()).printLog("Writing to project loadable instances", 1);
			 			writeLoadableInstances(finalTable);
					}
					//------------------------END PROJECT LOADABLE INSTTANCES SECTION----------------------
					CSQLDropTable dropTable = new CSQLDropTable();
					dropTable.setTable(finalTable);
					((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);
				
				} catch (Exception e) {
					CObjectEngineException objectEngineException = new CObjectEngineException();
					objectEngineException.setPreviousException(e);
					objectEngineException.setMessage(CI18n.getString("Error aggregating containers"));
					throw objectEngineException;
				}
				// Fired only after the SQL work finished without an exception.
				fireEvent(1, storeInstances);
				return oldObjectEngine.aggregate(curClassName, viewClassName, realSelect, curField, viewField, storeInstances, relationName, isConstraintable, aggregation);
			}
			
			/**
			 * Passes straight through to oldObjectEngine with no SQL work of its own.
			 */
			public CContainer[] aggregate(CSQLTable table, CSQLTable parentTable, String parentClass, String parentName, 
					String curClass, String curName, String aggregationName) throws CObjectEngineException
			{
				final CContainer[] containersA = oldObjectEngine.aggregate(table, parentTable, parentClass, parentName, curClass, curName, aggregationName);
				return containersA;
					
			}
			
			/**
			 * Appends one expression per relationTable field, in table order. relation_id is
			 * skipped and timeline_id becomes the given constant.
			 */
			private void buildSelectAccordingtoRelationsTable (CSQLSelect select, CSQLConstantExpression expression) throws Exception
			{
				CSQLField fields[] = relationTable.getSQLFields();
				for(CSQLField field: fields)
				{
					if(field.getName().equalsIgnoreCase("timeline_id"))
					{
						select.addSelectExpresssion(expression);
					}
					else if (field.getName().equalsIgnoreCase("relation_id")) {
						continue;
					}
					else{
						select.addSelectExpresssion(	new CSQLFieldExpression(new CSQLFieldString(field.getName())));
					}
				}		
			}
			
			/**
			 * Joins the v1 subselect to the parent class's default view, on v1.curName equal to
			 * the composed SQL text of the view's key field. Returns null on any exception.
			 */
			private CSQLJoin addJoinOnParentTable (CSQLSelect containerSelect, String curClass, String curName) {
				try {
					CClass cclass = ((IClassManager) classManager.getObject()).getClass(curClass);
					CClassView cclassView = ((IClassDefaultsManager) classDefaultsManager.getObject()).getDefaultClassView(cclass);
					String aliasName = cclassView.getKeyField().getName();
					CSQLField cfield = cclassView.getView().getSQLView().getSQLField(aliasName);
					String fieldString = ((ISQLComposer) sqlComposer.getObject()).composeSQLExpression(new CSQLFieldExpression(cfield));
					CSQLFieldExpression onFromExpression = new CSQLFieldExpression(new CSQLFieldString(fieldString));
					CSQLView parentView = cclassView.getView().getSQLView();
					CSQLSelectTableSource selectTableSource = new CSQLSelectTableSource(selectAliasName, containerSelect);
					CSQLFieldExpression aggregatedField = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curName));
					
					CSQLCompareConstraint joinOnConstraint = new CSQLCompareConstraint(aggregatedField, CSQLComparisonOperator.EQUALS, onFromExpression);
					CSQLJoin join = new CSQLJoin(selectTableSource, parentView, 1, joinOnConstraint);
					return join;
				} catch (Exception e) {
					return null;
				}
			}
			
			/**
			 * Builds the key-field select from the class view and runs the five-argument
			 * aggregate. Failures are wrapped as "Error Populating containers".
			 */
			public CContainer[] aggregate(CClass aClass, CClassView cclassView, CSQLConstraint constraint, String aggregationKey) 
				throws CObjectEngineException {
							
				try {
					final CSQLSelect select = classView2Select(cclassView, constraint);
					CSQLField sqlField = cclassView.getKeyField();
					// Stays null when the view has no key field.
					String cKey = null;
					if (sqlField != null) {
						cKey = sqlField.getName();
					}
					return aggregate(aClass.getName(), cclassView.getViewClass().getName(), select,cKey, aggregationKey);
				} catch (Exception e) {
					CObjectEngineException objectEngineException = new CObjectEngineException();
					objectEngineException.setPreviousException(e);
					objectEngineException.setMessage(CI18n.getString("Error Populating containers"));
					throw objectEngineException;
				}
			}
			
			/**
			 * Gives the field name for a field expression and the static text for a static
			 * expression. Any other expression yields "".
			 */
			private String getFieldString (CSQLExpression expression) {
				if (expression instanceof CSQLFieldExpression) {
					return ((CSQLFieldExpression)expression).getField().getName();
				}
				else if (expression instanceof CSQLExpressionStatic) {
					return ((CSQLExpressionStatic)expression).getExpressionStatic();
				}
				return "";
			}
	}

}
