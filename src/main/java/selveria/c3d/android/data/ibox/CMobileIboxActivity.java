package selveria.c3d.android.data.ibox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

/**
 * Shows the distinct rows of the ibox table named by the "iboxName" extra as a grid. Tapping a
 * heading selects that column and offers "Sort by" and "Group by".
 */
public class CMobileIboxActivity extends C3DBaseAppActivity {
	private IContextObject dbEngine;
	private String columnSelected;
	/**
	 * This caps cell values, not rows. Each row adds one value per displayed column, so with 5
	 * displayed columns 5000 entries are 1000 rows.
	 */
	private static final int maximumDisplayedEntries = 5000;
    private TableLayout table;
    private static final String TAG = "CMobileIboxActivity";
    private int cellLeftMargin = 2;
    private int cellBottomMargin = 4;
    private String rowBackgroundColor = "#454545";
    private String textViewBackgroundColor = "#FFFFFF";

    // Represent how many pixels on the Left Right bottom to clear of
    // the text without touching its boundary
    private int paddingLeft = 5;
    private int paddingTop = 0;
    private int paddingRight = 5;
    private int paddingBottom = 0;
    
    CListDisplay tableFunctions;
    
    /* Zoom */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;
    PointF oldDistance = new PointF();
    
    // text size
    int textSize = 15;
    
    // track table name
    String tablename = null;

    // no usage of multiple pointers
    float[] x = new float[2]; //2 points.
    float[] y = new float[2];
    String[] pointerAction = new String[2]; //2 points	
    
