/*
 * Maps rows of a database table to objects and back. preInit fetches the DB engine and view
 * composer from the context and fails if either is absent; register then wraps a table description
 * and an object mapper in a CTableHandler. Each handler turns load, insert, batch insert, update
 * and delete calls into SQL statement objects. It moves values between columns and objects as
 * strings through the mapper's getAttribute and setAttribute, and runs the statements on the
 * engine held by the outer binder. Primary-key names from the mapper drive the WHERE clauses for
 * update and single-row delete.
 */
package selveria.c3d.core.binder.table;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CTableBinderException;
import com.selveria.c3d.core.binder.xml.CTableHandlerException;
import com.selveria.c3d.core.binder.xml.IObjectMapper;
import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.binder.xml.ITableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;

import java.util.Vector;

public class CTableBinder
	extends
	CAppObject implements ITableBinder {

	protected IContextObject
		dbEngine;
	protected IContextObject
		viewComposer;

	/**
	 * Must run before any handler is used, since handlers reach the engine through the dbEngine
	 * field set here. Each missing context object throws a CObjectMissingException naming it, and
	 * the engine is checked first.
	 */
	public void preInit(IContextManager cxtm) throws Exception {

		super.preInit(cxtm);
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException t
				=
				new CObjectMissingException();
			t.setObjectName("DB Engine");
			throw t;
		}

		viewComposer = getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) {
			CObjectMissingException t
				=
				new CObjectMissingException();
			t.setObjectName("View Composer");
			throw t;
		}

	}

	/**
	 * A null table or mapper throws a CTableBinderException with a localized message. Otherwise
	 * each call creates a new handler bound to this binder instance.
	 */
	public ITableHandler register(CSQLTable sqlTable,
		IObjectMapper objectMapper) throws CTableBinderException {
		CTableBinderException
			tbe
			=
			new CTableBinderException();
		if (sqlTable == null
			||
			objectMapper == null
			) {
			tbe.setMessage(
				CI18n.getString("Unable to register table! Invalid parameters!")
				);
			throw tbe;
		} //	if(...

		return new CTableHandler(sqlTable, objectMapper);
	}

	public IObjectMapper getTestObjectMapper() {
		return new TestObjectMapper();
	}

	/**
	 * Sample row object; toString gives, for example, (id=5)(name=a)(xmldata=null). As an inner
	 * class, each instance belongs to a binder instance.
	 */
	public class TestObject {

		public int
			id;
		public String
			name;
		public String
			xmlData;

		public String toString() {
			return "(id="
				+
				id
				+
				")"
				+
				"(name="
				+
				name
				+
				")"
				+
				"(xmldata="
				+
				xmlData
				+
				")"
				;
		}
	} //class

	public class TestObjectMapper
		implements
		IObjectMapper {

		/**
		 * Single primary key. getPrimaryKeys returns this array itself, so changes made by a
		 * caller affect later key lookups.
		 */
		String[] ids = {
			"id"
		};

		public Object newInstance() {
			return new TestObject();
		}

		public String[] getPrimaryKeys() {
			return ids;
		}

		/**
		 * Attribute names match ignoring case, and unknown names are ignored. id goes through
		 * Integer.parseInt, so a null or non-numeric value throws NumberFormatException.
		 */
		public void setAttribute(Object object, String attributeName,
			String attributeValue) {
			TestObject t
				=
				(TestObject) object;
			if (attributeName.equalsIgnoreCase("id")) {
				t.id
					=
					Integer.parseInt(attributeValue)
					;
			} //if

			else if (attributeName.equalsIgnoreCase("name")) {
				t.name
					=
					attributeValue;
				// A null name is stored as an empty string. If the trimmed value is longer than 64
				// characters, its first 63 characters are kept, so a 70-character name becomes 63.
				// Otherwise the value is stored untrimmed, including one of exactly 64 trimmed
				// characters.
				if (attributeValue == null) {
					t.name
						=
						""
						;
				} //if

				else if (attributeValue.trim().length() > 64) {
					t.name
						=
						attributeValue.trim().substring(0, 63)
						;
				} //else if
				else {
					t.name
						=
						attributeValue;
				} //else
			} //else

			else if (attributeName.equalsIgnoreCase("xmldata")) {
				t.xmlData
					=
					attributeValue;
			} //else

		} //	public void setAttribute(...

		/**
		 * Returns null for unknown names or unset strings. id is always returned as a decimal
		 * string, so insert and update always include it.
		 */
		public String getAttribute(Object object, String attributeName) {
			TestObject
				t
				=
				(TestObject) object;
			String
				retValue
				=
				null;
			if (attributeName.equalsIgnoreCase("id")) {
				retValue
					=
					String.valueOf(t.id);
			} //if
			else if (attributeName.equalsIgnoreCase("name")) {
				retValue
					=
					t.name;
			} //else
			else if (attributeName.equalsIgnoreCase("xmldata")) {
				retValue
					=
					t.xmlData;
			} //else

			return retValue;
		} //	public String getAttribute(...
	} //	class TestObjectMapper implements IObjectMapper

	/**
	 * Linear, case-insensitive search that returns the first matching field, or null when none
	 * matches or the array is empty.
	 */
	public CSQLField findField(String fName
		,
		CSQLField[] sqlFields) {
		CSQLField
			retField
			=
			null;
		for (int i = 0; i < sqlFields.length; i++) {
			if (sqlFields[i].getName().equalsIgnoreCase(fName)) {
				retField
					=
					sqlFields[i];
				break;
			} //if
		} //for

		return retField;
	} ///////////findField

	//CTableHandler
	public class CTableHandler
		implements
		ITableHandler {

		/**
		 * Table description whose getSQLFields order drives column reads and statement building.
		 */
		protected CSQLTable
			sqlTable;
		protected IObjectMapper
			objectMapper;

		/**
		 * Leaves sqlTable and objectMapper null; they must be set before any other method is used.
		 */
		public CTableHandler() {
		}

		public CTableHandler(
			CSQLTable sqlTable,
			IObjectMapper objectMapper
			) {
			this.sqlTable = sqlTable;
			this.objectMapper = objectMapper;
		}

		public CSQLTable getSQLTable() {
			return sqlTable;
		}

		public String getTableName() {
			return sqlTable.getName();
		}

		public IObjectMapper getObjectMapper() {
			return objectMapper;
		}

		// load all the data from table
		public Object[] load() throws CTableHandlerException {

			// Selects every row through the table's own composed SELECT, in whatever order the
			// database returns.
			return loadData(sqlTable.composeSQLSelect());
		} //*********//load

		// load all the data from table sorted by specified field
		public Object[] load(String orderByFieldName) throws CTableHandlerException {
			try {
				// A null or unknown sort field falls back to the unsorted load instead of failing.
				if (orderByFieldName == null) {
					return load();
				} //if

				CSQLField
					sqlField
					=
					sqlTable.getSQLField(orderByFieldName);
				if (sqlField == null) {
					return load();
				}

				CSQLSelect
					sqlSelect
					=
					new CSQLSelect(sqlTable);
				sqlSelect.addOrderBy(new CSQLFieldExpression(sqlField));

				return loadData(sqlSelect);
			} //try
			catch (Exception t) {
				CTableHandlerException
					tbe
					=
					new CTableHandlerException();
				tbe.setMessage(
					t.getMessage()
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)
		} //*********//load(orderByField)

		//loadData()
		private Object[] loadData(CSQLSelect sqlSelect) throws CTableHandlerException {

			CTableHandlerException
				tbe
				=
				new CTableHandlerException();

			Vector v
				=
				new Vector(10);
			try {

				IResultSet
					rs
					=
					((IDBEngine) dbEngine.getObject()).executeQuery(sqlSelect)
					;

				Object newObject;
				CSQLField[] sqlFields = sqlTable.getSQLFields();
				int attrCount
					=
					sqlFields.length;
				String attributeName;
				String
					attributeValue;
				try {
				while (rs.next()) {
					newObject
						=
						objectMapper.newInstance();
					for (int i = 0; i < attrCount; i++) {
						attributeName
							=
							sqlFields[i].getName();
						// Columns are read by position: result column i+1 goes to field i of
						// getSQLFields, so the SELECT must list columns in that order.
						attributeValue
							=
							rs.getString(i + 1);
						objectMapper.setAttribute(newObject, attributeName,
							attributeValue);
					} //for

					v.add(newObject);

				} //while
				} //try
				finally {
					// Closes the result set even when the mapper throws partway through a row.
					rs.close();
				} //finally
			} //try

			catch (CDBEngineException dee) {
				// Engine errors get the fetch message; any other failure, such as a mapper
				// exception, gets the load message in the next catch.
				tbe.setMessage(
					CI18n.getString("Unable to fetch table data!")
					);
				tbe.setPreviousException(dee);
				throw tbe;
			} //catch (CDBEngineException dee)

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to load table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)

			// An empty result gives an empty array, and rows keep the order in which they were
			// read.
			return v.toArray();
		} //*********//loadData

		// insert a new data into table for the object
		public int insert(Object object) throws CTableHandlerException {
			CTableHandlerException
				tbe
				=
				new CTableHandlerException();
			try {
				CSQLInsert
					insertSQL
					=
					new CSQLInsert(sqlTable);
				CSQLField[] sqlFields = sqlTable.getSQLFields();
				CSQLConstantValue
					sqlValue;
				String attributeName;
				String	attributeValue;
				for (int i = 0; i < sqlFields.length; i++) {
					attributeName
						=
						sqlFields[i].getName();
					attributeValue
						=
						objectMapper.getAttribute(object, attributeName);
					// Null attributes are left out of the INSERT. Each non-null value goes through
					// a typed constant built from the field's SQL type.
					if (attributeValue != null
						) {
						sqlValue
							=
							CSQLValueFactory.createSQLValue(sqlFields[i].
							getSQLType());
						sqlValue.setValue(
							attributeValue);
						insertSQL.addFieldValue(sqlFields[i]
								,
								sqlValue
								);
					} //if

				} //for

				// Returns the engine's executeUpdate result for the insert.
				return
					((IDBEngine) dbEngine.getObject()).executeUpdate(insertSQL)
					;
			} //try

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to insert table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)

		} //************//insert

		public void insertBatch(Object[] objects) throws CTableHandlerException {
			CTableHandlerException
				tbe
				=
				new CTableHandlerException();
			try {
				CSQLInsert
					insertSQL
					=
					new CSQLInsert(sqlTable);
				CSQLField[] sqlFields = sqlTable.getSQLFields();
				int attrCount
					=
					sqlFields.length;
				int rowCount
					=
					objects.length;
				// Unlike insert, every field is bound with a placeholder, so null attributes are
				// passed as null parameters.
				for (int i = 0; i < attrCount; i++) {
					insertSQL.addFieldValue(sqlFields[i]
						,
						new CSQLPlaceholderValue()
						);
				} //for

				// The parameter matrix has one row per object and one column per field. With 3
				// objects and 4 fields, params[2][1] holds the third object's value for the second
				// field.
				int[] dims = new int[]{rowCount, attrCount};
				Object[][] params
					=
					(Object[][]) java.lang.reflect.Array.
					newInstance(Object.class, dims);

				for (int i = 0; i < rowCount; i++) {
					for (int j = 0; j < attrCount; j++) {
						params[i][j]
							=
							objectMapper.getAttribute(objects[i]
							,
							sqlFields[j].
							getName());
					} //for
				} //for

				CSQLBatchStatement
					batchObject
					=
					new CSQLBatchStatement(insertSQL);
				batchObject.setParams(params);

				((IDBEngine) dbEngine.getObject()).executeUpdate(batchObject);
			} //try

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to insert table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)

		} //************//insertBatch

		// update an existing data for the object
		public int update(Object object) throws CTableHandlerException {
			CTableHandlerException
				tbe
				=
				new CTableHandlerException();
			try {
				CSQLUpdate
					updateSQL
					=
					new CSQLUpdate(sqlTable);
				CSQLField[] sqlFields = sqlTable.getSQLFields();
				CSQLConstantValue
					sqlValue;
				CSQLConstantExpression
					sqlExpression;

				String attributeName;
				String	attributeValue;

				for (int i = 0; i < sqlFields.length; i++) {
					attributeName
						=
						sqlFields[i].getName();
					attributeValue
						=
						objectMapper.getAttribute(object, attributeName);
					// Only non-null attributes are set, and key fields are included with their
					// current values.
					if (attributeValue != null
						) {
						sqlValue
							=
							CSQLValueFactory.createSQLValue(sqlFields[i].
							getSQLType());
						sqlValue.setValue(
							attributeValue);
						sqlExpression
							=
							new CSQLConstantExpression(sqlValue);
						updateSQL.addFieldExpression(sqlFields[i]
								,
								sqlExpression
								);
					} //if
				} //for

				// Key values are gathered in getPrimaryKeys order, which getKeyConstraint relies
				// on.
				String[] primaryKeys
					=
					objectMapper.getPrimaryKeys();
				String[] keyData
					=
					new String[primaryKeys.length];

				for (int i = 0; i < keyData.length; i++) {
					keyData[i]
						=
						objectMapper.getAttribute(object, primaryKeys[i]);
				} //for

				updateSQL.setWhereClause(getKeyConstraint(keyData));

				return
					((IDBEngine) dbEngine.getObject()).executeUpdate(updateSQL)
					;
			} //try

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to update table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)
		} //************///update

		// delete all data from the table
		public int delete() throws CTableHandlerException {
			CTableHandlerException
				tbe
				=
				new CTableHandlerException();
			try {
				CSQLDelete
					deleteSQL
					=
					new CSQLDelete(sqlTable);

				// No WHERE clause is set, so every row of the table is deleted.
				return
					((IDBEngine) dbEngine.getObject()).executeUpdate(deleteSQL)
					;
			} //try

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to delete table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)
		} //************///delete

		// delete a data from the table
		public int delete(Object object) throws CTableHandlerException {

			// Key extraction runs outside any try, so a mapper exception here reaches the caller
			// unwrapped.
			String[] primaryKeys
				=
				objectMapper.getPrimaryKeys();
			String[] keyData
				=
				new String[primaryKeys.length];

			for (int i = 0; i < keyData.length; i++) {
				keyData[i]
					=
					objectMapper.getAttribute(object, primaryKeys[i]);
			} //for

			return delete(keyData);

		} //***********///delete

		// delete a data by using keys
		public int delete(String[] primaryKeyFields) throws CTableHandlerException {
			CTableHandlerException
				tbe
				=
				new CTableHandlerException();
			try {
				CSQLDelete
					deleteSQL
					=
					new CSQLDelete(sqlTable);
				// Values must be given in getPrimaryKeys order, one per key.
				deleteSQL.setWhereClause(getKeyConstraint(primaryKeyFields));

				return
					((IDBEngine) dbEngine.getObject()).executeUpdate(deleteSQL)
					;
			} //try

			catch (Exception t) {
				tbe.setMessage(
					CI18n.getString("Unable to delete table data!")
					);
				tbe.setPreviousException(t);
				throw tbe;
			} //	catch (Exception t)
		} //**********//delete

		/**
		 * Builds a field = value comparison for each primary key and chains them left to right, so
		 * keys a, b, c give AND(AND(a=v0, b=v1), c=v2). Each key name must match a table field
		 * ignoring case, and primaryKeyFields needs at least as many entries as there are keys.
		 * With no keys the result is null.
		 */
		protected CSQLConstraint getKeyConstraint(String[] primaryKeyFields) throws
			Exception {

			String[] primaryKeys
				=
				objectMapper.getPrimaryKeys();
			CSQLConstraint
				sqlConstraint
				=
				null;
			CSQLField
				sqlField
				=
				null;
			CSQLCompareConstraint
				sqlConstraint1
				=
				null;

			CSQLConstantValue
				cSQLConstantValue;
			CSQLConstantExpression
				cSQLConstantExpression;

			for (int i = 0; i < primaryKeys.length; i++) {
				sqlField
					=
					findField(primaryKeys[i], sqlTable.getSQLFields());
				cSQLConstantValue
					=
					CSQLValueFactory.createSQLValue(sqlField.getSQLType());
				cSQLConstantValue.setValue(
					primaryKeyFields[i]);
				cSQLConstantExpression
					=
					new CSQLConstantExpression(cSQLConstantValue);
				sqlConstraint1
					=
					new CSQLCompareConstraint(
					new CSQLFieldExpression(sqlField)
					,
					CSQLComparisonOperator.EQUALS
					,
					cSQLConstantExpression
					);

				if (sqlConstraint == null) {
					sqlConstraint
						=
						sqlConstraint1;
				} //if
				else {
					sqlConstraint
						=
						new CSQLAndConstraint(sqlConstraint
						,
						sqlConstraint1
						);
				} //else

			} //for

			return sqlConstraint;
		} //**********//getKeyConstraint

	} // class CTableHandler

} //public class CTableBinder extends CAppObject implements ITableBinder
