/*
 * Lists the values passed in the intent under a one-column header, and lets each value be tapped
 * to show its matching database rows inline. A tap queries every row of the table whose column
 * equals the tapped text. It inserts a header of the result's column names and one row per result
 * right below the tapped row, each indented by a blank cell as wide as the value column. A second
 * tap removes them. expandedStatus keeps one open flag per value text, and titleTextViews holds
 * the most recent expansion's headers, which collapse relies on.
 */
package selveria.c3d.android.data.ibox;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.sql.CSQLSelect;

import java.util.ArrayList;
import java.util.HashMap;

public class CExpandalbeTable extends C3DBaseAppActivity
{
	private static String TAG = "CExpandableTable";

	/**
	 * Values from the "result_data" extra; dataSize is their count and bounds displayData.
	 */
	private String[] data;
	private IContextObject dbEngine;

	private TableLayout table;

	private int dataSize;

	/**
	 * Replaced on each expand, so collapse reads the headers of the latest expansion only.
	 */
	private TextView[] titleTextViews;

	private int textSize = 15;

	/**
	 * PADDING_TOP and PADDING_BOTTOM stay 0.
	 */
	private static int PADDING_LEFT = 5, PADDING_TOP, PADDING_RIGHT = 5, PADDING_BOTTOM;

	private static String ROW_BACKGROUND_COLOR = "#454545";
	private static String TEXTVIEW_BACKGROUND_COLOR = "#FFFFFF";

	private static int CELL_LEFT_MARGIN = 2;
	private static int CELL_BOTTOM_MARGIN = 4;
	private String columnName;
	private String tableName;
	/**
	 * Filled during collapse so the scan finishes before removals shift child indices; cleared
	 * after each use.
	 */
	private ArrayList<TableRow> viewsToRemove = new ArrayList<TableRow>();

