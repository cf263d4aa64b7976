package selveria.c3d.android.data.property;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import selveria.c3d.android.R;

/**	
 * This is a class to retrieve and display
 * all properties of an CObject.
 * You should update this class once you 
 * are updating the list view for all 
 * properties.
 * */
public class CObjectAllPropertyViewAdapter extends ArrayAdapter<String> {
	private static final String TAG = "CObjectAllPropertyViewAdapter";

	Context context;
	int layoutResourceId;
	int titleSize = 0;

	String[] titles = null;	// titles of properties
	String[] values = null;	// values of properties

	/**
	 * Titles and values are parallel arrays: row i shows titles[i] beside values[i]. The row count
	 * comes from titles.
	 */
	public CObjectAllPropertyViewAdapter(Context context, int layoutResourceId, String[] titles, String[] values) {
		super(context, layoutResourceId, titles);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.titles = titles;
		this.values = values;
		
		// get the maximum size of titles
		for(int i=0; i < titles.length; i++) {
			// titleSize ends as the longest title length, e.g. titles of 4 and 11 characters give
			// 11. No title may be null.
			int currentSize = titles[i].length();
			if (currentSize > titleSize) {
				titleSize = currentSize;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DataHolder holder = null;

		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DataHolder();
			holder.txt1 = (TextView)row.findViewById(R.id.txtTitle1);
			holder.txt2 = (TextView)row.findViewById(R.id.txtTitle2);
			// Value fields are styled and disabled once per inflated row, and recycled rows keep
			// that state.
			holder.txt2.setBackgroundResource(R.drawable.original_properties_border);
			holder.txt2.setEnabled(false);	// Set all the properties as uneditable
			
			row.setTag(holder);
		}
		else
		{
			holder = (DataHolder)row.getTag();
		}

		// The width is half the longest title in ems, e.g. 11 characters give 5, so titles line up
		// across rows.
		if(titles.length != 0) {
			// Unify the white-spaces for all the titles of each segment.
			holder.txt1.setEms(titleSize / 2);
			holder.txt1.setText(titles[position]);
		}

		if(values.length!=0){
			holder.txt2.setText(values[position]);
		}

		return row;
	}

	// a holder class for views
	static class DataHolder
	{
		TextView txt1;
		TextView txt2;
	}
}
