package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;
import java.util.HashMap;

public class CProjectKernel extends CAppObject implements IProjectKernel
{
  /**
   * Receives every call, including the ones handled here after the relation rows are written.
   */
  private IObjectEngine oldObjectEngine;

  /**
   * Resolved through getObject() on each use and cast to IDBEngine, IViewComposer or
   * ITimelineManager at the call site.
   */
  private IContextObject dbEngine;
  private IContextObject viewComposer;
  private IContextObject timelineManager;

  /**
   * Both the target of the insert and the table searched by the NOT EXISTS check.
   */
  private CSQLTable relationTable;

  /**
   * Wraps oldObjectEngine. Every method passes straight through to it, except the
   * populateContainer overloads that take a select or a class view; those first write rows into
   * relationTable.
   */
  private class CProjectObjectEngine implements IObjectEngine
  {
    /**
     * All four constant columns of the temporary table are VARCHAR(200).
     */
    private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

    /**
     * Shared by the FROM alias of the caller's select and the related component column that reads
     * from it.
     */
    private String selectAliasName = "v1";

    public CContainer[] newContainers(CClass cc, CSQLSelect selectStatement,
                                      String relationName)
        throws CObjectEngineException
    {
      return oldObjectEngine.newContainers(cc, selectStatement, relationName);
    }

    public CContainer[] newContainers(CClassView view,
                                      CSQLConstraint constraint) throws
        CObjectEngineException
    {
      return oldObjectEngine.newContainers(view, constraint);
    }

    public CContainer[] newContainers(HashMap specs) throws
        CObjectEngineException
    {
      return oldObjectEngine.newContainers(specs);
    }

    public CContainer populateContainer(CContainer parentContainer
                                        , String relationName
                                        , CComponent[] parameters)
        throws CObjectEngineException
    {
      return oldObjectEngine.populateContainer(parentContainer, relationName,
                                               parameters);
    }

    public CContainer populateContainer(CContainer pc, CComponent[] parameters)
        throws CObjectEngineException
    {
      return oldObjectEngine.populateContainer(pc, parameters);
    }

