package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLAliasedTable;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.nativefile.aggregate.IComponentSerializer;
import java.util.ArrayList;
import java.util.HashMap;

public class CProjectKernel extends CAppObject implements IProjectKernel{
    private CSQLTable relationTable,tempLoadTable,projectRelationsTable;
	private IContextObject dbEngine;
	private IContextObject viewComposer;
	private IContextObject log;
	private IContextObject componentSerializer;
	private ComponentTable componentsToBeAdded;
	/**
	 * Current depth of the load recursion, used as the suffix of the temp_load table names.
	 */
	private int temp_counter;

        
        /**
         * Deletes the container's relations and loadable instances. Relations are removed where
         * the container is the related object. They are also removed where the owner class is a
         * key of the map and the component is in that key's id list.
         */
        private void deleteContainer(String parentClassName, String parentObjectId, HashMap<String,ArrayList<String>> relatedClassesToExclude) throws CProjectKernelException{
            try{
                CSQLDelete delete = new CSQLDelete();
                delete.setTable(new CSQLTableSourceString("project_relations"));
                
                CSQLFieldExpression parent_classExp= new CSQLFieldExpression(new CSQLFieldString("class"));
                CSQLFieldExpression parent_idExp=new CSQLFieldExpression(new CSQLFieldString("component"));
                CSQLFieldExpression related_classExp=new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
                CSQLFieldExpression related_idExp=new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
                CSQLConstantValue compRelPattern= new CSQLVarcharValue(CSQLType.createVarChar(100));
                compRelPattern.setValue(parentClassName);
                CSQLConstantExpression compRelExp= new CSQLConstantExpression(compRelPattern);
                // Matches rows where this container appears as the related object.
                CSQLCompareConstraint cc1= new CSQLCompareConstraint(related_classExp,CSQLComparisonOperator.EQUALS,compRelExp);
                CSQLConstantValue idRelPattern=new CSQLVarcharValue(CSQLType.createVarChar(100));
                idRelPattern.setValue(parentObjectId);
                CSQLConstantExpression idRelExp= new CSQLConstantExpression(idRelPattern);
                CSQLCompareConstraint cc2= new CSQLCompareConstraint(related_idExp,CSQLComparisonOperator.EQUALS,idRelExp);
                CSQLConstraint andConstraint= new CSQLAndConstraint(cc1,cc2);

                // (class = key AND component IN (ids)) OR ... for every non-empty entry of the map
                CSQLConstraint orConstraint=null;
                
                
                for(String relClass : relatedClassesToExclude.keySet()) {
                    CSQLConstantValue relPattern=new CSQLVarcharValue(CSQLType.createVarChar(100));
                    relPattern.setValue(relClass);
                    CSQLConstantExpression rel1Exp=new CSQLConstantExpression(relPattern);
                    CSQLCompareConstraint percentLike_cpr = new CSQLCompareConstraint(parent_classExp, CSQLComparisonOperator.EQUALS, rel1Exp);
                    ArrayList<String> idPatternList=relatedClassesToExclude.get(relClass);
                    
                    CSQLConstantExpression[] idExpressions;
                    // Entries with an empty id list are skipped, so no empty IN list is ever
                    // built.
                    if(idPatternList.size()!=0){
                        idExpressions = new CSQLConstantExpression[idPatternList.size()];
                        for(int j=0; j<idPatternList.size(); j++) {
                            String idPattern =idPatternList.get(j);
                            CSQLConstantValue id = new CSQLVarcharValue(CSQLType.createVarChar(100));
                            id.setValue(idPattern);
                            idExpressions[j] = new CSQLConstantExpression(id);
                        }

                        CSQLInConstraint classInCons = new CSQLInConstraint(parent_idExp,idExpressions);
                        if(orConstraint==null)
                            orConstraint=new CSQLAndConstraint(percentLike_cpr,classInCons);
                        else{
						CSQLAndConstraint tempcity=new CSQLAndConstraint(percentLike_cpr,classInCons);
						orConstraint=new CSQLOrConstraint(orConstraint,tempcity);
                        }
                    }
                }
                CSQLConstraint whereClause;
                if(orConstraint!=null)
                     whereClause = new CSQLOrConstraint(andConstraint,orConstraint);
                    else{
                         whereClause=andConstraint;
                    }
		delete.setWhereClause(whereClause);
		( (IDBEngine) dbEngine.getObject()).executeUpdate(delete);
                
                // Runs after the relation delete. If this one fails, the first delete has already
                // been executed.
                CSQLDelete delete2=new CSQLDelete();
                delete2.setTable(new CSQLTableSourceString("project_loadable_instances"));
                // Reuses only the map part of the condition. orConstraint is null here when no map
                // entry has ids.
                delete2.setWhereClause(orConstraint);
                ( (IDBEngine) dbEngine.getObject()).executeUpdate(delete2);
                fireEvent(4);
            }
            catch(Exception exc){
                // Every failure, from either delete or from fireEvent, is reported as this one
                // exception, with the cause attached.
                CProjectKernelException ep=new CProjectKernelException();
                ep.setPreviousException(exc);
                ep.setMessage(CI18n.getString("Unable to delete selected model"));
                throw ep;
            }
        }

