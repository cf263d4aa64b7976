/*
 * Static builders of CSQLSelect queries for the ibox screen. Each catches any exception while
 * building, logs it and returns the select as far as it got, which is null if the select itself
 * was never created.
 */
package selveria.c3d.android.data.ibox;

import android.util.Log;

import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

public class CIBoxHelper
{

	private static String TAG = "CIBoxHelper";

	/**
	 * Builds a select holding only an ORDER BY on the given field, with no FROM or select list.
	 */
	public static CSQLSelect sort(String field)
	{
		CSQLSelect sqlSelect = null;
		try
		{
			sqlSelect = new CSQLSelect();
			CSQLFieldString iBoxName = new CSQLFieldString(field);
			sqlSelect.addOrderBy(new CSQLFieldExpression(iBoxName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return sqlSelect;
	}

	/**
	 * Builds a DISTINCT select of the "id" field from tableName.
	 */
	public static CSQLSelect group(String tableName, String columnName)
	{
		CSQLSelect sqlSelect = null;
		try
		{
			CSQLTableSourceString fromTable = new CSQLTableSourceString(tableName);

			sqlSelect = new CSQLSelect();
			sqlSelect.setDistinct(true);

			sqlSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("id")));

			sqlSelect.addFrom(fromTable);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}

		return sqlSelect;
	}

	/**
	 * Builds a select from tableName with WHERE fieldName = fieldValue and no select expressions.
	 * The value is a VARCHAR(150) constant. CExpandalbeTable.expand runs it to fetch the rows
	 * behind a tapped value.
	 */
	public static CSQLSelect getAllMatchingFieldValue(String tableName, String fieldName, String fieldValue)
	{
		Log.d(TAG, "Table Name: " + tableName + " Field Name: " + fieldName + " FieldValue: " + fieldValue);
		CSQLSelect sqlSelect = null;

		try
		{
			CSQLTableSourceString fromTable = new CSQLTableSourceString(tableName);

			sqlSelect = new CSQLSelect();
			CSQLFieldExpression constraintField = new CSQLFieldExpression(new CSQLFieldString(fieldName));
			CSQLConstantValue constraintValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
			constraintValue.setValue(fieldValue);
			CSQLConstantExpression expr = new CSQLConstantExpression(constraintValue);
			sqlSelect.setWhere(new CSQLCompareConstraint(constraintField, CSQLComparisonOperator.EQUALS, expr));

			sqlSelect.addFrom(fromTable);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}
		return sqlSelect;
	}

}
