package selveria.c3d.android.data.property;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import selveria.c3d.android.R;

import java.util.ArrayList;

/**	
 * This is a class to retrieve and allow user to edit 
 * the properties of an CObject.
 * You should update this class once you 
 * are updating the list view for editable properties.
 * */
public class CObjectPropertyViewAdapter extends ArrayAdapter<String> {

	Context context;
	int layoutResourceId;
	boolean canEdit = false;
	boolean changeExist = false;
	boolean commitEnabled = true;
	int updatesCount = 0;
	int titleSize = 0;

	String[] titles = null;			// titles of properties
	String[] values = null;			// current values of properties
	String[] editedValues = null;	// edited values of properties
	
	int[] propertyIndices = null;	// indices expressed in int.
									// 1 means the content is changed
									// 0 means the content is not changed

	Button commitButton = null;
	Button addButton = null;

	ArrayList<Integer> indices = null;	// indices as an arrayList

	/**
	 * titles and values are parallel arrays. The caller's values array is kept as the same
	 * reference, so saveNewData writes into it.
	 */
	public CObjectPropertyViewAdapter(Context context, int layoutResourceId, String[] titles, String[] values,
			Button commitButton, Button addButton, boolean canEdit, int updatesCount) {

		super(context, layoutResourceId, titles);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.titles = titles;
		this.canEdit = canEdit;
		this.values = values;
		this.updatesCount = updatesCount;

		// initialize the editedValues and initially put all value there
		editedValues = new String[this.values.length];
		for(int i=0; i < editedValues.length; i++) {
			editedValues[i] = this.values[i];
		}	

		// set all propertyIndices to 0
		propertyIndices = new int[this.values.length];
		for (int i=0; i < propertyIndices.length; i++) {
			propertyIndices[i] = 0;
		}

		// changeExist is still false here, so commit starts enabled only when updatesCount is
		// nonzero and commitEnabled holds.
		this.commitButton = commitButton;
		this.addButton = addButton;

		// set the availability of commit button
		if((changeExist && updatesCount==0 && commitEnabled) || (!changeExist && updatesCount!=0 && commitEnabled)) {
			this.commitButton.setEnabled(true);
		}else {
			this.commitButton.setEnabled(false);
		}
		
		if(updatesCount!=0) {
			this.addButton.setText("Add ("+updatesCount+")");
		}

		// get the maximum size of titles
		for(int i=0; i < titles.length; i++) {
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
		
		// Add is disabled on every redraw, and only the text watcher turns it back on when changes
		// exist.
		addButton.setEnabled(false);
		if(updatesCount!=0) {
			addButton.setText("Add ("+updatesCount+")");
		}else {
			addButton.setText("Add");
		}

		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new DataHolder();

			// The tag, not a captured position, tells the watcher which property it edits, because
			// this row is later reused for other positions.
			TextView valueView = (TextView)row.findViewById(R.id.txtTitle2);
			// Set the index of each property.
			valueView.setTag(Integer.valueOf(position));
			if (position==0) {
				// For the name of CObject can't be changed by user here.
				valueView.setEnabled(false);
				valueView.setTextColor(Color.DKGRAY);
			}else{
				if(canEdit) {
					valueView.setEnabled(true);
				}else {
					valueView.setEnabled(false);
				}
				// Text color of the other property values
				valueView.setTextColor(Color.rgb(57, 95, 108));
			}
			
			valueView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Keeps editedValues, the change flags and both buttons in step on every edit.
				// Commit needs commitEnabled and exactly one of pending edits or a nonzero
				// updatesCount, e.g. edits pending with updatesCount 2 leaves it off.
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// The tag is read at each change so a recycled row writes to its current
					// position.
					int propertyIndex = (Integer) valueView.getTag();
					editedValues[propertyIndex] = s.toString();
					if(!values[propertyIndex].equals(editedValues[propertyIndex])) {
						valueView.setBackgroundResource(R.drawable.editted_properties_border);
						propertyIndices[propertyIndex] = 1;

						// refresh the existence of changes
						refreshUpdateStatus();
					}else {
						// The text is back at its original value, and the border marks it as
						// modified only if the index was in the last getChangedIndices result.
						if(isModified(propertyIndex)) {
							valueView.setBackgroundResource(R.drawable.modified_properties_border);
						}else {
							valueView.setBackgroundResource(R.drawable.original_properties_border);
						}
						
						propertyIndices[propertyIndex] = 0;

						// refresh the existence of changes
						refreshUpdateStatus();
					}
					
					// Disable or enable the commit button
					if((changeExist && updatesCount==0 && commitEnabled) || (!changeExist && updatesCount!=0 && commitEnabled)) {
						commitButton.setEnabled(true);
					}else {
						commitButton.setEnabled(false);
					}
					
					// Disable or enable the add button
					if (changeExist) {
						addButton.setEnabled(true);
					} else {
						addButton.setEnabled(false);
					}
				}

			});

			holder.txt1 = (TextView)row.findViewById(R.id.txtTitle1);
			holder.txt2 = valueView;

			row.setTag(holder);
		}
		else
		{
			holder = (DataHolder)row.getTag();
			holder.txt2 = (TextView)row.findViewById(R.id.txtTitle2);
			// This must be set before setText below, since setText fires the watcher, which writes
			// to the index held in this tag.
			holder.txt2.setTag(Integer.valueOf(position));	// Set the index of each property.
			if (position==0) {
				// For the name of CObject can't be changed by user here.
				holder.txt2.setEnabled(false);
				holder.txt2.setTextColor(Color.DKGRAY);
			}else{
				if(canEdit) {
					holder.txt2.setEnabled(true);
				}else {
					holder.txt2.setEnabled(false);
				}
				// Text color of the other property values
				holder.txt2.setTextColor(Color.rgb(57, 95, 108));
			}
		}

		// The width is half the longest title in ems, e.g. 13 characters give 6.
		if(titles.length != 0) {
			// Unify the white-spaces for all the titles of each segment.
			holder.txt1.setEms(titleSize / 2);
			holder.txt1.setText(titles[position]);
		}

		if(values.length!=0){
			// Shows pending edits rather than the stored values.
			holder.txt2.setText(editedValues[position]);
		}

		return row;
	}

	// refresh to see if there are changes for any of the fields of view for particular CObject.
	public void refreshUpdateStatus() {
		// Ends true at the first flagged index, otherwise false. With no properties, changeExist
		// keeps its previous value.
		for(int i=0; i < propertyIndices.length; i++) {
			if(propertyIndices[i] == 1) {
				changeExist = true;
				break;
			}else {
				changeExist = false;
			}
		}
	}

	// Return indices as an arrayList
	public ArrayList<Integer> getChangedIndices() {
		// Replaces the list on each call, and saveNewData and isModified use whatever this last
		// returned.
		indices = new ArrayList<Integer>();

		for(int i=0; i<propertyIndices.length; i++) {
			if(propertyIndices[i]==1) {
				indices.add(Integer.valueOf(i));
			}
		}
		return indices;
	}
	
	// Return the original value of the property with a specific index
	public String getOriginalValue(int index) {
		return values[index];
	}
	
	// Return the edited value of the property with a specific index
	public String getEditedValue(int index) {
		return editedValues[index];
	}
	
	// Return the edited title
	public String getEditedTitle(int index) {
		return titles[index];
	}

	// Save new data with changes (which are edited by user)
	public void saveNewData() {
		// save edited values to the current values if there are some changes.
		for(int i=0; i<indices.size(); i++) {
			// Copies only the indices from the last getChangedIndices call, so call that first.
			// propertyIndices stay set, so a later call returns the same indices.
			values[indices.get(i).intValue()] = editedValues[indices.get(i).intValue()];
		}
	}
	
	// the modification of new values
	private boolean isModified(int index) {
		return exists(index);
	}
	
	// To see whether the indices list includes the given index
	private boolean exists(int index) {
		// Before any getChangedIndices call, nothing counts as modified.
		if(indices==null) {
			return false;
		}
		for(int i=0; i<indices.size(); i++) {
			if(index==indices.get(i).intValue()) {
				return true;
			}
		}
		return false;
	}

	// Set the updates count
	public void setUpdatesCount(int newCount) {
		// The buttons pick this up only on the next getView or edit.
		updatesCount = newCount;
	}

	// Check to see if any of the field has changes
	public boolean getChangesExistence() {
		return changeExist;
	}

	// a holder class for views
	static class DataHolder
	{
		TextView txt1;
		TextView txt2;
	}

	// Set the global variable to show that commit button is available.
	public void setCommitEnabled(boolean isEnabled) {
		// Read only when an edit happens, and the button itself is not updated here.
		commitEnabled = isEnabled;
	}
}