	/**
	 * Keyed by value text, so duplicate values share one flag.
	 */
	private HashMap<String, Boolean> expandedStatus = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// "column" is both the header text and the column filtered on, and "table" is the
			// table queried.
			data = bundle.getStringArray("result_data");
			dataSize = data.length;
			columnName = bundle.getString("column");
			tableName = bundle.getString("table");
		}

		setContentView(R.layout.iboxdisplay);
		dbEngine = this.getContextObject("DB_ENGINE");
		TextView text = (TextView) findViewById(R.id.ibox_name);
		text.setText("Ibox: " + tableName);
		text.setTextColor(Color.WHITE);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Text size for every cell, 15 if the preference is unset.
		textSize = preferences.getInt("textSize", 15);

		try
		{
			displayData(tableName, data);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
		}

		for (int i = 0; i < data.length; i++)
		{
			expandedStatus.put(data[i], false);
		}
	}

	/**
	 * Row 0 becomes the header, and rows 1 to dataSize hold one value each in order, each with the
	 * expand listener.
	 */
	public void displayData(String table, String[] result_data) throws Exception
	{
		this.table = (TableLayout) findViewById(R.id.iboxList);

		this.table.removeAllViews();

		TableRow rowTitle = new TableRow(this);
		rowTitle.setBackgroundResource(R.drawable.iboxbar);

		TextView txtTitle = new TextView(this);
		txtTitle.setTextSize(textSize);
		txtTitle.setText(columnName);
		txtTitle.setTextColor(Color.LTGRAY);
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
		rowTitle.addView(txtTitle);
		rowTitle.setBackgroundResource(R.drawable.iboxbar);

		this.table.addView(rowTitle, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		for (int i = 0; i < dataSize; i++)
		{
			TableRow row = new TableRow(this);
			row.setBackgroundColor(Color.parseColor(ROW_BACKGROUND_COLOR));

			TextView titleValue = new TextView(this);
			titleValue.setTextSize(textSize);

			this.table.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			row.addView(titleValue);

			titleValue.setTextColor(Color.BLACK);
			titleValue.setText(result_data[i]);
			titleValue.setBackgroundColor(Color.parseColor(TEXTVIEW_BACKGROUND_COLOR));
			titleValue.setGravity(Gravity.CENTER);
			titleValue.setOnClickListener(expandListener);

			// After addView the cell's params are TableRow params, which extend
			// LinearLayout.LayoutParams, so the cast holds and margins change in place.
			LinearLayout.LayoutParams mParam = (LayoutParams) titleValue.getLayoutParams();
			mParam.leftMargin = CELL_LEFT_MARGIN;
			mParam.bottomMargin = CELL_BOTTOM_MARGIN;
		}
	}

	private View.OnClickListener expandListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			String value = ((TextView) v).getText().toString();
			// Looked up by the displayed text, the same key onCreate stored. A null value shows as
			// empty text, which has no entry until its first tap, so it counts as collapsed.
			Boolean status = expandedStatus.get(value);
			if (Boolean.TRUE.equals(status))
			{
				expandedStatus.put(value, false);
				collapse(v);
			}
			else
			{
				expandedStatus.put(value, true);
				expand(v);
			}
		}

	};

	/**
	 * Each result row goes in at insertLocation + 1, right under the new header, pushing earlier
	 * rows down: results r1, r2, r3 end up as header, r3, r2, r1.
	 */
	public void displayMetaData(String table, IResultSet resultset, int insertLocation) throws Exception
	{
		// Width of the header cell in row 0, used for the blank leading cell of each inserted row
		// so detail columns start past the value column.
		int width = ((TableRow) this.table.getChildAt(0)).getChildAt(0).getWidth();

		this.table = (TableLayout) findViewById(R.id.iboxList);

		TableRow rowMetaColumnName = new TableRow(this);
		TextView rowMetaDataSerialNo = new TextView(this);

		rowMetaDataSerialNo.setWidth(width);
		rowMetaDataSerialNo.setBackgroundColor(Color.TRANSPARENT);
		rowMetaColumnName.addView(rowMetaDataSerialNo);

		rowMetaColumnName.setBackgroundResource(R.drawable.iboxbar);

		String columnNames[] = getTitles(resultset);

		titleTextViews = new TextView[columnNames.length];

		for (int i = 0; i < columnNames.length; i++)
		{
			titleTextViews[i] = new TextView(this);
			titleTextViews[i].setTextSize(textSize);
			titleTextViews[i].setText(columnNames[i]);
			titleTextViews[i].setTextColor(Color.LTGRAY);
			titleTextViews[i].setGravity(Gravity.CENTER);
			titleTextViews[i].setPadding(PADDING_LEFT, PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM);
			rowMetaColumnName.addView(titleTextViews[i]);
			rowMetaColumnName.setBackgroundResource(R.drawable.iboxbar);
		}

		this.table.addView(rowMetaColumnName, insertLocation, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		int i = 0;

		String data[] = getData(resultset);

		// data holds the result rows flattened, one value per title column
		while (i < data.length)
		{
			TableRow row = new TableRow(this);
			row.setBackgroundColor(Color.parseColor(ROW_BACKGROUND_COLOR));

			TextView values[] = new TextView[titleTextViews.length];
			this.table.addView(row, insertLocation + 1, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			TextView marginRow = new TextView(this);
			marginRow.setWidth(width);
			row.addView(marginRow);

			for (int j = 0; j < titleTextViews.length; j++)
			{
				values[j] = new TextView(this);
				values[j].setTextSize(textSize);
				row.addView(values[j]);

				values[j].setTextColor(Color.BLACK);
				// data[i + j] is column j of the current result row; with 3 titles, rows start at
				// 0, 3, 6.
				values[j].setText(data[i + j]);
				int color = Color.parseColor(TEXTVIEW_BACKGROUND_COLOR);
				values[j].setBackgroundColor(color);
				values[j].setGravity(Gravity.CENTER);

				LinearLayout.LayoutParams mParam = (LayoutParams) values[j].getLayoutParams();
				mParam.leftMargin = CELL_LEFT_MARGIN;
				mParam.bottomMargin = CELL_BOTTOM_MARGIN;

			}
			i += titleTextViews.length;
		}
	}

	/**
	 * Every child is cast to TextView, which holds for all rows this class builds.
	 */
	private int searchForIdIndex(TableRow row, String expandValue)
	{
		for (int i = 0; i < row.getChildCount(); i++)
		{
			TextView text = (TextView) row.getChildAt(i);
			if (text.getText().toString().equals(expandValue))
			{
				return i;
			}
		}
		return -1;
	}

	private int searchForSelectedTitleIndex()
	{
		for (int i = 0; i < titleTextViews.length; i++)
		{
			if (titleTextViews[i].getText().toString().equals(columnName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first row from the top with any cell whose text equals the value, or -1.
	 */
	private int findTableRowIndex(String expandValue)
	{

		int childCount = table.getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View v = table.getChildAt(i);
			if (v instanceof TableRow)
			{
				TableRow row = (TableRow) v;
				int idIndex = searchForIdIndex(row, expandValue);
				// getChildAt(-1) returns null, so a row without a match fails the instanceof test.
				Object view = row.getChildAt(idIndex);

				if (view instanceof TextView)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * On success the new rows go right below the tapped value's row; on failure the flag is reset
	 * so the next tap retries.
	 */
	private void expand(View v)
	{

		String expandValue = ((TextView) v).getText().toString();

		CSQLSelect sqlQuery = CIBoxHelper.getAllMatchingFieldValue(tableName, columnName, expandValue);

		try
		{
			IResultSet resultset = ((IDBEngine) dbEngine.getObject()).executeQuery(sqlQuery);
			int rowIndex = findTableRowIndex(expandValue);
			displayMetaData(tableName, resultset, rowIndex + 1);

		}
		catch (Exception e)
		{
			expandedStatus.put(expandValue, false);
			Log.d(TAG, e.getMessage());
		}

	}

	protected void collapse(View v)
	{
		// Plus 1 for the blank indent cell: with titles [id, type, name] and column type, the
		// value sits in cell 2.
		int titleIndex = searchForSelectedTitleIndex() + 1;
		String expandValue = ((TextView) v).getText().toString();
		int rowIndexToRemove = findTableRowIndex(expandValue) + 1;
		// Counted before the removal below, so the last pass reads past the end and gets null,
		// which the null check skips.
		int tableChildCount = table.getChildCount();
		// Removes the expansion's header, which sits directly under the value row.
		table.removeViewAt(rowIndexToRemove);

		for (int i = 0; i < tableChildCount; i++)
		{
			View myView = table.getChildAt(i);
			if (myView != null && myView instanceof TableRow)
			{
				TableRow row = (TableRow) myView;
				// The title row and value rows hold one cell, and titleIndex is at least 1, so
				// they are skipped.
				if (titleIndex < row.getChildCount())
				{
					TextView text = (TextView) row.getChildAt(titleIndex);
					if (text.getText().toString().equals(expandValue))
					{
						viewsToRemove.add(row);
					}
				}
			}
		}
		for (TableRow row : viewsToRemove) {
			table.removeView(row);
		}
		viewsToRemove.clear();
	}

	/**
	 * Column names in metadata order, 1-based, without _modelfile and timeline_id ignoring case;
	 * getData drops the same columns, so values line up with these titles.
	 */
	private String[] getTitles(IResultSet resultsetM) throws Exception
	{
		ArrayList<String> arrayListTitle = new ArrayList<String>();
		IResultSetMetaData metaData = resultsetM.getMetaData();
		int columnCount = metaData.getColumnCount();

		for (int i = 1; i <= columnCount; i++)
		{
			String columnName = metaData.getColumnName(i);
			if (!columnName.equalsIgnoreCase("_modelfile") && !columnName.equalsIgnoreCase("timeline_id"))
			{
				arrayListTitle.add(columnName);
			}
		}

		String titles[] = arrayListTitle.toArray(new String[arrayListTitle.size()]);
		return titles;
	}

	/**
	 * Flattens result rows one after another, one string per kept column; null and empty values
	 * both become a single space, so each row adds exactly one entry per title.
	 */
	private String[] getData(IResultSet resultsetM) throws Exception
	{
		ArrayList<String> arrayList = new ArrayList<String>();

		IResultSetMetaData metaData = resultsetM.getMetaData();
		int columnCount = metaData.getColumnCount();

		while (resultsetM.next())
		{
			for (int i = 1; i <= columnCount; i++)
			{
				String columnName = metaData.getColumnName(i);
				if (!columnName.equalsIgnoreCase("_modelfile") && !columnName.equalsIgnoreCase("timeline_id"))
				{
					Object resultObj = resultsetM.getObject(columnName);
					Object obj = null;
					String data = " ";
					if (resultObj != null)
					{
						obj = resultsetM.getObject(columnName).toString();
						if (obj.toString().length() != 0)
						{
							data = obj.toString();
						}
					}
					arrayList.add(data);
				}
			}
		}
		String data[] = arrayList.toArray(new String[arrayList.size()]);
		return data;
	}
}
