/*
 * Provides the SQL kind of snippet agent: it turns an SQL snippet definition into generic snippet
 * data with named properties and back, renders a preview SQL text for a definition, and runs
 * INSERT, UPDATE and DELETE snippets against a table through the DB engine. The outer class
 * resolves the table manager, DB engine, composers, adapter and class managers in postInit and
 * hands out the inner SQLSnippetAgent, whose methods read those fields. Execution reads TABLE
 * NAME, SQL_UPDATE_TYPE, CLASS_NAME and the SET/WHERE field-name lists back from the snippet
 * properties that createSnippetData writes. Unless a snippet transaction is already active, each
 * execute call turns auto-commit off, restores it on success and rolls back on failure. When class
 * metadata marks attachments, the last parameter carries an attachment that is stored as a class
 * resource keyed by the row's key values and is not written to the table.
 */
package selveria.c3d.core.snippet.sql.agent;

import selveria.c3d.core.cclassmetadata.base.CClassMetaData;
import selveria.c3d.core.cclassmetadata.base.IClassMetaDataManager;
import selveria.c3d.core.classresources.base.IClassResourceManager;
import selveria.c3d.core.common.field.CSQLFieldIMP;
import selveria.c3d.core.database.CDeleteRangeRequest;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.snippet.exception.CSnippetAgentException;
import selveria.c3d.core.snippet.sql.base.CSQLSnippetData;
import selveria.c3d.core.snippet.sql.base.ISQLSnippetAgent;

import com.selveria.c3d.core.attachment.base.IAttachmentSource;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.heap.IHeapObject;
import com.selveria.c3d.core.snippet.CAbstractSnippetAgent;
import com.selveria.c3d.core.snippet.CAgentSpecificSnippetData;
import com.selveria.c3d.core.snippet.CSnippet;
import com.selveria.c3d.core.snippet.CSnippetData;
import com.selveria.c3d.core.snippet.CSnippetParameter;
import com.selveria.c3d.core.snippet.CSnippetProperty;
import com.selveria.c3d.core.snippet.ISnippetAgent;
import com.selveria.c3d.core.snippet.ISnippetManager;
import com.selveria.c3d.core.snippet.ISnippetTransactionManager;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLLikeConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;
import com.selveria.c3d.core.sql.expression.CSQLSelectExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;
import com.selveria.c3d.core.type.ITypeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Outer agent that owns the context references; all SQL work is done by the inner SQLSnippetAgent,
 * which reaches these fields through the enclosing instance.
 */
public class CSQLSnippetAgent extends CAbstractSnippetAgent {
	
	/**
	 * Name of the extra snippet parameter appended in createSnippetData when a snippet carries an
	 * attachment; being last is what executeSnippet relies on when it strips the attachment value
	 * from each row.
	 */
	public static final String ATTACHMENT_PROPERTY_NAME="OriginalFile";
	
	/**
	 * Inner agent holding the snippet logic; it is an inner, not static, class so it can use the
	 * outer fields such as dbEngine and tableManager that postInit fills in.
	 */
	public class SQLSnippetAgent implements ISQLSnippetAgent {

		/**
		 * Returns null rather than an empty array when no table manager was found in the context.
		 */
		@Override
		public ITable[] getAvailableTables() {
			if (tableManager==null)
				return null;
			
			return ((ITableManager)tableManager.getObject()).getTables();
		}//getAvailableTables

		/**
		 * Builds a snippet parameter named after the SQL field, typed by the Java class simple
		 * name the DB adapter maps the field's SQL type to; that type is null when there is no
		 * adapter or mapping.
		 */
		@Override
		public CSnippetParameter createParameter(CSQLField field) {
			return ((ISnippetManager)snippetManager.getObject()).createSnippetParameter(field.getName(), convertToC3DType(field.getSQLType()));
		}//createParameter
		
		/**
		 * Looks up the Java class for the SQL type code through the DB adapter; for example a type
		 * code mapped to java.lang.String gives "String". Any missing adapter or unmapped code
		 * yields null.
		 */
		private String convertToC3DType(CSQLType sqlType) {
			if (dbAdapter!=null) {
				 Class clazz=((IDBAdapter)dbAdapter.getObject()).getJavaClass(sqlType.getType());
				if (clazz!=null)
					return clazz.getSimpleName();
			}
			return null;
		}//convertToC3DType

		/**
		 * Validates the SQL-specific definition in a fixed order (data type, name, name
		 * uniqueness, table, update type, parameters, SET fields) and throws on the first failure,
		 * then flattens it into generic snippet data whose properties executeSnippet reads back.
		 */
		@Override
		public CSnippetData createSnippetData(
				CAgentSpecificSnippetData agentSpecificSnippetData)
				throws CSnippetAgentException {
			// Only CSQLSnippetData can be converted; any other agent data, and null, fails this
			// instanceof test.
			if (!(agentSpecificSnippetData instanceof CSQLSnippetData)) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Incompatible snippet data"));
				throw ex;
			}
			
			CSQLSnippetData sqlSnippetData=(CSQLSnippetData)agentSpecificSnippetData;
			
			//Some validations of data

			//Name
			if (sqlSnippetData.getName()==null || sqlSnippetData.getName().trim().equals("")) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Snippet name is missing"));
				throw ex;
			}
			
			//Is name in use?
			if (((ISnippetManager)snippetManager.getObject()).getSnippet(sqlSnippetData.getName())!=null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Snippet name already in use"));
				throw ex;
			}