    public CContainer populateContainer(CContainer parentContainer,
                                        CSQLSelect selectStatement,
                                        String relationName,
                                        CClass cc,
                                        String relatedComponentName) throws
        CObjectEngineException
    {
      // Records the parent-to-related links in relationTable and only then hands the call to
      // oldObjectEngine. The links are built in a temporary table with the columns class,
      // component, relationname, relatedclass and relatedcomponent. Only the rows not yet present
      // are copied into relationTable, and the temporary table is then dropped. Any failure in
      // these steps is rethrown as "Error aggregating containers", with the cause kept as the
      // previous exception.
      try
      {
        // construct temporary table containing relatedComponents

        CSQLSelect temp = new CSQLSelect();

        CSQLExpression field1 = new CSQLConstantExpression(
                                     new CSQLVarcharValue(sqlVarcharType,
            parentContainer.getClassId())
            );
        field1.setAlias("class");

        CSQLExpression field2 = new CSQLConstantExpression(
                                     new CSQLVarcharValue(sqlVarcharType,
            parentContainer.getComponentId())
            );
        field2.setAlias("component");

        String relationNameVal = relationName;

        // A null or empty relation name is stored as "has_a". The call to oldObjectEngine at the
        // end still gets the caller's original value.
        if (relationName == null || relationName.equals(""))
          relationNameVal = "has_a";

        CSQLExpression field3 = new CSQLConstantExpression(
                                    new CSQLVarcharValue(sqlVarcharType,
            relationNameVal));
        field3.setAlias("relationname");

        CSQLExpression field4 = new CSQLConstantExpression(
                                     new CSQLVarcharValue(sqlVarcharType,
            cc.getName()));
        field4.setAlias("relatedclass");

        // Reads the related component column through the alias selectAliasName. This must be the
        // same alias the caller's select gets in the FROM clause below, or the column cannot be
        // resolved.
        CSQLExpression field5 = new CSQLFieldExpression(
                                    new CSQLFieldString(new
            CSQLViewName(selectAliasName),
                                                        relatedComponentName)
            );
        field5.setAlias("relatedcomponent");

        temp.addSelectExpresssion(field1);
        temp.addSelectExpresssion(field2);
        temp.addSelectExpresssion(field3);
        temp.addSelectExpresssion(field4);
        temp.addSelectExpresssion(field5);

        temp.addFrom(new CSQLSelectTableSource(selectAliasName, selectStatement));

        // The table name is "temp" followed by the current time in milliseconds.
        CSQLTableName tmpTableName =
            new CSQLTableName("temp" + System.currentTimeMillis(), true);

        CSQLTable tempTable = null;

        try
        {
          // This exception is caught again by the outer catch and wrapped once more. Callers
          // therefore see "Error aggregating containers", and this message appears as the previous
          // exception.
          tempTable =
              ( (IViewComposer) viewComposer.getObject()).
              createTable(tmpTableName.getTableName(), temp, tmpTableName);
        }
        catch (Exception ex)
        {
          CObjectEngineException e1 = new CObjectEngineException();
          e1.setMessage(CI18n.getString(
              "Object Engine Failed: Creating temporary instance table"));
          e1.setPreviousException(ex);
          throw e1;
        }

        CSQLSelect select = new CSQLSelect();

        // The same timeline value object feeds both the inserted rows and the NOT EXISTS check, so
        // both always use the same timeline id.
        CSQLVarcharValue timelineValue =
            new CSQLVarcharValue(CSQLType.createVarChar(150));

        timelineValue.setVarcharValue(
            ( (ITimelineManager) timelineManager.getObject()).getTimelineId());

        buildSelectAccordingtoRelationsTable(select,
                                             new CSQLConstantExpression(
            timelineValue));

        select.addFrom(tempTable);

        // only insert rows that are not yet present in the relation table
        CSQLSelect select2 = new CSQLSelect();
        // This subquery is correlated to the outer select through the temporary table's columns.
        // Its result decides whether each outer row is skipped.
        select2.addFrom(relationTable);

        CSQLFieldExpression relationField1 = new CSQLFieldExpression(
            new CSQLFieldString(new CSQLTableName(relationTable.getName(),
            false),
                                "class"));

        CSQLFieldExpression tempField1 = new CSQLFieldExpression(
                                             new CSQLFieldString(tmpTableName,
            "class"));

        CSQLCompareConstraint cmp1 = new CSQLCompareConstraint(relationField1,
            CSQLComparisonOperator.EQUALS,
            tempField1);

        CSQLFieldExpression relationField2 = new CSQLFieldExpression(
            new CSQLFieldString(new CSQLTableName(relationTable.getName(),
            false),
                                "component"));
        CSQLFieldExpression tempField2 = new CSQLFieldExpression(
                                             new CSQLFieldString(tmpTableName,
            "component"));
        CSQLCompareConstraint cmp2 = new CSQLCompareConstraint(relationField2,
            CSQLComparisonOperator.
            EQUALS,
            tempField2);

        CSQLAndConstraint cmp1And2 = new CSQLAndConstraint(cmp1, cmp2);

        CSQLFieldExpression relationField3 = new CSQLFieldExpression(
            new CSQLFieldString(new CSQLTableName(relationTable.getName(),
            false),
                                "relatedclass"));
        CSQLFieldExpression tempField3 = new CSQLFieldExpression(
                                             new CSQLFieldString(tmpTableName,
            "relatedclass"));

        CSQLCompareConstraint cmp3 = new CSQLCompareConstraint(relationField3,
            CSQLComparisonOperator.EQUALS,
            tempField3);

        CSQLFieldExpression relationField4 = new CSQLFieldExpression(
            new CSQLFieldString(new CSQLTableName(relationTable.getName(),
            false),
                                "relatedcomponent"));
        CSQLFieldExpression tempField4 = new CSQLFieldExpression(
                                             new CSQLFieldString(tmpTableName,
            "relatedcomponent"));
        CSQLCompareConstraint cmp4 = new CSQLCompareConstraint(relationField4,
            CSQLComparisonOperator.
            EQUALS,
            tempField4);

        CSQLAndConstraint cmp3And4 = new CSQLAndConstraint(cmp3, cmp4);
        CSQLFieldExpression relationField5 = new CSQLFieldExpression(
            new CSQLFieldString(new
                                CSQLTableName(relationTable.getName(), false),
            "timeline_id"));

        CSQLConstantExpression tempField5 = new CSQLConstantExpression(
            timelineValue);

        CSQLCompareConstraint cmp5 = new CSQLCompareConstraint(relationField5,
            CSQLComparisonOperator.EQUALS,
            tempField5);
        CSQLAndConstraint cmp3And4And5 = new CSQLAndConstraint(cmp3And4, cmp5);

        select2.setWhere(new CSQLAndConstraint(cmp1And2, cmp3And4And5));

        CSQLExistsConstraint exists = new CSQLExistsConstraint(select2);
        // A row from the temporary table counts as already present when relationTable holds a row
        // with the same class, component, relatedclass, relatedcomponent and timeline_id. The
        // relation name takes no part in this match. As a result, calling this again with the same
        // select adds no duplicate rows.
        select.setWhere(new CSQLNotConstraint(exists));

        CSQLInsertSelect insert = new CSQLInsertSelect();
        insert.setTable(relationTable);
        insert.setSelect(select);

        try
        {
          ( (IDBEngine) dbEngine.getObject()).executeUpdate(insert);
        }
        catch (Exception ex)
        {
          CObjectEngineException e1 = new CObjectEngineException();
          e1.setMessage(CI18n.getString("Object Engine Failed: "));

          e1.setPreviousException(ex);
          throw e1;
        }

        CSQLDropTable dropTable = new CSQLDropTable();
        dropTable.setTable(tempTable);
        ( (IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);
      }
      catch (Exception ex1)
      {
        CObjectEngineException oe = new CObjectEngineException();
        oe.setPreviousException(ex1);
        oe.setMessage(CI18n.getString("Error aggregating containers"));
        throw oe;
      }

      // Fired only after the relation rows are written. It comes before oldObjectEngine builds the
      // containers.
      fireEvent(2);

      return oldObjectEngine.populateContainer(parentContainer,
                                               selectStatement, relationName, cc,
                                               relatedComponentName);
    }

    public CContainer populateContainer(CContainer parentContainer,
                                        CClassView view,
                                        String relationName,
                                        CSQLConstraint constraint) throws
        CObjectEngineException
    {
      try
      {
        // Turns the class view into a select and uses the view's key field as the related
        // component column. A view without a key field passes a null column name. Every failure,
        // including a CObjectEngineException from the inner call, is rethrown as "Error Populating
        // containers".
        CSQLSelect selectStatement = classView2Select(view, constraint);
        CSQLField keyField = view.getKeyField();
        String relatedComponentName =
            keyField != null ? keyField.getName() : null;
        return populateContainer(parentContainer, selectStatement,
                                 relationName,
                                 view.getViewClass(),
                                 relatedComponentName);
      }
      catch (Exception ex)
      {
        CObjectEngineException oe = new CObjectEngineException();
        oe.setPreviousException(ex);
        oe.setMessage(CI18n.getString("Error Populating containers"));
        throw oe;

      }
    }

    public CComponent remove(CComponent component) throws CObjectEngineException
    {
      return oldObjectEngine.remove(component);
    }

    public CComponent[] remove(CComponent[] component) throws CObjectEngineException
    {
      return oldObjectEngine.remove(component);
    }

    public CComponent[] removeComponents(CSQLSelect selectStatement,
                                         String className) throws
        CObjectEngineException
    {
      return oldObjectEngine.removeComponents(selectStatement, className);
    }

    public CComponent[] removeContainers(CSQLSelect select,
                                         String componentType,
                                         String thisComponentKeyFieldName) throws
        CObjectEngineException
    {
      return oldObjectEngine.removeContainers(select, componentType,
                                              thisComponentKeyFieldName);
    }

    public CComponent remove(CContainer container,
                             boolean includeComponents) throws
        CObjectEngineException
    {
      return oldObjectEngine.remove(container, includeComponents);
    }

    public CContainer[] removeContainers(CClass cc, CSQLSelect select,
                                         String relationName) throws
        CObjectEngineException
    {
      return oldObjectEngine.removeContainers(cc, select, relationName);
    }

    public CContainer[] removeContainers(CContainer[] containers) throws
        CObjectEngineException
    {
      return oldObjectEngine.removeContainers(containers);
    }


    public void removeObjectEngineListener(IObjectEngineListener listener)
    {
      oldObjectEngine.removeObjectEngineListener(listener);
    }

    public void addContainerController(IContainerController containerController)
    {
      oldObjectEngine.addContainerController(containerController);
    }

    public void removeContainerController(IContainerController containerController)
    {
      oldObjectEngine.removeContainerController(containerController);
    }
  }

}