    /**
     * Loads all components of the given container class and serializes one aggregated model per
     * distinct (parent_class, parent_id). Returns true only if at least one model was serialized.
     */
    private boolean serializeAggregatedContainers(String classNameOfParentContainer, CSQLTable temp_components_table)throws CObjectEngineException{
        try{
                long start=System.currentTimeMillis(),end;
                ( (ILog) log.getObject()).printLog("Retrieving Information from relation table",1);
                getComponentsTable(classNameOfParentContainer,null,temp_components_table);
                CSQLSelect select = new CSQLSelect();
                select.addFrom(tempLoadTable);
		CSQLFieldExpression pcl = new CSQLFieldExpression(tempLoadTable.getSQLField("parent_class"));
		select.addSelectExpresssion(pcl);
                CSQLFieldExpression pid = new CSQLFieldExpression(tempLoadTable.getSQLField("parent_id"));
                select.addSelectExpresssion(pid);
		// DISTINCT makes each parent appear once, even though it has one row per component.
		select.setDistinct(true);
		
                IResultSet resultSet=((IDBEngine) dbEngine.getObject()).executeQuery(select);
                end=System.currentTimeMillis();
                ( (ILog) log.getObject()).printLog("Finish Retrieving From Relation Table: "+(end-start)*0.001F,1);
                boolean modelCreated=false;
                while(resultSet.next()) {
                    String parent_class=resultSet.getString(1);// parent class
                    String parent_id=resultSet.getString(2);// parent id
                     ( (ILog) log.getObject()).printLog("Creating "+parent_class+" "+parent_id+" Model",1);
                    ((IComponentSerializer)  componentSerializer.getObject()).serializeAggregatedModel(parent_id, parent_class, null, tempLoadTable);
                    modelCreated=true;
                }
                resultSet.close();        
                // Dropped only after the result set is closed and every model has been serialized.
                dropTable(tempLoadTable);
                return modelCreated;
        }
        catch(Exception exc){
            CObjectEngineException ec=new CObjectEngineException();
            ec.setMessage(CI18n.getString("cannot retrieve components"));
            ec.setPreviousException(exc);
            throw ec;
        }
    }
    