			//Target SQL table
			if (sqlSnippetData.getSQLTable()==null || sqlSnippetData.getSQLTable().getName().trim().equals("")) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Target SQL table is missing"));
				throw ex;
			}
			
			//SQL update type
			if (sqlSnippetData.getSQLUpdateType()==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("SQL update type is not defined"));
				throw ex;					
			}
			
			//Are parameters defined?
			if ((sqlSnippetData.getSQLUpdateType().equals("INSERT") || 
				 sqlSnippetData.getSQLUpdateType().equals("UPDATE")) && 
				 (sqlSnippetData.getParameters()==null || sqlSnippetData.getParameters().length==0)) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Snippet parameters are not defined"));
				throw ex;					
			}
			
			//Are SET fields defined
			if (Objects.equals(sqlSnippetData.getSQLUpdateType(), "UPDATE")) {
				// An UPDATE snippet with an attachment may have no SET fields, since the
				// attachment itself is what gets updated; without one, at least one SET field is
				// required. DELETE needs neither parameters nor SET fields.
				if ((!sqlSnippetData.isWithAttachment()) && ((sqlSnippetData.getSQLUpdateSetFieldNames()==null || sqlSnippetData.getSQLUpdateSetFieldNames().size()==0))) {
					CSnippetAgentException ex=new CSnippetAgentException();
					ex.setMessage(CI18n.getString("SQL update SET fields are not defined"));
					throw ex;					
				}
			}
			
			
			
			//Create snippet data
			CSnippetData snippetData=new CSnippetData(sqlSnippetData.getName(), getSnippetType());
			// The type stored with the data comes from getSnippetType, so every snippet built here
			// is of type "SQL".
			snippetData.setCaption(sqlSnippetData.getCaption());
			snippetData.setDescription(sqlSnippetData.getDescription());
			snippetData.setParameters(sqlSnippetData.getParameters());
			// Properties are keyed by fixed names; executeSnippet and
			// createAgentSpecificSnippetData match on these exact strings, so renaming one here
			// breaks reading it back.
			ArrayList<CSnippetProperty> snippetProperties=new ArrayList<CSnippetProperty>(4);
			snippetProperties.add(new CSnippetProperty("TABLE NAME", sqlSnippetData.getSQLTable().getName()));
			snippetProperties.add(new CSnippetProperty("SQL_UPDATE_TYPE", sqlSnippetData.getSQLUpdateType()));
			//Add class name
			snippetProperties.add(new CSnippetProperty("CLASS_NAME", sqlSnippetData.getClassName()));
			
			// SET and WHERE field-name lists are stored only for UPDATE; the WHERE list is stored
			// only when it has entries, so an UPDATE without it has no
			// SQL_UPDATE_WHERE_FIELD_NAMES property.
			if (Objects.equals(sqlSnippetData.getSQLUpdateType(), "UPDATE")) {
				snippetProperties.add(new CSnippetProperty("SQL_UPDATE_SET_FIELD_NAMES", sqlSnippetData.getSQLUpdateSetFieldNames()));
				if (sqlSnippetData.getSQLUpdateWhereFieldNames()!=null && sqlSnippetData.getSQLUpdateWhereFieldNames().size()>0)
					snippetProperties.add(new CSnippetProperty("SQL_UPDATE_WHERE_FIELD_NAMES", sqlSnippetData.getSQLUpdateWhereFieldNames()));
			}
			
			//Add attachment as last parameter if needed
			if (sqlSnippetData.isWithAttachment()) {
				// Replaces the parameters set above with a copy that has the attachment parameter
				// appended last; for example [A, B] becomes [A, B, OriginalFile], and no
				// parameters become just [OriginalFile].
				CSnippetParameter[] snippetParameters=sqlSnippetData.getParameters();
				CSnippetParameter attachmentParam=createAttachmentSnippetParameter();
				CSnippetParameter[] newSnippetParameters;
				if (snippetParameters==null || snippetParameters.length==0)
					newSnippetParameters=new CSnippetParameter[]{attachmentParam};
				else {
					newSnippetParameters=new CSnippetParameter[snippetParameters.length+1];
					System.arraycopy(snippetParameters, 0, newSnippetParameters, 0, snippetParameters.length);
					newSnippetParameters[snippetParameters.length]=attachmentParam;
				}
					
				snippetData.setParameters(newSnippetParameters);
			}
			
			// The list is copied into an array of exactly its size, which holds 3 properties, or 4
			// or 5 for UPDATE.
			CSnippetProperty[] finalSnippetProperties=new CSnippetProperty[snippetProperties.size()];
			snippetProperties.toArray(finalSnippetProperties);
			
			snippetData.setProperties(finalSnippetProperties);
			
			
			return snippetData;
		}//createSnippetData

		//Attachment snippet parameter
		private CSnippetParameter createAttachmentSnippetParameter() throws CSnippetAgentException {
			// The attachment parameter's type name comes from the heap object registered for
			// IAttachmentSource; without one, or without its type object, the snippet cannot take
			// an attachment and creation fails.
			IHeapObject heapObject=heapManager.getHeapObjectFor(IAttachmentSource.class);
			if (heapObject==null || heapObject.getTypeObject()==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Unsupported snippet type"));
				throw ex;
			}
			ITypeObject hTypeObject=heapObject.getTypeObject();
			
			return ((ISnippetManager)snippetManager.getObject()).createSnippetParameter(ATTACHMENT_PROPERTY_NAME, hTypeObject.getObjectTypeName());
		}//createAttachmentSnippetParameter

		
		
		@Override
		public CAgentSpecificSnippetData createAgentSpecificSnippetData(CSnippetData snippetData) throws CSnippetAgentException {
			// Rebuilds SQL-specific data from generic snippet data, the reverse of
			// createSnippetData; the table is looked up again by name, so it is null if no table
			// of that name exists now.
			CSQLSnippetData sqlSnippetData=new CSQLSnippetData(snippetData.getName());
			sqlSnippetData.setCaption(snippetData.getCaption());
			sqlSnippetData.setDescription(snippetData.getDescription());
			sqlSnippetData.setParameters(snippetData.getParameters());
			
			//Iterate through properties to create specific sql snippet data
			CSnippetProperty[] snippetProperties=snippetData.getProperties();
			// Recognises four property names; any other, CLASS_NAME included, is skipped. With
			// duplicate names the last one wins.
			for (CSnippetProperty property: snippetProperties) {
				if (Objects.equals(property.getName(), "TABLE NAME")) {
					sqlSnippetData.setSQLTable(((ITableManager)tableManager.getObject()).findTable((String)property.getSingleValue()));
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_TYPE")) {
					sqlSnippetData.setSQLUpdateType((String)property.getSingleValue());
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_SET_FIELD_NAMES")) {
					sqlSnippetData.setSQLUpdateSetFieldNames(property.getValue()); 
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_WHERE_FIELD_NAMES")) {
					sqlSnippetData.setSQLUpdateWhereFieldNames(property.getValue());
				}
			}
			
			return sqlSnippetData;
		}//createAgentSpecificSnippetData

		@Override
		public String composeSQLStatement(String updateType, ITable table,
				CSnippetParameter[] parameters, ArrayList<String> sqlUpdateSetFieldNames, 
				ArrayList<String> sqlUpdateWhereFieldNames) throws CSnippetAgentException {
			// Returns null instead of composing when there is no SQL composer or no parameters, so
			// a DELETE defined without parameters gets no preview.
			if (sqlComposer==null || parameters==null || parameters.length==0)
				return null;
			
			try {
				CSQLStatement statement=null;
				// The three tests are independent and at most one matches; an unknown update type
				// leaves the statement null and the method returns null.
				if (Objects.equals(updateType, "INSERT")) {
					statement=composeInsertStatement(table.getSQLTable(), parameters);
				}
				if (Objects.equals(updateType, "DELETE")) {
					statement=composeDeleteStatement(table.getSQLTable(), parameters);
				}
				if (Objects.equals(updateType, "UPDATE")) {
					statement=composeUpdateStatement(table.getSQLTable(), parameters, sqlUpdateSetFieldNames, sqlUpdateWhereFieldNames);
				}
				
				// composeUpdateStatement returns null when the SET list is empty, which ends here
				// as a null preview.
				if (statement==null) {
					return null;
				}
								
				// Any failure while building or composing, including a missing field, is wrapped
				// in a CSnippetAgentException with the original as its cause.
				return ((ISQLComposer)sqlComposer.getObject()).composeSQL(statement);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setPreviousException(e);
				throw ex;
			}			
		}//composeSQLStatement
		
		private CSQLStatement composeInsertStatement(CSQLTable table, CSnippetParameter[] parameters) throws Exception {
			// Builds a preview INSERT, not an executable one: each value is the text "(VALUE OF
			// alias)", so a parameter with alias Price shows as (VALUE OF Price), typed as a
			// VARCHAR of DEFAULT_VARCHAR_LENGTH.
			CSQLInsert insert=new CSQLInsert (table);			
			
			//Set parameters
			for (CSnippetParameter parameter: parameters) {
				CSQLField field=table.getSQLField(parameter.getName());
				CSQLConstantValue constantValue=CSQLValueFactory.createSQLValue(CSQLType.createVarChar(DEFAULT_VARCHAR_LENGTH));
				constantValue.setValue("(VALUE OF "+parameter.getAlias()+")");
				insert.addFieldValue(field, constantValue);
			}//for;
			
			return insert;
		}//composeInsertStatement
		
		private CSQLStatement composeDeleteStatement(CSQLTable table, CSnippetParameter[] parameters) throws Exception {
			// Preview DELETE whose WHERE clause compares every parameter column to its "(VALUE OF
			// alias)" text.
			CSQLDelete delete=new CSQLDelete(table);
			//Create where clause
			CSQLConstraint whereClause=null;
			for (CSnippetParameter parameter: parameters) {
				CSQLField field=table.getSQLField(parameter.getName());
				CSQLConstantValue constantValue=CSQLValueFactory.createSQLValue(CSQLType.createVarChar(DEFAULT_VARCHAR_LENGTH));
				constantValue.setValue("(VALUE OF "+parameter.getAlias()+")");
				
				CSQLConstraint compareConstraint=new CSQLCompareConstraint(new CSQLFieldExpression(field), 
					CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(constantValue));
				
				// Constraints are chained left-nested, so parameters A, B, C give ((A AND B) AND
				// C).
				if (whereClause==null)
					whereClause=compareConstraint;
				else
					whereClause=new CSQLAndConstraint(whereClause, compareConstraint);				
			}//parameters
			
			//Set where clause
			delete.setWhereClause(whereClause);
			
			return delete;
		}//composeDeleteStatement
		
		private CSQLStatement composeUpdateStatement(CSQLTable table, CSnippetParameter[] parameters, ArrayList<String> sqlUpdateSetFieldNames,
				ArrayList<String> sqlUpdateWhereFieldNames) throws Exception {
			//FIELDS TO UPDATE
			if (sqlUpdateSetFieldNames==null || sqlUpdateSetFieldNames.size()==0) {
				return null;
			}
			// Preview UPDATE: parameters named in the SET list become SET assignments, those in
			// the WHERE list become equality conditions, and any in neither are left out. SET
			// membership is tested first, so a name in both lists is only set. Names match
			// case-sensitively.
			CSQLUpdate update=new CSQLUpdate(table);
			//WHERE CLAUSE
			CSQLConstraint whereClause=null;
			//Iterate parameters
			for (CSnippetParameter parameter: parameters) {
				CSQLField field=table.getSQLField(parameter.getName());
				CSQLConstantValue constantValue=CSQLValueFactory.createSQLValue(CSQLType.createVarChar(DEFAULT_VARCHAR_LENGTH));
				constantValue.setValue("(VALUE OF "+parameter.getAlias()+")");
				
				if (sqlUpdateSetFieldNames.contains(parameter.getName())) {
					update.addFieldExpression(field, new CSQLConstantExpression(constantValue));
				} else if (sqlUpdateWhereFieldNames!=null && sqlUpdateWhereFieldNames.contains(parameter.getName())) {
					CSQLConstraint compareConstraint=new CSQLCompareConstraint(new CSQLFieldExpression(field), 
						CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(constantValue));
					
					if (whereClause==null)
						whereClause=compareConstraint;
					else
						whereClause=new CSQLAndConstraint(whereClause, compareConstraint);				
				}
				
				//Set where clause
				update.setWhereClause(whereClause);
				
			
			}//parameters
			
			return update;
		}//composeUpdateStatement

		@Override
		public Object executeSnippet(CSnippet snippet, Object[][] snippetValues) throws CSnippetAgentException {
			// Executes a snippet with one row of values per snippetValues entry; a null or empty
			// snippetValues runs a single non-batch statement instead.
			if (dbEngine==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Error executing snippet: DB engine is missing"));
				throw ex;
			}
			
			//Get snippet properties - Target table and update type
			CSnippetProperty[] snippetProperties=snippet.getProperties();
			// Properties are required because they name the target table and update type.
			if (snippetProperties==null || snippetProperties.length==0) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
				throw ex;				
			}
			
			ITable targetTable=null;
			String updateType=null;
			ArrayList<String> sqlUpdateSetFieldNames=null;
			ArrayList<String> sqlUpdateWhereFieldNames=null;
			String className=null;
			// Reads the definition back from the properties written by createSnippetData; with
			// duplicate names the last one wins.
			for (CSnippetProperty property: snippetProperties) {
				if (Objects.equals(property.getName(), "TABLE NAME")) {
					targetTable=((ITableManager)tableManager.getObject()).findTable((String)property.getSingleValue());
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_TYPE")) {
					updateType=(String)property.getSingleValue();
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_SET_FIELD_NAMES")) {
					sqlUpdateSetFieldNames=property.getValue();
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_WHERE_FIELD_NAMES")) {
					sqlUpdateWhereFieldNames=property.getValue();
				} else if (Objects.equals(property.getName(), "CLASS_NAME")) {
					className=(String)property.getSingleValue();
				}
			}
			if (targetTable==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: Target table is not properly defined"));
				throw ex;				
			}
			if (updateType==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: SQL update type is not properly defined"));
				throw ex;				
			}
			
			//Get parameters
			CSnippetParameter[] parameters=snippet.getParameters();
			// Declared outside the try so the catch block knows whether this call owns the
			// transaction and must roll back.
			boolean transactionIsActive=false;
			
			try {
				
				// Check if transaction is active
				if ((transactionAgent==null) || (snippetTransactionManager==null) ) {
					transactionIsActive=false;
				} else if (!((ISnippetTransactionManager)snippetTransactionManager.getObject()).isTransactionActive())
					transactionIsActive=false;
				else {
					transactionIsActive=true;
				}
				
				// Only when no snippet transaction is active does this call control auto-commit;
				// otherwise auto-commit and rollback are left untouched here.
				if (!transactionIsActive) {
					// Disable auto-commit
					((IDBEngine)dbEngine.getObject()).setAutoCommit(false);
				}
				
				// Find if there is attachment associated with snippet
				CClass sqlClass = classManager.getClass(className);
				// Class metadata is fetched only when the class exists and a metadata manager was
				// found; otherwise hasAttachment stays false.
				CClassMetaData clmd = null;
				
				if (sqlClass != null && classMetaDataManager != null) {
					clmd = classMetaDataManager.getObject(className);
				}
				
				boolean hasAttachment = false;
				if (clmd != null && clmd.isHasAttachment()) {
					hasAttachment = true;
				}
				
				// Key property names come from the class's default template and give the
				// parameters whose values identify a row's attachment resource; keys stays null
				// without the class or a defaults manager.
				String[] keys = null;
				
				if (sqlClass != null && classDefaultsManager != null) {
					keys = classDefaultsManager.getDefaultClassTemplate(sqlClass).getChildrenKeyPropertiesInRelationSource();
				}
				
				
				// The attachment is passed as the last parameter
				int paramLength = parameters == null ? 0 : parameters.length;
				// With an attachment the last parameter is dropped, so the SQL statements never
				// see it; for example parameters [ID, NAME, OriginalFile] become [ID, NAME] and
				// paramLength is 2.
				if (hasAttachment) {
					paramLength = parameters.length -1;
					parameters = Arrays.copyOf(parameters, paramLength);
				}
				
				// Only the single-row paths assign result; batch paths leave it null, so batch
				// executions return null.
				Object result = null;
								
				//Branch per snippet type
				if (Objects.equals(updateType, "INSERT")) {
					//Check parameters
					if (parameters==null || paramLength==0) {
						CSnippetAgentException ex=new CSnippetAgentException();
						ex.setMessage(CI18n.getString("Invalid snippet data: Snippet parameters are not defined"));
						throw ex;								
					}
					
					// Without values a single INSERT runs with null values, which sets every
					// parameter column to null.
					if (snippetValues==null || snippetValues.length==0) {
						result = executeInsertSnippet(targetTable.getSQLTable(), parameters, null);
						
					} else {//Arrays - Batch of parameters
						
						// Each row's attachment, at index paramLength, is stored as a class
						// resource keyed by the row's key values, and the row is cut to
						// paramLength entries for the SQL batch.
						if (hasAttachment) {
							Object[][] snippetValuesWithID = new Object[snippetValues.length][paramLength];
							int j = 0;
							for (Object[] values : snippetValues) {
								String[] keysArray = getKeysArray(parameters, values,
										keys);
								
								//Strip the attachment from the values and store it as class resource
								snippetValuesWithID[j] = Arrays.copyOf(values, paramLength);
								j++;
								// A null or empty-string attachment value means no attachment for
								// that row; any other value must be an IAttachmentSource, else the
								// cast fails and execution ends in the catch block.
								IAttachmentSource attachmentSource = (values[paramLength] == null || Objects.equals(values[paramLength], "")) ? null
										: (IAttachmentSource) values[paramLength];
								
								if (attachmentSource != null) {
									classResourceManager.addClassResource(className, keysArray, attachmentSource);
								}
							}
							// Resources are added in the loop above, before this batch insert
							// runs.
							executeInsertSnippetBatch(targetTable.getSQLTable(), parameters, snippetValuesWithID);
						} else {
							executeInsertSnippetBatch(targetTable.getSQLTable(), parameters, snippetValues);
						}
					}
				}
				
				
				if (Objects.equals(updateType, "DELETE")) {
					// parameters here is the already-stripped array, so a snippet whose only
					// parameter was the attachment takes the single DELETE path.
					if (snippetValues==null || snippetValues.length==0 || parameters==null || parameters.length==0) {
						result = executeDeleteSnippet(targetTable.getSQLTable(), parameters, null);
					} else {
						// Attachment resources for every row are deleted before the batch DELETE
						// runs.
						if (hasAttachment) {
							for (Object[] values : snippetValues) {
								String[] keysArray = getKeysArray(parameters, values, keys);

								classResourceManager.deleteClassResource(className, keysArray);
							}
							
						}
						
						executeDeleteSnippetBatch(targetTable.getSQLTable(), parameters, snippetValues);
					}
				}
				
				
				if (Objects.equals(updateType, "UPDATE")) {
					
					//Check parameters
					if (parameters==null || parameters.length==0) {
						CSnippetAgentException ex=new CSnippetAgentException();
						ex.setMessage(CI18n.getString("Invalid snippet data: Snippet parameters are not defined"));
						throw ex;								
					}
					
					// The attachment counts as something to update, so SET fields are only
					// required without one, as in createSnippetData.
					if (!hasAttachment && (sqlUpdateSetFieldNames==null || sqlUpdateSetFieldNames.size()==0)) {
						CSnippetAgentException ex=new CSnippetAgentException();
						ex.setMessage(CI18n.getString("Invalid snippet data: SQL update SET parameters are not defined"));
						throw ex;								
					}

					
					// Without values a single UPDATE runs; every parameter value becomes null.
					if (snippetValues==null || snippetValues.length==0) {
						result = executeUpdateSnippet(targetTable.getSQLTable(), parameters, null, sqlUpdateSetFieldNames, sqlUpdateWhereFieldNames);
					} else if (hasAttachment) {
						Object[][] snippetValuesWithID = new Object[snippetValues.length][paramLength];
						int j = 0;
						for (Object[] values : snippetValues) {
							String[] keysArray=getKeysArray(parameters, values, keys);
							
							snippetValuesWithID[j] = Arrays.copyOf(values, paramLength);
							j++;
							
							// A non-empty attachment replaces the row's resource, while a null or
							// empty one deletes it.
							IAttachmentSource attachmentSource = (values[paramLength]==null||Objects.equals(values[paramLength], "")) ? null : (IAttachmentSource) values[paramLength];
							
							if (attachmentSource != null) {
								classResourceManager.updateClassResource(className, keysArray, attachmentSource);
							} else {
								classResourceManager.deleteClassResource(className, keysArray);
							}
						}
						// When only the attachment is updated, meaning no SET fields, the
						// resources change and no SQL UPDATE runs.
						if (sqlUpdateSetFieldNames != null && sqlUpdateSetFieldNames.size() > 0) {
							executeUpdateSnippetBatch(targetTable.getSQLTable(), parameters, snippetValuesWithID,
									sqlUpdateSetFieldNames, sqlUpdateWhereFieldNames);
						}
						
					} else {
						executeUpdateSnippetBatch(targetTable.getSQLTable(), parameters, snippetValues,
								sqlUpdateSetFieldNames, sqlUpdateWhereFieldNames);
					}
				}
				
				// Auto-commit is restored only on the success path; the catch block rolls back
				// instead.
				if (!transactionIsActive) {
					// Enable auto-commit
					((IDBEngine)dbEngine.getObject()).setAutoCommit(true);
				}
				
				return result;
				
			} catch (Exception e) {
				
				// Roll back all changes
				if (!transactionIsActive) {
					// If the rollback itself fails, the thrown exception wraps the rollback
					// failure instead of the original error.
					try {
						((IDBEngine)dbEngine.getObject()).rollback();
					} catch (Exception e1) {
						CSnippetAgentException ex=new CSnippetAgentException();
						ex.setPreviousException(e1);
						throw ex;					
					}
				}
				
				// The caller sees the original exception's message and gets the exception itself
				// as the cause.
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setPreviousException(e);
				ex.setMessage(e.getMessage());
				throw ex;	
			}
		}
		
		/**
		 * Collects, for each key name in order, the value of the first parameter with that name,
		 * turned into a string with "" + value, so null becomes "null". A key that matches no
		 * parameter does not advance the cursor, leaving a null at the end: keys [ID, CODE],
		 * parameters [CODE, NAME] and values [x, y] give ["x", null].
		 */
		private String[] getKeysArray(CSnippetParameter[] parameters, Object[] values, String[] keys){
			String[] keysArray = new String[keys.length];
			int keysCount = 0;
			
			for (String key : keys) {
				for (int j = 0; j < parameters.length; j++) {
					if (Objects.equals(parameters[j].getName(), key)) {
						keysArray[keysCount] = "" + values[j];
						keysCount++;
						break;
					}
				}
			}
			return keysArray;
		}
		
		/*
		 * Snippet for deleting by ranges
		 */
		public Object executeSnippet(CSnippet snippet,
				String indexName,
				String indexTableName,
				ArrayList<CDeleteRangeRequest> rangesList) throws CSnippetAgentException {
			// Range-delete overload: same checks and transaction handling as executeSnippet above,
			// but only the DELETE type does anything, and it always returns null.
			if (dbEngine==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Error executing snippet: DB engine is missing"));
				throw ex;
			}
			
			//Get snippet properties - Target table and update type
			CSnippetProperty[] snippetProperties=snippet.getProperties();
			if (snippetProperties==null || snippetProperties.length==0) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: Snippet properties are invalid or missing"));
				throw ex;				
			}
			
			// Only the table and update type are read here; SET/WHERE lists and the class name
			// play no part in range deletes.
			ITable targetTable=null;
			String updateType=null;
			for (CSnippetProperty property: snippetProperties) {
				if (Objects.equals(property.getName(), "TABLE NAME")) {
					targetTable=((ITableManager)tableManager.getObject()).findTable((String)property.getSingleValue());
				} else if (Objects.equals(property.getName(), "SQL_UPDATE_TYPE")) {
					updateType=(String)property.getSingleValue();
				}
			}
			if (targetTable==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: Target table is not properly defined"));
				throw ex;				
			}
			if (updateType==null) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(CI18n.getString("Invalid snippet data: SQL update type is not properly defined"));
				throw ex;				
			}
			
			//Get parameters
			CSnippetParameter[] parameters=snippet.getParameters();
			boolean transactionIsActive=false;
			try {
				if ((transactionAgent==null) || (snippetTransactionManager==null) ) {
					transactionIsActive=false;
				} else if (!((ISnippetTransactionManager)snippetTransactionManager.getObject()).isTransactionActive())
					transactionIsActive=false;
				else
					transactionIsActive=true;
				
				if (!transactionIsActive)
					((IDBEngine)dbEngine.getObject()).setAutoCommit(false);
				
				
				//Branch per snippet type
				if (Objects.equals(updateType, "DELETE")) {
					// Other update types fall through with no statement run, and null is returned.
					executeDeleteSnippetBatch(targetTable.getSQLTable(), indexName, indexTableName, parameters, rangesList);
				}
				
				
				if (!transactionIsActive)
					((IDBEngine)dbEngine.getObject()).setAutoCommit(true);
				
				return null;
				
			} catch (Exception e) {
				
				//If transaction is not active roll back all changes
				if (!transactionIsActive) {
					try {
						((IDBEngine)dbEngine.getObject()).rollback();
					} catch (Exception e1) {
						CSnippetAgentException ex=new CSnippetAgentException();
						ex.setPreviousException(e1);
						throw ex;					
					}
				}
				
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setPreviousException(e);
				ex.setMessage(e.getMessage());
				throw ex;
			}
		}
		
		/**
		 * One INSERT with a placeholder per parameter column, bound once per row of snippetValues
		 * in parameter order.
		 */
		private Object executeInsertSnippetBatch(CSQLTable table,
				CSnippetParameter[] parameters, Object[][] snippetValues) throws CSnippetAgentException {
			try {
				CSQLInsert insert=new CSQLInsert(table);
				for (int i=0; i<parameters.length; i++) {
					CSQLField field=table.getSQLField(parameters[i].getName());
					insert.addFieldValue(field, new CSQLPlaceholderValue());
				}//for
				
				CSQLBatchStatement batchInsertStatement=new CSQLBatchStatement(insert);
				batchInsertStatement.setParams(snippetValues);
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(batchInsertStatement);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeInsertSnippetBatch
		
		/**
		 * Batch DELETE with one placeholder-bound condition per parameter, so each row of
		 * snippetValues deletes its own matches.
		 */
		private Object executeDeleteSnippetBatch(CSQLTable table,
				CSnippetParameter[] parameters, Object[][] snippetValues) throws CSnippetAgentException {
			try {
				CSQLDelete delete=new CSQLDelete(table);
				//Create where clause
				CSQLConstraint whereClause=null;
				
				// Each parameter adds (field = ? OR (? IS NULL AND (field IS NULL OR field LIKE
				// ''))), so a null value matches rows whose column is null or empty and a non-null
				// value matches by equality.
				for (int i=0; i<parameters.length; i++) {
					CSQLField field=table.getSQLField(parameters[i].getName());
					
					CSQLConstraint parameterConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(field), 
							CSQLComparisonOperator.EQUALS, new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
					
					CSQLIsNullConstraint nullConstraint = new CSQLIsNullConstraint(new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
					CSQLConstraint emptyOrNullConstraint = getEmptyOrNull(new CSQLFieldExpression(field));
					
					CSQLConstraint nullParameterConstraint = new CSQLAndConstraint(nullConstraint, emptyOrNullConstraint);
					
					// The per-parameter conditions are ANDed left-nested, as in the preview
					// methods.
					CSQLOrConstraint orConstraint = new CSQLOrConstraint(parameterConstraint, nullParameterConstraint);
					
					if (whereClause==null)
						whereClause=orConstraint;
					else
						whereClause=new CSQLAndConstraint(whereClause, orConstraint);				
				}//parameters
				
				//Set where clause
				delete.setWhereClause(whereClause);
				
				
				CSQLBatchStatement batchDeleteStatement=new CSQLBatchStatement(delete);
				//Each value is bound twice: for the comparison and for the null check
				Object[][] deleteParameters = new Object[snippetValues.length][];
				for (int j = 0; j < snippetValues.length; j++) {
					// Placeholders are in comparison-then-null-check order for each parameter, so
					// each value goes in two adjacent slots: parameters [A, B] with row [1, null]
					// become [1, 1, null, null].
					deleteParameters[j] = new Object[parameters.length * 2];
					
					for (int i = 0, l = 0; i < parameters.length; i++, l++) {
						deleteParameters[j][l] = snippetValues[j][i];
						deleteParameters[j][++l] = snippetValues[j][i];
					}
				}
				
				batchDeleteStatement.setParams(deleteParameters);
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(batchDeleteStatement);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeDeleteSnippetBatch
		
		/**
		 * Picks a strategy per range request: deleteByRange for short range lists over existing
		 * columns, else a temporary table of key values and a joined delete.
		 */
		private Object executeDeleteSnippetBatch(CSQLTable table, String indexName, String indexTableName,
				CSnippetParameter[] parameters, ArrayList<CDeleteRangeRequest> ranges) throws CSnippetAgentException {
			try {
				
				for (CDeleteRangeRequest cDeleteRangeRequest : ranges) {
					// getRanges holds single bounds that deleteByRange pairs up, so this cutoff
					// allows at most 199 bounds, that is 99 full pairs.
					if (cDeleteRangeRequest.getRanges().size() < 200) {
						boolean hasAllColumns = true;

						// Every ordering column must exist in the table, judged by getSQLField
						// returning non-null; one missing column sends the request to the
						// temporary-table path.
						for (int i = 0; i < cDeleteRangeRequest.getColumnsNames().size(); i++) {
							CSQLField sField = table.getSQLField(cDeleteRangeRequest.getColumnsNames().get(i));
							
							if (sField == null) {
								hasAllColumns = false;
								break;
							}
						}

						if (hasAllColumns) {
							deleteByRange(table, indexName, indexTableName, cDeleteRangeRequest);
						} else {
							deleteByCreatingTempTable(table, indexName, indexTableName, parameters,
									cDeleteRangeRequest);
						}
					} else {
						deleteByCreatingTempTable(table, indexName, indexTableName, parameters, cDeleteRangeRequest);
					}
				}
				
				return null;
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}
		}
		
		
		/**
		 * Deletes rows by their position in an ordering: rows are numbered by the request's
		 * ordering columns and each batch row gives a range of positions to remove.
		 */
		private Object deleteByRange(CSQLTable table, String indexName, String indexTableName, CDeleteRangeRequest request) throws Exception {
			ArrayList<Integer> deleteRanges = request.getRanges();
			ArrayList<String> orderedColumnsNames = request.getColumnsNames();
			ArrayList<Boolean> orderedColumnsTypes = request.getColumnsOrder();
			
			// Nested selects: bottomSelect numbers the table's rows as "Row", mediumSelect (temp)
			// numbers them again as "RowToBeDeleted" in request order, topSelect (temp2) keeps
			// positions in a range, and subSelect returns index values up to a row limit.
			CSQLSelect topSelect = new CSQLSelect();
			CSQLSelect mediumSelect = new CSQLSelect();
			CSQLSelect bottomSelect = new CSQLSelect(table);
			CSQLSelect emptySelect = new  CSQLSelect(table);
			CSQLSelect subSelect = new CSQLSelect();
			
		    CSQLRowNumberExpression rowNumber = new CSQLRowNumberExpression("Row", true);
		    
		    bottomSelect.addSelectExpresssion(rowNumber);
		    
		    CSQLField indexField = table.getSQLField(indexName);
		    		    
		    CSQLCompareConstraint indexValueConstraint = null;
		    // When the index field exists and indexTableName is non-empty, only rows whose index
		    // field equals indexTableName are numbered; the constant takes the index field's own
		    // SQL type.
		    if (indexField != null && !indexTableName.isEmpty()) {
		    	CSQLConstantValue indexValue = CSQLValueFactory.createSQLValue(indexField.getSQLType());
		    	indexValue.setValue(indexTableName);
		    	indexValueConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(indexField), 
								CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(indexValue));
		    	
		    	bottomSelect.setWhere(indexValueConstraint);	
		    }
		    
		    CSQLSelectTableSource bottomTableSource = new CSQLSelectTableSource("temp", bottomSelect);
		    
		    mediumSelect.addFrom(bottomTableSource);
			
		    //ranges
		    CSQLRowNumberExpression lastDeleteRow = new CSQLRowNumberExpression("RowToBeDeleted", true);
		    
		    // Ordering is applied only when names and directions are both present, non-empty and
		    // of equal length; otherwise RowToBeDeleted has no ordering columns.
		    if (orderedColumnsNames != null && orderedColumnsTypes != null &&
					orderedColumnsNames.size() > 0 && orderedColumnsNames.size() == orderedColumnsTypes.size()) {
				for (int i = 0; i < orderedColumnsNames.size(); i++) { 
					// A true entry in the order list selects DESC and false selects ASC.
					int ascending = orderedColumnsTypes.get(i) ? CSQLSelect.DESC : CSQLSelect.ASC;
					
					mediumSelect.addOrderBy(new CSQLFieldExpression(new CSQLFieldString(orderedColumnsNames.get(i))), ascending);
					lastDeleteRow.addOrderBy(new CSQLFieldExpression(new CSQLFieldString(orderedColumnsNames.get(i))), ascending);
					
					subSelect.addOrderBy(new CSQLFieldExpression(new CSQLFieldString(orderedColumnsNames.get(i))), ascending);
				}
				// Row breaks ties between equal ordering values, in default direction for
				// mediumSelect and descending inside the RowToBeDeleted numbering.
				mediumSelect.addOrderBy(new CSQLFieldExpression(new CSQLFieldString("Row")));
				lastDeleteRow.addOrderBy(new CSQLFieldExpression(new CSQLFieldString("Row")), CSQLSelect.DESC);
			}
		    
		    mediumSelect.addSelectExpresssion(lastDeleteRow);
		    
		    CSQLSelectTableSource lastDeleteRowTable = new CSQLSelectTableSource("temp2", mediumSelect);
		    
		    topSelect.addFrom(lastDeleteRowTable);
		    
		    // The range condition is RowToBeDeleted > ? AND RowToBeDeleted <= ?, so a range
		    // excludes its lower bound and includes its upper one.
		    CSQLCompareConstraint rangeStartConstraint = new CSQLCompareConstraint
				(new CSQLFieldExpression(new CSQLFieldString("RowToBeDeleted")), 
				CSQLComparisonOperator.GREATER_THAN, new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
		    				
		    CSQLCompareConstraint rangeEndConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(new CSQLFieldString("RowToBeDeleted")),
						CSQLComparisonOperator.LESS_THAN_OR_EQUAL_TO, new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
		    CSQLConstraint deleteRangesConstraint = new CSQLAndConstraint(rangeStartConstraint, rangeEndConstraint);
						
		    topSelect.setWhere(deleteRangesConstraint);
		    
		    CSQLSelectTableSource deletedTableSource = new CSQLSelectTableSource("deleted", topSelect);
		    // The DELETE targets the numbered derived source and filters by the index field being
		    // IN the sub select's results.
		    CSQLDelete cDelete = new CSQLDelete(deletedTableSource);
		    
		    //Rows of the table with row number, index field and ordering columns
		    emptySelect.addSelectExpresssion(new CSQLRowNumberExpression("Row", false));
		    emptySelect.addSelectExpresssion(new CSQLFieldExpression(indexField));
		    
		    // Adds each ordering column not already selected, matched by field name, so an
		    // ordering column that is also the index field is not selected twice.
		    for (String name : request.getColumnsNames()) {
		    	boolean found = false;
		    	
		    	for (CSQLExpression expression : emptySelect.getSelectExpressions()) {
		    		if (expression instanceof CSQLFieldExpression
		    				&& name.equals(((CSQLFieldExpression)expression).getField().getName())) {
		    			found = true;
		    			break;
		    		}
		    	}
		    	
		    	if (!found) {
		    		emptySelect.addSelectExpresssion(new CSQLFieldExpression(table.getSQLField(name)));
		    	}
		    }
		    
		    CSQLSelectTableSource rowsTableSource = new CSQLSelectTableSource("temp", emptySelect);
		    
		    // Offset is a constant 0, so the sub select always starts from the first row and only
		    // its limit is bound per batch row.
		    CSQLConstantValue limitOffset = CSQLValueFactory.createSQLValue(CSQLType.createInteger());
		    limitOffset.setValue(0);
		    
		    //Sub select returning index values of the rows up to the range end
		    CSQLFieldIMP indexFieldImp = new CSQLFieldIMP(indexName, indexField.getSQLType(), bottomTableSource, false, false, false);
		    // The index column is declared on bottomTableSource with the index field's SQL type,
		    // so the sub select reads it by name from the derived rows.
		    subSelect.addSelectExpresssion(new CSQLFieldExpression(indexFieldImp));
		    subSelect.addLimit(new CSQLPlaceholderExpression(new CSQLPlaceholderValue()), new CSQLConstantExpression(limitOffset));
		    subSelect.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("Row")),
		    		CSQLComparisonOperator.LESS_THAN_OR_EQUAL_TO, new CSQLPlaceholderExpression(new CSQLPlaceholderValue())));
		    subSelect.addFrom(rowsTableSource);
		    
		    CSQLExpression[] inExpressions = new CSQLExpression[] {new CSQLSelectExpression(subSelect)};
		    cDelete.setWhereClause(new CSQLInConstraint(new CSQLFieldExpression(indexField), inExpressions));
			
			CSQLBatchStatement batchDeleteStatement = new CSQLBatchStatement(cDelete);
			
			//Ranges come in pairs: start, end
			Object[][] rowsToDelete = new Object[deleteRanges.size() / 2][2];
			
			// Each pair is written second element first: ranges [10, 25, 40, 60] give batch rows
			// [25, 10] and [60, 40]. Integer division drops an unpaired last bound.
			for (int i = 0, k = 0; k < deleteRanges.size() / 2; i+=2, k++) {
				rowsToDelete[k][0] = deleteRanges.get(i+1);
				rowsToDelete[k][1] = deleteRanges.get(i);
			}

			batchDeleteStatement.setParams(rowsToDelete);
			
			// All indexes of the table are switched off before the batch delete and switched back
			// on afterwards through the thread object below.
			CSQLEnableAllIndexs disableIndices = new CSQLEnableAllIndexs(table, false);
			((IDBEngine)dbEngine.getObject()).executeUpdate(disableIndices);
			
			Object result;
			result=((IDBEngine)dbEngine.getObject()).executeUpdate(batchDeleteStatement);
			
			// run() is called directly rather than start(), so this executes on the current thread
			// and the method returns only after the statement ends. A CDBEngineException here is
			// rethrown as an unchecked exception.
			Thread rebuildThread = new Thread() {
				final CSQLTable cTable = table;
				public void run() {
					CSQLEnableAllIndexs enableIndices = new CSQLEnableAllIndexs(cTable, true);
					
					try {
						((IDBEngine)dbEngine.getObject()).executeUpdate(enableIndices);
					} catch (CDBEngineException e) {
						throw new RuntimeException(e);
					}
				}
			};
			
			rebuildThread.setName("Rebuilding indices");
			rebuildThread.run();
			
			return result;
		}
		
		/**
		 * Deletes rows whose parameter-column values match the request's value rows, by loading
		 * those values into a temporary table and deleting against it.
		 */
		private Object deleteByCreatingTempTable(CSQLTable table, String indexName, String indexTableName, CSnippetParameter[] parameters, CDeleteRangeRequest request) throws Exception {
			// The temporary table name is "deleteTemp" followed by the current time in
			// milliseconds.
			String tempTableName = "deleteTemp" + System.currentTimeMillis();
			CSQLCreateTable cTable = new CSQLCreateTable(new CSQLTableName(tempTableName, false));
			
				// The temporary table gets one column per parameter, with the same name and SQL
				// type as in the target table.
				for (int i = 0; i < parameters.length; i++) {
					CSQLField sqlField = table.getSQLField(parameters[i].getName());
					
					CSQLCreateTableField tempTableField = new CSQLCreateTableField(sqlField.getName(), sqlField.getSQLType(), false, null);
					cTable.addField(tempTableField);
				}
				
				// The view composer creates the table and returns the CSQLTable used by the
				// insert, the join and the drop below.
				CSQLTable tempTable = ((IViewComposer)viewComposer.getObject()).createTable(tempTableName, cTable);
				
				CSQLInsert insert = new CSQLInsert(tempTable);
				// Request value rows are bound in parameter order, one row per batch entry.
				Object[][] snippetValues = request.getParameterValues();
				
				for (int i=0; i<parameters.length; i++) {
					CSQLField field=table.getSQLField(parameters[i].getName());

					insert.addFieldValue(field, new CSQLPlaceholderValue());
				}//for
								
				CSQLBatchStatement batchInsertStatement=new CSQLBatchStatement(insert);
				batchInsertStatement.setParams(snippetValues);
				
				((IDBEngine)dbEngine.getObject()).executeUpdate(batchInsertStatement);
				
				// Indexes of the target table are off during the joined delete and are re-enabled
				// afterwards.
				CSQLEnableAllIndexs disableIndexStatements = new CSQLEnableAllIndexs(table, false);
				
				((IDBEngine)dbEngine.getObject()).executeUpdate(disableIndexStatements);
				
				CSQLConstraint whereConstraint = null;
				
				// Equalities between each parameter column of the target table and the same-named
				// temp column are ANDed left-nested and passed with both tables to the composite
				// delete.
				for (int i = 0; i < parameters.length; i++) {
					CSQLField field1 = table.getSQLField(parameters[i].getName());
					CSQLField field2 = tempTable.getSQLField(parameters[i].getName());

					if (whereConstraint == null) {
						CSQLCompareConstraint firstParameterConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(field1), 
								CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(field2));
						
						whereConstraint  = firstParameterConstraint;
					} else {
						CSQLCompareConstraint parameterConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(field1), 
								CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(field2));
						
						whereConstraint = new CSQLAndConstraint(whereConstraint, parameterConstraint);
					}
				}
				
				CSQLCompositeDelete cDelete = new CSQLCompositeDelete(table, tempTable, 
						whereConstraint);

				Integer result = ((IDBEngine)dbEngine.getObject()).executeUpdate(cDelete);
				
				// As in deleteByRange, run() executes on the current thread; here a
				// CDBEngineException is only printed, so the drop and return still happen.
				Thread rebuildThread = new Thread() {
					final CSQLTable cTable = table;
					public void run() {
						CSQLEnableAllIndexs enableIndices = new CSQLEnableAllIndexs(cTable, true);
						try {
							((IDBEngine)dbEngine.getObject()).executeUpdate(enableIndices);
						} catch (CDBEngineException e) {
							e.printStackTrace();
						}
					}
				};
				
				rebuildThread.setName("Rebuilding indices");
				rebuildThread.run();
				
				CSQLDropTable dropTable=new CSQLDropTable();
				dropTable.setTable(tempTable);
				
				try {
					((IDBEngine)dbEngine.getObject()).executeUpdate(dropTable);
				} catch (Exception e1) {
					// Dropping the temporary table is best effort
				}
			
			return result;
		}
		
		/**
		 * Builds (field IS NULL OR field LIKE ''); with no wildcards, LIKE '' matches only the
		 * empty string.
		 */
		private CSQLConstraint getEmptyOrNull(CSQLExpression field) {
			CSQLIsNullConstraint nullConstraint = new CSQLIsNullConstraint(field);
			CSQLLikeConstraint emptyConstraint = new CSQLLikeConstraint(field, new CSQLConstantExpression
					(new CSQLVarcharValue(CSQLType.createVarChar(2), "")));
			
			return new CSQLOrConstraint(nullConstraint, emptyConstraint);
		}
		
		/**
		 * Batch UPDATE: parameters in the WHERE list become conditions, every other parameter
		 * becomes a SET placeholder, and each row's values are reordered to match the placeholder
		 * order.
		 */
		private Object executeUpdateSnippetBatch(CSQLTable table,
				CSnippetParameter[] parameters, Object[][] snippetValues, ArrayList<String> sqlUpdateSetFieldNames, ArrayList<String> sqlUpdateWhereFieldNames) throws CSnippetAgentException {
			try {
				CSQLUpdate update=new CSQLUpdate(table);
				
				ArrayList<CSQLConstraint> whereConstraints = 
						new ArrayList<CSQLConstraint>();
				// Remembers which parameter names are WHERE fields, for the value reordering
				// below.
				HashMap<String, Boolean> whereFields = new HashMap<String, Boolean>();
				for (int i=0; i<parameters.length; i++) {
					String parameterName = parameters[i].getName();
					
					CSQLField field=table.getSQLField(parameterName);
										
					boolean isWhereFieldName = false;
					
					// WHERE membership ignores case, so a list entry "id" matches parameter "ID".
					if (sqlUpdateWhereFieldNames != null) {
						for (String name : sqlUpdateWhereFieldNames) {
							if (name.equalsIgnoreCase(parameterName)) {
								isWhereFieldName = true;
								break;
							}
						}
					}
					
					if (isWhereFieldName) {
						whereFields.put(parameterName, true);
						// Same condition shape as the batch delete: equality, or a null value
						// matching a null or empty column, taking two placeholders per WHERE
						// field.
						CSQLCompareConstraint whereConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(field), 
								CSQLComparisonOperator.EQUALS, new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
						CSQLIsNullConstraint nullConstraint = new CSQLIsNullConstraint(new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));
						CSQLConstraint emptyOrNullConstraint = getEmptyOrNull(new CSQLFieldExpression(field));
						
						CSQLConstraint nullParameterConstraint = new CSQLAndConstraint(nullConstraint, emptyOrNullConstraint);
						CSQLOrConstraint orParameterConstraint = new CSQLOrConstraint(whereConstraint, nullParameterConstraint);
						
						whereConstraints.add(orParameterConstraint);
					} else {
						// The SET list is not consulted here; any parameter outside the WHERE list
						// is assigned.
						update.addFieldExpression(field, new CSQLPlaceholderExpression(new CSQLPlaceholderValue()));					
					}		
				}//for
				
				// Conditions are ANDed left-nested in parameter order.
				if (whereConstraints.size() > 0) {
					CSQLConstraint firstConstraint = whereConstraints.get(0);
					for (int i = 1; i < whereConstraints.size(); i++) {
						firstConstraint = new CSQLAndConstraint(firstConstraint, whereConstraints.get(i));
					}
					
					update.setWhereClause(firstConstraint);	
				}
				
				CSQLBatchStatement batchUpdateStatement=new CSQLBatchStatement(update);
				
				// With no WHERE fields every placeholder is a SET value in parameter order, so
				// rows bind as given.
				if (whereConstraints.isEmpty()) {
					batchUpdateStatement.setParams(snippetValues);
				} else {		
					//SET values first, then each WHERE value twice
					Object[][] newSnippetValues = new Object[snippetValues.length][parameters.length - whereFields.size()];
					Object[][] whereValues = new Object[snippetValues.length][whereFields.size() * 2];
					
					// For example, with parameters A, K, B where only K is in the WHERE list, a
					// row [a, k, b] yields SET values [a, b] and WHERE values [k, k].
					for (int i = 0; i < snippetValues.length; i++) {
						whereValues[i] = new Object[whereFields.size() * 2];
						newSnippetValues[i] = new Object[parameters.length - whereFields.size()];
						// setFields and whereFieldsIndex are separate cursors into the two target
						// arrays; the WHERE cursor moves by two per WHERE parameter.
						for (int j = 0, setFields = 0, whereFieldsIndex = 0; j < parameters.length; j++) {
							String parameterName = parameters[j].getName();
							
							if (whereFields.containsKey(parameterName)) {
								whereValues[i][whereFieldsIndex] = snippetValues[i][j];
								whereValues[i][++whereFieldsIndex] = snippetValues[i][j];
								whereFieldsIndex++;
							} else {
								newSnippetValues[i][setFields++] = snippetValues[i][j];
							}
						}
					}
					
					// Each row holds parameters.length slots plus one extra slot per WHERE
					// parameter, because every WHERE value is bound twice. Continuing the example: 3 +
					// 1 = 4 slots, filled as [a, b, k, k].
					Object[][] finalSnippetValues = new Object[snippetValues.length][parameters.length + 
					                                                                 whereFields.size()];
					
					for (int i = 0; i < snippetValues.length; i++) {
						finalSnippetValues[i] = new Object[parameters.length + whereFields.size()];
						
						// SET values go first and WHERE values after, matching SET placeholders
						// coming before WHERE placeholders in the statement.
						System.arraycopy(newSnippetValues[i], 0, finalSnippetValues[i], 0, newSnippetValues[i].length);
						System.arraycopy(whereValues[i], 0, finalSnippetValues[i], 
								newSnippetValues[i].length, whereValues[i].length);
					}
					batchUpdateStatement.setParams(finalSnippetValues);
				}
				
				
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(batchUpdateStatement);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeUpdateSnippetBatch
		
		/**
		 * Single-row INSERT with constant values typed by each field's SQL type, falling back to
		 * VARCHAR(100) when the factory gives none; null values, short arrays and null entries all
		 * insert null.
		 */
		private Object executeInsertSnippet(CSQLTable table,
				CSnippetParameter[] parameters, Object[] values) throws CSnippetAgentException {
			try {
				CSQLInsert insert=new CSQLInsert(table);
				for (int i=0; i<parameters.length; i++) {
					CSQLField field=table.getSQLField(parameters[i].getName());
					CSQLConstantValue fieldValue=CSQLValueFactory.createSQLValue(field.getSQLType());
					if (fieldValue==null)
						fieldValue=new CSQLVarcharValue(CSQLType.createVarChar(100));
					
					if (values==null || i>=values.length || values[i]==null) {
						fieldValue.setValue(null);
					} else {
						fieldValue.setValue(values[i]);
					}
					
					insert.addFieldValue(field, fieldValue);
				}//for
							
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(insert);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeInsertSnippet

		/**
		 * Single-row DELETE ANDing field = value for each parameter; with null parameters no WHERE
		 * clause is set, and missing values compare against null constants.
		 */
		private Object executeDeleteSnippet(CSQLTable table,
				CSnippetParameter[] parameters, Object[] values) throws CSnippetAgentException {
			try {
				CSQLDelete delete=new CSQLDelete(table);
				//Create where clause
				if (parameters!=null) {
					CSQLConstraint whereClause=null;
					for (int i=0; i<parameters.length; i++) {
						CSQLField field=table.getSQLField(parameters[i].getName());
						CSQLConstantValue fieldValue=CSQLValueFactory.createSQLValue(field.getSQLType());
						if (fieldValue==null)
							fieldValue=new CSQLVarcharValue(CSQLType.createVarChar(100));
						
						if (values==null || i>=values.length || values[i]==null)
							fieldValue.setValue(null);
						else
							fieldValue.setValue(values[i]);
						
						CSQLConstraint compareConstraint=new CSQLCompareConstraint(new CSQLFieldExpression(field), 
							CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(fieldValue));
						
						if (whereClause==null)
							whereClause=compareConstraint;
						else
							whereClause=new CSQLAndConstraint(whereClause, compareConstraint);				
					}//parameters
					
					//Set where clause
					delete.setWhereClause(whereClause);
				}
				
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(delete);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeDeleteSnippet
		
		/**
		 * Single-row UPDATE: fields in the SET list are assigned, fields in the WHERE list become
		 * equality conditions, and others are skipped. Unlike the batch version, both lists are
		 * consulted and matched case-sensitively on the field name.
		 */
		private Object executeUpdateSnippet(CSQLTable table,
				CSnippetParameter[] parameters, Object[] values, ArrayList<String> sqlUpdateSetFieldNames, 
				ArrayList<String> sqlUpdateWhereFieldNames) throws CSnippetAgentException {
			try {
				CSQLUpdate update=new CSQLUpdate(table);
				
				//WHERE CLAUSE
				CSQLConstraint whereClause=null;
				//Iterate parameters
				for (int i=0; i<parameters.length; i++) {
					CSQLField field=table.getSQLField(parameters[i].getName());
					CSQLConstantValue fieldValue=CSQLValueFactory.createSQLValue(field.getSQLType());
					if (fieldValue==null)
						fieldValue=new CSQLVarcharValue(CSQLType.createVarChar(100));
					
					if (values==null || i>=values.length || values[i]==null)
						fieldValue.setValue(null);
					else
						fieldValue.setValue(values[i]);
					
					if (sqlUpdateSetFieldNames!=null && sqlUpdateSetFieldNames.contains(field.getName())) {
						update.addFieldExpression(field, new CSQLConstantExpression(fieldValue));
					} else if (sqlUpdateWhereFieldNames!=null && sqlUpdateWhereFieldNames.contains(field.getName())) {
						CSQLConstraint compareConstraint=new CSQLCompareConstraint(new CSQLFieldExpression(field), 
							CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(fieldValue));
						
						if (whereClause==null)
							whereClause=compareConstraint;
						else
							whereClause=new CSQLAndConstraint(whereClause, compareConstraint);				
					}
				}//for
				
				// A null clause is set when no WHERE field matched.
				update.setWhereClause(whereClause);
				
				return ((IDBEngine)dbEngine.getObject()).executeUpdate(update);
			} catch (Exception e) {
				CSnippetAgentException ex=new CSnippetAgentException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;			
			}			
		}//executeUpdateSnippet
		
		/**
		 * Always reports this agent as not silent.
		 */
		@Override
		public boolean isSilentSnippetAgent() {
			return false;
		}//isSilentSnippetAgent
		
	}//SQLSnippetAgent
	
	public CSQLSnippetAgent() {
		super();
	}
	
	/**
	 * Context handles, filled in postInit and unwrapped with getObject() and cast to their
	 * interface at each use.
	 */
	private IContextObject tableManager;
	private IContextObject dbEngine;
	private IContextObject sqlComposer;		
	private IContextObject viewComposer;
	private IContextObject dbAdapter;
	/**
	 * Managers obtained directly as objects rather than through context handles.
	 */
	private IHeapManager heapManager;
	private IClassManager classManager;
	private IClassMetaDataManager classMetaDataManager;
	private IClassDefaultsManager classDefaultsManager;
	private IClassResourceManager classResourceManager;
	/**
	 * The single inner agent returned by getSnippetAgent, created with this outer instance.
	 */
	private SQLSnippetAgent snippetAgent=new SQLSnippetAgent();
	/**
	 * Length of the VARCHAR type used for the "(VALUE OF ...)" preview constants in the compose
	 * methods.
	 */
	private final int DEFAULT_VARCHAR_LENGTH=100;

	@Override
	public void postInit() throws Exception {
		// Must complete before the agent is used; until then the context fields are null, so
		// getAvailableTables returns null and the execute methods fail with "DB engine is
		// missing".
		super.postInit();
		tableManager=getContextObject("TABLE_MANAGER");
		dbEngine=getContextObject("DB_ENGINE");
		dbAdapter=getContextObject("DB_ADAPTER");
		sqlComposer=getContextObject("SQL_COMPOSER");		
		viewComposer=getContextObject("VIEW_COMPOSER");
		// heapManager and classManager use getObject, while the last three use getObjectNoError
		// and can stay null.
		heapManager = getObject(IHeapManager.class);
		classManager = getObject(IClassManager.class);
		// These three may stay null; of them, only classResourceManager is not null-checked
		// before use.
		classMetaDataManager = getObjectNoError(IClassMetaDataManager.class);
		classDefaultsManager = getObjectNoError(IClassDefaultsManager.class);
		classResourceManager = getObjectNoError(IClassResourceManager.class);
	}//postInit

	@Override
	protected ISnippetAgent getSnippetAgent() {
		return snippetAgent;
	}

	/**
	 * The type name given to every CSnippetData that createSnippetData builds.
	 */
	@Override
	protected String getSnippetType() {
		return "SQL";
	}

}//CSQLSnippetAgent