 // Data needed to track the current screen being displayed
	// This will be used for Google Analytics tracking hierarchy
 	public static String SCREEN_NAME = "selveria.c3d.android.data.ibox.CMobileIboxActivity";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iboxdisplay);
		// getIboxData casts this object's getObject() to IDBEngine for every query.
		dbEngine = getContextObject("DB_ENGINE");
		// Read the ibox name from the intent extras
		Bundle bundle =getIntent().getExtras();
		if(bundle != null)
		{
			tablename = bundle.getString("iboxName");
			Log.d(TAG, "tablename is: " + tablename);
			TextView tv = (TextView) findViewById(R.id.ibox_name);
			tv.setText("Ibox: " + tablename);
			tv.setTextColor(Color.WHITE);
			
			// get text size from preferences
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The fallback matches the field's default of 15.
			textSize = sharedPrefs.getInt("textSize", 15);
			
			// fetch and display the ibox contents
			try{
				// A null select queries the whole table with no ordering.
				IResultSet myr = getIboxData(tablename, null);
				displayIboxData(tablename, myr);
			}
			catch (Exception ex){
				Log.e(TAG, "Error creating ibox", ex);
				Toast.makeText(this, "Error loading ibox", Toast.LENGTH_LONG).show();
			}
			
	    }
		
		
		// create this list and attach other actions to the listener
		tableFunctions = new CListDisplay(this, null, new String[] { "Sort by", "Group by"}, false);
		
		tableFunctions.addSelectionListener(new IListSelectionHandler(){

			@Override
			public void selectionPerformed(String selection) {
				if(selection.equalsIgnoreCase("Sort by")){
					
					try {
						// columnSelected is set when a heading is tapped, before the list is
						// shown. It holds the heading text, which is the column name.
						CSQLSelect sql = CIBoxHelper.sort(columnSelected);
						
						// fetch ibox contents sorted by selected column
						IResultSet myr = getIboxData(tablename, sql);
						displayIboxData(tablename, myr);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.getMessage());
					}

				}
				else if(selection.equalsIgnoreCase("Group by"))
				{
					try {
						CSQLSelect sql = new CSQLSelect();
						// getIboxData sets distinct as well, so every ibox query returns distinct
						// rows.
						sql.setDistinct(true);
						// fetch distinct ibox contents
						IResultSet myr = getIboxData(tablename, sql);
						executeGrouping(myr);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.getMessage());
					}
										
				}
				
			}
			
		});
	}

	/**
	 * A screen view hit is sent each time the activity becomes visible. dispatchLocalHits then
	 * pushes any queued hits.
	 */
	@Override
    public void onStart() {
        super.onStart();

        // Get a tracker and set the screen name
        Tracker tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
        tracker.setScreenName(SCREEN_NAME);
        // Send a screen view hit
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // dispatch the pending local hits
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
	
	/**
	 * Collects the values of columnSelected once each, in order of first appearance, and opens
	 * CExpandalbeTable. The values, the column name and the table name are passed as extras.
	 * contains() scans the whole list, so the cost grows with the square of the number of distinct
	 * values. Failures are only logged.
	 */
	public void executeGrouping(IResultSet myr) 
	{
		// ArrayList to store the distinct entries
		ArrayList<String> arrResultData = new ArrayList<String>();
		try 
		{
			while(myr.next())
			{
				String curr_str =  myr.getString(columnSelected);
				
				// search through the arraylist first to get the distinct names
				if(arrResultData.contains(curr_str) == false)
					arrResultData.add(curr_str);
			}
			
			// open the grouped table with the distinct values of the selected column
			Intent myintent = new Intent(CMobileIboxActivity.this, CExpandalbeTable.class); 
			Bundle mBundle = new Bundle();
			String[] myStrArray = new String[arrResultData.size()];
			int index = 0;
			for(String s : arrResultData){
				myStrArray[index] = s;
				index++;}
			mBundle.putStringArray("result_data", myStrArray);
			mBundle.putString("column", columnSelected);
			mBundle.putString("table", tablename);
			myintent.putExtras(mBundle);
			startActivity(myintent);
				
		} 
		catch (Exception ex) 
		{
			Log.d(TAG, ex.getMessage());
		}
	}
	/**
	 * The given select is changed in place: the table is added as its FROM source and distinct is
	 * forced on. Identical rows therefore show only once.
	 */
	public IResultSet getIboxData(String tablename, CSQLSelect sql) throws Exception
	{
		CSQLTableSourceString tablesource = new CSQLTableSourceString(tablename);
		if(sql == null)
			sql = new CSQLSelect();
		
		sql.addFrom(tablesource);
		sql.setDistinct(true);
		
		return ((IDBEngine) dbEngine.getObject()).executeQuery(sql);
	}

	/**
	 * Rebuilds the grid: one heading row, then one row per displayed record, limited by
	 * maximumDisplayedEntries.
	 */
	public void displayIboxData(String tablename, IResultSet myr) throws Exception
	{
		IResultSetMetaData rsmd = myr.getMetaData();
		int columnsNumber = rsmd.getColumnCount(); 
		table = (TableLayout)findViewById(R.id.iboxList);
		
		// Clearing first makes a re-sort replace the grid instead of adding a second copy below
		// it.
		table.removeAllViews();
		
		// add table headings
		TableRow tableRow = new TableRow(this); 
		// Add custom background for all headings
		tableRow.setBackgroundResource(R.drawable.iboxbar);
		
		// init cell array for headers
		TextView[] cells = new TextView[columnsNumber];
		// The same two columns are skipped in getIboxData(IResultSet), so both lists must stay in
		// step. For example, 7 columns with both present give displayCols = 5 values per row.
		int removedColumns = 0;

		for (int i = 1; i <= columnsNumber; i++) 
		{
			// Cells are indexed by column position, so a hidden column leaves an unused TextView
			// in its slot.
			cells[i-1] = new TextView(this);
			
			final String columnName = rsmd.getColumnName(i);
			// do not show tables for _modelfile and timeline_id
			if (columnName.equalsIgnoreCase("_modelfile") || 
				columnName.equalsIgnoreCase("timeline_id"))
			{
				removedColumns++;
				continue; 
			}
			cells[i-1].setTextSize(textSize);
			cells[i-1].setText(rsmd.getColumnName(i));
			
			// Make the text custom gray
			cells[i-1].setTextColor(Color.LTGRAY);
			// Center the text
			cells[i-1].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		    
            cells[i-1].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			
			// clicking a heading selects its column and shows the table functions
			cells[i-1].setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						tableFunctions.showList();
						// The heading text is used later as the column name for sorting and
						// grouping.
						columnSelected = ((TextView)v).getText().toString();
					}
				});
			
			tableRow.addView(cells[i-1]);
			tableRow.setBackgroundResource(R.drawable.iboxbar);
		}
		
		table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 
				TableLayout.LayoutParams.WRAP_CONTENT));
		
		// first store the entire data into a string arraylist
		// then in a loop display displayCols strings of the arraylist in
		// each row of textview
		
		ArrayList<String> arrResultData = getIboxData(myr);
		
		int totRows = 0, rowstoDisplay = 0;
		boolean printMessage = false;
		if(arrResultData.size() > maximumDisplayedEntries)
		{
			// just display the first 5000 entries
			rowstoDisplay = maximumDisplayedEntries;
			printMessage = true;	
		}
		else
			rowstoDisplay = arrResultData.size();
		
		int displayCols = columnsNumber - removedColumns;
		TextView[] myTextViewArr = new TextView[displayCols]; // store max num items to a row as displayCols
		// Each pass uses the values at totRows to totRows + displayCols - 1, which is one record.
		// The list always holds a whole number of records, so a full row is available.
		for(totRows = 0; totRows < rowstoDisplay; totRows+=displayCols)
		{
			tableRow = new TableRow(this);
			tableRow.setBackgroundColor(Color.parseColor(rowBackgroundColor));
			table.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 
					TableLayout.LayoutParams.WRAP_CONTENT));
			for(int jj = 0; jj < myTextViewArr.length; jj++)
			{
				myTextViewArr[jj] = new TextView(this);
				myTextViewArr[jj].setTextSize(textSize);
				// The view must be added first. Until then getLayoutParams() returns null, and
				// adding it to a TableRow gives it LinearLayout-compatible params.
				tableRow.addView(myTextViewArr[jj]);
				
				// set text color to black
				myTextViewArr[jj].setTextColor(Color.BLACK);
				myTextViewArr[jj].setText(arrResultData.get(jj + totRows));
				int textViewBGColor = Color.parseColor(textViewBackgroundColor);
				myTextViewArr[jj].setBackgroundColor(textViewBGColor);
				
				// Do the alignment here
				myTextViewArr[jj].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				
				// create the margins here
				LinearLayout.LayoutParams relLayoutParams = (LinearLayout.LayoutParams)myTextViewArr[jj].getLayoutParams();
				relLayoutParams.leftMargin = cellLeftMargin;
				relLayoutParams.bottomMargin = cellBottomMargin;
			}
		}
		if(printMessage == true)
			Toast.makeText(this, "Not All Data Is Displayed Due To Memory", Toast.LENGTH_LONG).show();
	}
	
	// retrieve data from ibox
	private ArrayList<String> getIboxData(IResultSet myr) throws Exception
	{
		// store the values of all displayed columns, row after row,
		// in a single string arraylist
		int columnsNumber;
		// Returns the displayed column values of every record, flattened record after record. A
		// blank or null value becomes a single space, so every cell keeps its place.
		ArrayList<String> arrResultData = new ArrayList<String>();
		IResultSetMetaData rsmd = myr.getMetaData();
		columnsNumber = rsmd.getColumnCount(); 
		boolean eitheroneavailable = true; 
		// The result set starts before its first row: step onto it, and an empty table gives no values.
		if(!myr.next())
			return arrResultData;
		do
		{
			eitheroneavailable = false;
			// collect one row 
			for(int i = 1 ; i <= columnsNumber; i++) 
			{ 
			    String columnName = rsmd.getColumnName(i);
			    if (columnName.equalsIgnoreCase("_modelfile") || 
						columnName.equalsIgnoreCase("timeline_id")) 
			    {
			    	continue; 
			    }
			    String value = " "; 
			    if(myr.getObject(columnName) != null)
			    	value =  myr.getObject(columnName).toString().length() == 0 ? " " : myr.getObject(columnName).toString();
			    
			    arrResultData.add(value);
			}
			if(myr.next())
				eitheroneavailable = true;
		}while(eitheroneavailable == true);
		
		return arrResultData;
	}
}