    private CSQLTable getComponentsTable(String parentClass, String parentId,CSQLTable tempComponents_table)throws CObjectEngineException {
        // A null class returns without resolving tables or loading anything.
        if(parentClass == null) return null;
        
        if(tempLoadTable != null) {
            tempLoadTable = null;
        }
        
        try {
            // Re-resolves the project relations table on each call, before internalLoad builds
            // temp tables from it.
            projectRelationsTable = ( (IViewComposer) viewComposer.getObject()).handleTable(relationTable.getName(),new CSQLTableName(relationTable.getName(),false));
	    internalLoad(parentClass, parentId,tempComponents_table);
        }
        catch(Exception exc) {
            CObjectEngineException mdee = new CObjectEngineException();
            mdee.setMessage(CI18n.getString("Error retrieving components"));
            mdee.setPreviousException(exc);
            throw mdee;
        }
        return tempLoadTable;
    }
    
    private void internalLoad(String parentClassName, String parentObjectId,CSQLTable temp_components_table) throws CObjectEngineException {
	CSQLTable tempLoad = null;		
	try {
            // Reset on each load, so table names always start at temp_load0.
            temp_counter = 0;
            tempLoad=createInitialTempTable(temp_components_table,("temp_load"+temp_counter),parentClassName,parentObjectId);
            // With no object id, the whole class is loaded and components are keyed by the head.
            // With an id, sub-containers are kept as parents of their own components.
            if(parentObjectId == null)
		recursiveLoad(tempLoad);
            else
		recursiveLoadIncludingSubContainer(tempLoad);
            dropTable(tempLoad);
	}
	catch(Exception exc) {
            // Best-effort cleanup. A failure while dropping is ignored so that the original
            // exception is the one reported.
            if(tempLoad!=null){
                try{
                        dropTable(tempLoad);
                }
                catch(Exception excpt){
                } 
            }
            CObjectEngineException mdee = new CObjectEngineException();
            mdee.setMessage(CI18n.getString("Error retrieving components"));
            mdee.setPreviousException(exc);
            throw mdee;
	}
    }
    
    /**
     * Collects every component reachable through "has_a" relations from the rows of
     * temp_components_table into componentsToBeAdded. Each component is keyed by the head
     * parent_class and parent_id. The recursion ends only when a level holds no non-Component
     * rows.
     */
    private void recursiveLoad(CSQLTable temp_components_table) throws CObjectEngineException {
        try {
	
            CSQLType varchar = CSQLType.createVarChar(200);
            if(temp_components_table == null) return;
            
            CSQLSelect select = new CSQLSelect();
            select.addFrom(temp_components_table);
            
            // where relatedclass <> 'Component'
            CSQLFieldExpression relatedClass_fe = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
            CSQLConstantValue relatedClass_ce = new CSQLVarcharValue(varchar, "Component");
            CSQLConstantExpression et = new CSQLConstantExpression(relatedClass_ce);
            CSQLCompareConstraint wc1 = new CSQLCompareConstraint(relatedClass_fe,
            CSQLComparisonOperator.NOT_EQUAL_TO, et);
            select.setWhere(wc1);
            
            IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
            
            // Base case: no row points at anything other than "Component". Every row is copied,
            // and the recursion stops here. Rows whose relatedclass is NULL fail the <> test, so
            // they do not keep the recursion going.
            if(!resultSet.next()) {
                select=new CSQLSelect();
                select.addFrom(temp_components_table);
                CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("parent_class"));
                select.addSelectExpresssion(parent_class);
                CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("parent_id"));
                select.addSelectExpresssion(parent_id);
                CSQLFieldExpression related_id = new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
                select.addSelectExpresssion(related_id);
                componentsToBeAdded.insertFromSelect(select);
				resultSet.close();
                return;
            }
            
	    resultSet.close();
	    
	    // Recursive case: only the "Component" rows of this level are stored now. The other rows
	    // are expanded one level further through createTempTable.
	    select = new CSQLSelect();
            select.addFrom(temp_components_table);
            
            CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("parent_class"));
            select.addSelectExpresssion(parent_class);
            CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("parent_id"));
            select.addSelectExpresssion(parent_id);
            CSQLFieldExpression related_id	= new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
            select.addSelectExpresssion(related_id);
            
            // where relatedclass = 'Component'
            relatedClass_fe = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
            relatedClass_ce = new CSQLVarcharValue(varchar, "Component");
            et = new CSQLConstantExpression(relatedClass_ce);
            wc1 = new CSQLCompareConstraint(relatedClass_fe,
            CSQLComparisonOperator.EQUALS, et);
            select.setWhere(wc1);
            
	    componentsToBeAdded.insertFromSelect(select);
	    
	    // The counter tracks the current depth, so each level gets its own table name (temp_load1,
	    // temp_load2, ...). It is decremented once the deeper level returns.
	    temp_counter++;
	    CSQLTable tempLoad = createTempTable("temp_load"+temp_counter,temp_components_table);
            recursiveLoad(tempLoad);
            temp_counter--;
	    dropTable(tempLoad);
            
        } catch (Exception exc) {
            CObjectEngineException deee = new CObjectEngineException();
            deee.setMessage(CI18n.getString("Error Retrieving Components"));
            deee.setPreviousException(exc);
            throw deee;
        }
    }
    
    /**
     * Same walk as recursiveLoad, but the parent columns are taken from class and component, the
     * direct owner at each level. A component is thus attributed to its immediate container rather
     * than to the head.
     */
    private void recursiveLoadIncludingSubContainer(CSQLTable temp_components_table) throws CObjectEngineException {
        try {
            CSQLType varchar = CSQLType.createVarChar(40);
            if(temp_components_table == null) return;
            
            CSQLSelect select = new CSQLSelect();
            select.addFrom(temp_components_table);
            
            // where relatedclass <> 'Component'
            CSQLFieldExpression related_classFieldExpression = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
            CSQLConstantValue related_classConstant = new CSQLVarcharValue(varchar, "Component");
            CSQLConstantExpression related_classConstantExpression = new CSQLConstantExpression(related_classConstant);
            CSQLCompareConstraint wc1 = new CSQLCompareConstraint(related_classFieldExpression,
            CSQLComparisonOperator.NOT_EQUAL_TO, related_classConstantExpression);
            select.setWhere(wc1);
            
            IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
            
            if(!resultSet.next()) {
                select=new CSQLSelect();
                select.addFrom(temp_components_table);
                // class and component are aliased to parent_class and parent_id, so the inserted
                // rows use the same names as in recursiveLoad.
                CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("class"),"parent_class");
                select.addSelectExpresssion(parent_class);
                CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("component"),"parent_id");
                select.addSelectExpresssion(parent_id);
                CSQLFieldExpression related_id = new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
                select.addSelectExpresssion(related_id);
                componentsToBeAdded.insertFromSelect(select);
		resultSet.close();
                return;
            }
            
	    resultSet.close();
	    
	    select = new CSQLSelect();
            select.addFrom(temp_components_table);
            
            CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("class"));
            select.addSelectExpresssion(parent_class);
            CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("component"));
            select.addSelectExpresssion(parent_id);
            CSQLFieldExpression related_id	= new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"));
            select.addSelectExpresssion(related_id);
            
            // where relatedclass = 'Component'
            related_classFieldExpression = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
            related_classConstant = new CSQLVarcharValue(varchar, "Component");
            related_classConstantExpression = new CSQLConstantExpression(related_classConstant);
            wc1 = new CSQLCompareConstraint(related_classFieldExpression,
            CSQLComparisonOperator.EQUALS, related_classConstantExpression);
            select.setWhere(wc1);
            
	    componentsToBeAdded.insertFromSelect(select);
	    
	    temp_counter++;
	    CSQLTable tempLoad = createTempTable("temp_load"+temp_counter,temp_components_table);
            recursiveLoadIncludingSubContainer(tempLoad);
            temp_counter--;
	    dropTable(tempLoad);
            
        } catch (Exception exc) {
            CObjectEngineException deee = new CObjectEngineException();
            deee.setMessage(CI18n.getString("Error Retrieving Components"));
            deee.setPreviousException(exc);
            throw deee;
        }
    }
    
    // builds the next level: the "has_a" relations of the objects related in childTemp
    private CSQLTable createTempTable(String tName, CSQLTable childTemp) throws Exception {
    
        CSQLTableName temp = new CSQLTableName(tName, true);
        CSQLAliasedTable alias = new CSQLAliasedTable(projectRelationsTable,"temp_proj_rels");
        CSQLSelect select	= new CSQLSelect();
        
        CSQLField field			= (alias.getSQLField("class"));
        CSQLFieldExpression fieldExpression1 = new CSQLFieldExpression(field);

        CSQLField field1			= (childTemp.getSQLField("relatedclass"));
        CSQLFieldExpression fieldExpression2 = new CSQLFieldExpression(field1);
        CSQLCompareConstraint compareConstraint1 = new CSQLCompareConstraint(fieldExpression1,CSQLComparisonOperator.EQUALS,fieldExpression2);

        CSQLField field2			= (alias.getSQLField("component"));
        CSQLFieldExpression fieldExpression3 = new CSQLFieldExpression(field2);

        CSQLField field3			= (childTemp.getSQLField("relatedcomponent"));
        CSQLFieldExpression fieldExpression4 = new CSQLFieldExpression(field3);
        CSQLCompareConstraint compareConstraint2 = new CSQLCompareConstraint(fieldExpression3,CSQLComparisonOperator.EQUALS,fieldExpression4);

	CSQLAndConstraint andClause = new CSQLAndConstraint(compareConstraint1,compareConstraint2);
	
        CSQLFieldExpression pcn = new CSQLFieldExpression(alias.getSQLField("relationname"));
	CSQLConstantValue pc = new CSQLVarcharValue(CSQLType.createVarChar(100),"has_a");
	CSQLConstantExpression pcExp = new CSQLConstantExpression(pc);

	CSQLCompareConstraint weqal = new CSQLCompareConstraint(pcn,CSQLComparisonOperator.EQUALS,pcExp);
	andClause = new CSQLAndConstraint(andClause,weqal);

	// Next level of the walk. The join keeps project relations whose class and component equal a
	// related object of childTemp and whose relationname is "has_a". For example, if childTemp
	// holds the row (A,a1) -> (B,b1) and B b1 has_a C c1, the new table holds parent A,a1, class
	// B, component b1, related C,c1.
	CSQLJoin fromClause = new CSQLJoin(alias,childTemp,1,andClause);
	
	select.addFrom(fromClause);
		
        // parent_class and parent_id are copied from childTemp, not from the join. The head
        // container therefore stays the same at every depth, while class and component move down
        // one level.
        CSQLFieldExpression parent_class = new CSQLFieldExpression(childTemp.getSQLField("parent_class"));
        CSQLFieldExpression parent_id	= new CSQLFieldExpression(childTemp.getSQLField("parent_id"));
        
        select.addSelectExpresssion(parent_class);
        select.addSelectExpresssion(parent_id);
        
        select.addSelectExpresssion(fieldExpression1);
        select.addSelectExpresssion(fieldExpression3);
        
        CSQLFieldExpression related_class = new CSQLFieldExpression(alias.getSQLField("relatedclass"));
        select.addSelectExpresssion(related_class);
        CSQLFieldExpression related_id	= new CSQLFieldExpression(alias.getSQLField("relatedcomponent"));
        select.addSelectExpresssion(related_id);
        
        CSQLTable newTable = ( (IViewComposer) viewComposer.getObject()).createTable(tName,select,temp);
        return newTable;
        
    }
    
    /**
     * Builds the first level, temp_load0. From the project relations table, only "has_a" rows of
     * parentClass are kept, and only those of parentId when it is given. class and component are
     * selected twice, so at this level the head and the owner are the same object.
     */
    private CSQLTable createInitialTempTable(CSQLTable temporaryTable, String tName, String parentClass, String parentId) throws Exception {
    
	CSQLTable fromClause=null;
	if(temporaryTable != null) {
            fromClause = temporaryTable;
        } else {
            fromClause = projectRelationsTable;
        }
        
        CSQLTableName temp = new CSQLTableName(tName, true);
        CSQLType varchar = CSQLType.createVarChar(40);
        
        CSQLSelect select	= new CSQLSelect();
        
        select.addFrom(fromClause);
        
	CSQLAndConstraint andClause = null;

        // The aliases parent_class and parent_id let later levels carry the head container
        // forward.
        CSQLFieldExpression parent_class = new CSQLFieldExpression(fromClause.getSQLField("class"),"parent_class");
        CSQLFieldExpression parent_id	= new CSQLFieldExpression(fromClause.getSQLField("component"),"parent_id");
        
        CSQLFieldExpression related_class = new CSQLFieldExpression(fromClause.getSQLField("class"));
        CSQLFieldExpression related_id	= new CSQLFieldExpression(fromClause.getSQLField("component"));
        
        CSQLFieldExpression r_class = new CSQLFieldExpression(fromClause.getSQLField("relatedclass"));
        CSQLFieldExpression r_id	= new CSQLFieldExpression(fromClause.getSQLField("relatedcomponent"));
	
	CSQLFieldExpression cn = new CSQLFieldExpression(fromClause.getSQLField("relationname"));
	CSQLConstraint headClasswc = null , headIdwc = null;
	// only the project relations table is filtered; a given temporary table is taken whole
	if(temporaryTable == null) {
		CSQLConstantValue whereClass = new CSQLVarcharValue(varchar, parentClass);
		CSQLConstantExpression whereClassCE = new CSQLConstantExpression(whereClass);
		headClasswc = new CSQLCompareConstraint(related_class,
		CSQLComparisonOperator.EQUALS, whereClassCE);
		
		if(parentId != null) {
			whereClass = new CSQLVarcharValue(varchar, parentId);
			whereClassCE = new CSQLConstantExpression(whereClass);
			headIdwc = new CSQLCompareConstraint(related_id,
			CSQLComparisonOperator.EQUALS, whereClassCE);
			
			headClasswc = new CSQLAndConstraint(headClasswc,headIdwc);
		}
		
		CSQLConstantValue pc = new CSQLVarcharValue(CSQLType.createVarChar(100),"has_a");
		CSQLConstantExpression pcExp = new CSQLConstantExpression(pc);

		CSQLCompareConstraint weqal = new CSQLCompareConstraint(cn,CSQLComparisonOperator.EQUALS,pcExp);
		andClause = new CSQLAndConstraint(headClasswc,weqal);
		
	}
        select.addSelectExpresssion(parent_class);
        select.addSelectExpresssion(parent_id);
        select.addSelectExpresssion(related_class);
        select.addSelectExpresssion(related_id);
        
        select.addSelectExpresssion(r_class);
        select.addSelectExpresssion(r_id);
	
        select.setWhere(andClause);
        
        CSQLTable newTable = ( (IViewComposer) viewComposer.getObject()).createTable(tName,select,temp);
        return newTable;
        
    }
    
      /**
       * A null table is ignored, so callers may pass a table that was never created.
       */
      private void dropTable(CSQLTable temporaryTable) throws Exception {

	if(temporaryTable != null){
		CSQLDropTable dt = new CSQLDropTable(temporaryTable);
		( (IDBEngine) dbEngine.getObject()).executeUpdate(dt);
	}
      }
      
    @Override
    public void deleteDrawingProjectRelation(String parentClassName, String parentObjectId) throws CProjectKernelException {
    	// Wraps the single pair as one {class, id} row and delegates to the array overload.
    	String [][] tmp = { { parentClassName, parentObjectId } };
    	deleteDrawingProjectRelation(tmp);
    }
        
}
