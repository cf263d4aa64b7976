/*
 * Shows a list of named properties, each row with editable quantity, unit and description fields,
 * and tracks which of those fields differ from the values the adapter was built with. The
 * constructor keeps the original arrays, makes working copies and sets every per-field change flag
 * to 0. Text watchers on each row write typed text into the working copies, set or clear the
 * flags, recolour the field border and enable or disable the commit and add buttons. The caller
 * then collects the changed indices with the getChanged…Indices methods and must do so before the
 * matching saveNew…Data call, which copies edited values over the originals for just those
 * indices.
 */
package selveria.c3d.android.data.property;

import android.app.Activity;
import android.content.Context;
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
 * Rows are backed by the property array; every other per-row array is indexed by the same list
 * position.
 */
public class CObjectRelationalPropertyViewAdapter extends ArrayAdapter<String> 
{
	// Adapter variables
	private static final String TAG = "CObjectQuantityPropertyAdapter";
	int layoutResourceId;    
    Context context;
    String[] property = null;
    int titleSize = 0;    
    /**
     * Quantities the adapter started with, or last saved with saveNewQData; edits are compared
     * against these.
     */
    String[] quantity = null;
    /**
     * Current text of each quantity field, written by its watcher and read back when a row is
     * redrawn.
     */
    String[] editedQuantities = null;
    /**
     * One flag per row: 1 while the quantity text differs from the original, 0 otherwise.
     */
    int[] quantityIndices = null;
    /**
     * Snapshot of flagged rows, null until getChangedQuantityIndices first runs; also used to pick
     * the "modified" border.
     */
    ArrayList<Integer> qIndices = null; 
    String[] unit = null;
    String[] editedUnits = null;
    int[] unitIndices = null;
    ArrayList<Integer> uIndices = null; 
    String[] description = null;
    String[] editedDesc = null;
    int[] descIndices = null;
    ArrayList<Integer> dIndices = null; 
    Button commitButton; 
    Button addButton; 
    /**
     * True while any quantity, unit or description flag is 1, as recomputed by
     * refreshUpdateStatus.
     */
    boolean changeExist=false;
    boolean canEdit = false;
    int updatesCount = 0;
    
    /**
     * The quantity, unit and description arrays must not be null. When one is empty it is replaced
     * with single-space strings, one per property.
     */
    public CObjectRelationalPropertyViewAdapter(Context context, int layoutResourceId, 
    		int titleSize, String[] property, String[] quantity, 
    		String[] unit, String[] description,
    		Button commitButton, Button addButton, boolean canEditPropertyValues, int updatesCount) {  
        super(context, layoutResourceId, property);
        
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.property = property;
        this.quantity = quantity;
        this.unit = unit;
        this.description = description;
        this.titleSize = titleSize;
        this.commitButton = commitButton;
        this.addButton = addButton;
        this.canEdit = canEditPropertyValues;
        this.updatesCount = updatesCount;
        // changeExist is still false here, so the commit button is enabled exactly when
        // updatesCount is non-zero.
        if((changeExist == true && updatesCount == 0) || (changeExist == false && updatesCount != 0)) // Enable the commit button
        	this.commitButton.setEnabled(true);
        else
        	this.commitButton.setEnabled(false);
        
       	// With updatesCount 3 the add button reads "Add (3)"; with 0 its text is left unchanged.
       	if(updatesCount != 0)
        	this.addButton.setText("Add ("+updatesCount+")");
       	
        // Initialize Qs and clones
        if(this.quantity.length == 0) {
        	// A single space, not an empty string, is stored for each row, so a field cleared by
        	// the user still counts as changed.
        	this.quantity = new String[this.property.length];
        	for (int i = 0; i < this.quantity.length; i++) 
        		this.quantity[i] = " ";
        }
        // The working copy starts equal to the originals, so no field counts as edited until text
        // changes.
        this.editedQuantities = new String[this.quantity.length];
        for (int i = 0; i < editedQuantities.length; i++) 
            editedQuantities[i] = this.quantity[i];
        this.quantityIndices = new int[this.quantity.length];
        for (int i = 0; i < this.quantityIndices.length; i++) 
        	this.quantityIndices[i] = 0;
        
        // Initialize units and clones
        if(this.unit.length == 0) {
        	this.unit = new String[this.property.length];
        	for (int i = 0; i < this.unit.length; i++) 
        		this.unit[i] = " ";
        }
        this.editedUnits = new String[this.unit.length];
        for (int i = 0; i < editedUnits.length; i++) 
            editedUnits[i] = this.unit[i];
        this.unitIndices = new int[this.unit.length];
        for (int i = 0; i < this.unitIndices.length; i++) 
        	this.unitIndices[i] = 0;
        
        // Initialize descriptions and clones
        if(this.description.length == 0) {
        	this.description = new String[this.property.length];
        	for (int i = 0; i < this.description.length; i++) 
        		this.description[i] = " ";
        }
        this.editedDesc = new String[this.description.length];
        for (int i = 0; i < editedDesc.length; i++) 
            editedDesc[i] = this.description[i];
        this.descIndices = new int[this.description.length];
        for (int i = 0; i < this.descIndices.length; i++) 
        	this.descIndices[i] = 0;
    }  
    /**
     * Both buttons are disabled on every redraw; they are turned on again only by the watchers'
     * checks, which also run when setText at the end fills the fields.
     */
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) 
    {  
        View row = convertView; 
        final DataHolder holder;
        
        // Disable add button 
        addButton.setEnabled(false);
        // Updates the add button label here as well, because setUpdatesCount does not touch the
        // buttons itself.
        if(updatesCount != 0)
        	addButton.setText("Add ("+updatesCount+")");
        else
           	addButton.setText("Add");

        // Disable commit button
        commitButton.setEnabled(false);
        // A new row gets its watchers once; a recycled row keeps the watchers it was created with.
        if(row == null)  
        {  
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();  
            row = inflater.inflate(layoutResourceId, parent, false);  
              
            holder = new DataHolder();  
            final TextView quantityTxt = (TextView)row.findViewById(R.id.qtyValue);
            // Watchers read the row position from this tag, not from a captured variable, so
            // re-tagging a recycled row points its watcher at the new position.
            quantityTxt.setTag(position);
            final TextView unitTxt = (TextView)row.findViewById(R.id.unitValue);
            unitTxt.setTag(position);
            final TextView descTxt = (TextView)row.findViewById(R.id.descriptionValue);
            descTxt.setTag(position);
            if(canEdit){
            	 quantityTxt.setEnabled(true);
                 unitTxt.setEnabled(true);
                 descTxt.setEnabled(true);
            }
            else{
            	quantityTxt.setEnabled(false);
                unitTxt.setEnabled(false);
                descTxt.setEnabled(false);
            }
            // Compares the new quantity text with the original and keeps the flag, border and both
            // buttons in step with it.
            quantityTxt.addTextChangedListener(new TextWatcher()
            {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					int tag = (Integer) quantityTxt.getTag();
					editedQuantities[tag] = s.toString();
					
					// Compare quantity value with original value
					if (!quantity[tag].equals(editedQuantities[tag])) 
					{
						// Marks a field that now differs from its original.
						quantityTxt.setBackgroundResource(R.drawable.editted_properties_border);
						quantityIndices[tag] = 1;
						refreshUpdateStatus();
					}
					else
					{
						// The text matches the original again. If this row was in the last
						// collected change list, the modified border is used; otherwise the
						// original border.
						if(isQuantityModified(tag))
							quantityTxt.setBackgroundResource(R.drawable.modified_properties_border);
						else
							quantityTxt.setBackgroundResource(R.drawable.original_properties_border);
						quantityIndices[tag] = 0;
						refreshUpdateStatus();
					}
					// Enabled when exactly one of changeExist and updatesCount != 0 holds. With an
					// edit and 0 updates it is on; with no edit and 2 updates it is on; with an
					// edit and 2 updates it is off.
					if((changeExist == true && updatesCount == 0) || (changeExist == false && updatesCount != 0)) // Enable the commit button
			        	commitButton.setEnabled(true);
			        else
			        	commitButton.setEnabled(false);
					
					// Adding is allowed only while at least one field differs from its original.
					if(changeExist)
			        	addButton.setEnabled(true);
					else
						addButton.setEnabled(false);
				}
            	
            });
            // Same logic as the quantity watcher, for units.
            unitTxt.addTextChangedListener(new TextWatcher()
            {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					int tag = (Integer) unitTxt.getTag();
					editedUnits[tag] = s.toString();
					
					// Compare unit value with original value
					if (!unit[tag].equals(editedUnits[tag])) 
					{
						unitTxt.setBackgroundResource(R.drawable.editted_properties_border);
						unitIndices[tag] = 1;
						refreshUpdateStatus();
					}
					else
					{
						if(isUnitModified(tag))
							unitTxt.setBackgroundResource(R.drawable.modified_properties_border);
						else
							unitTxt.setBackgroundResource(R.drawable.original_properties_border);
						unitIndices[tag] = 0;
						refreshUpdateStatus();
					}
					
					if((changeExist == true && updatesCount == 0) || (changeExist == false && updatesCount != 0)) // Enable the commit button
			        	commitButton.setEnabled(true);
			        else
			        	commitButton.setEnabled(false);
					
					if(changeExist)
			        	addButton.setEnabled(true);
					else
						addButton.setEnabled(false);
				}
            	
            });
            // Same logic as the quantity watcher, for descriptions.
            descTxt.addTextChangedListener(new TextWatcher()
            {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					int tag = (Integer) descTxt.getTag();
					editedDesc[tag] = s.toString();
					
					// Compare description value with original value
					if (!description[tag].equals(editedDesc[tag])) 
					{
						descTxt.setBackgroundResource(R.drawable.editted_properties_border);
						descIndices[tag] = 1;
						refreshUpdateStatus();
					}
					else
					{
						if(isDescModified(tag))
							descTxt.setBackgroundResource(R.drawable.modified_properties_border);
						else
							descTxt.setBackgroundResource(R.drawable.original_properties_border);
						descIndices[tag] = 0;
						refreshUpdateStatus();
					}
					
					if((changeExist == true && updatesCount == 0) || (changeExist == false && updatesCount != 0)) // Enable the commit button
			        	commitButton.setEnabled(true);
			        else
			        	commitButton.setEnabled(false);
					
					if(changeExist)
			        	addButton.setEnabled(true);
					else
						addButton.setEnabled(false);
				}
            	
            });
            
            holder.objectName = (TextView)row.findViewById(R.id.name);  
            holder.objectQuantity = quantityTxt; 
            holder.objectUnit = unitTxt; 
            holder.objectDescription = descTxt; 
            // The holder stored on the row lets a recycled row skip inflation and listener setup.
            row.setTag(holder);  
        }  
        else  
        {  
            // Re-fetches the three fields and re-tags them with the new position so their existing
            // watchers update the right array slots.
            holder = (DataHolder)row.getTag(); 
            holder.objectQuantity = (TextView)row.findViewById(R.id.qtyValue);
            holder.objectQuantity.setTag(position);
            holder.objectUnit = (TextView)row.findViewById(R.id.unitValue);
            holder.objectUnit.setTag(position);
            holder.objectDescription = (TextView)row.findViewById(R.id.descriptionValue);
            holder.objectDescription.setTag(position);
            
            if(canEdit){
            	 holder.objectQuantity.setEnabled(true);
                 holder.objectUnit.setEnabled(true);
                 holder.objectDescription.setEnabled(true);
            }
            else{
            	holder.objectQuantity.setEnabled(false);
                holder.objectUnit.setEnabled(false);
                holder.objectDescription.setEnabled(false);
            }
        }  
          
        // Fields show the edited values, so text typed earlier survives scrolling. These setText
        // calls fire the watchers, which recompute flags and buttons for this position.
        holder.objectName.setText(property[position]);  
        holder.objectQuantity.setText(this.editedQuantities[position]);
        holder.objectUnit.setText(this.editedUnits[position]);
        holder.objectDescription.setText(this.editedDesc[position]);
        return row;
    }
	
	/**
	 * Caches a row's views so they are not looked up again on every redraw.
	 */
	static class DataHolder  
    {  
        TextView objectName;
        // Qs
        TextView objectQuantity;
        // Unit
        TextView objectUnit;
        // Description
        TextView objectDescription;
    } 
	/*
	 * Check whether any quantity, unit or description is currently edited
	 */
	public void refreshUpdateStatus(){
		// Scans quantities, then units, then descriptions, and stops at the first flag set to 1.
		// If none is set, changeExist becomes false.
		for(int i=0;i<quantityIndices.length;i++){
			if(quantityIndices[i]==1){
				changeExist=true;
				return;
			}
		}
		for(int i=0;i<unitIndices.length;i++){
			if(unitIndices[i]==1){
				changeExist=true;
				return;
			}
		}
		for(int i=0;i<descIndices.length;i++){
			if(descIndices[i]==1){
				changeExist=true;
				return;
			}
		}
		changeExist=false;
	}
	
	/**
	 * Returns the property name at that position; names are never edited here.
	 */
	public String getEditedTitle(int position) 
    {  
        return property[position];
    }
	
	/**
	 * Builds a new list of the flagged quantity rows and stores it in qIndices, replacing the
	 * previous snapshot. For flags {0,1,0,1} it returns [1, 3].
	 */
	public ArrayList<Integer> getChangedQuantityIndices()
	{
		qIndices = new ArrayList<Integer>();
		for(int i=0;i<this.quantityIndices.length;i++)
		{
			if(this.quantityIndices[i]==1){
				qIndices.add(i);
			}
		}
		return qIndices;
	}
	
	public String getOriginalQValue(int id)
	{
		return this.quantity[id];
	}
	
	public String getEditedQValue(int id)
	{
		return this.editedQuantities[id];
	}
	/**
	 * Reads qIndices, so getChangedQuantityIndices must run first. Copying edited values over the
	 * originals makes later equality checks treat them as unchanged. The flags themselves are left
	 * as they are.
	 */
	public void saveNewQData(){
		for(int i=0;i<qIndices.size();i++){
			int index = qIndices.get(i);
			quantity[index] = editedQuantities[index];
		}
		
	}
	
	private boolean isQuantityModified(int tag) 
	{ 
	  return qExists(tag);
	}
	/**
	 * Linear search of the last snapshot; false when no snapshot has been taken yet.
	 */
	private boolean qExists(int index)
	{
		if(qIndices == null)
			return false;
		for(int i=0; i < qIndices.size(); i++)
			if(index == qIndices.get(i)) return true;
		return false;
	}
	
	/**
	 * Same as getChangedQuantityIndices, for units; the result is stored in uIndices.
	 */
	public ArrayList<Integer> getChangedUnitIndices()
	{
		uIndices = new ArrayList<Integer>();
		for(int i=0;i<this.unitIndices.length;i++)
		{
			if(this.unitIndices[i]==1){
				uIndices.add(i);
			}
		}
		return uIndices;
	}
	
	public String getOriginalUValue(int id)
	{
		return this.unit[id];
	}
	
	public String getEditedUValue(int id)
	{
		return this.editedUnits[id];
	}
	/**
	 * Requires getChangedUnitIndices to have run first, since it iterates uIndices.
	 */
	public void saveNewUData(){
		for(int i=0;i<uIndices.size();i++){
			int index = uIndices.get(i);
			unit[index] = editedUnits[index];
		}
		
	}
	
	private boolean isUnitModified(int tag) 
	{ 
	  return uExists(tag);
	}
	/**
	 * Linear search of the last unit snapshot; false when uIndices is null.
	 */
	private boolean uExists(int index)
	{
		if(uIndices == null)
			return false;
		for(int i=0; i < uIndices.size(); i++)
			if(index == uIndices.get(i)) return true;
		return false;
	}
	
	/**
	 * Same as getChangedQuantityIndices, for descriptions; the result is stored in dIndices.
	 */
	public ArrayList<Integer> getChangedDescIndices()
	{
		dIndices = new ArrayList<Integer>();
		for(int i=0;i<this.descIndices.length;i++)
		{
			if(this.descIndices[i]==1){
				dIndices.add(i);
			}
		}
		return dIndices;
	}
	
	public String getOriginalDValue(int id)
	{
		return this.description[id];
	}
	
	public String getEditedDValue(int id)
	{
		return this.editedDesc[id];
	}
	/**
	 * Requires getChangedDescIndices to have run first, since it iterates dIndices.
	 */
	public void saveNewDData(){
		for(int i=0;i<dIndices.size();i++){
			int index = dIndices.get(i);
			description[index] = editedDesc[index];
		}
		
	}
	
	private boolean isDescModified(int tag) 
	{ 
	  return dExists(tag);
	}
	/**
	 * Linear search of the last description snapshot; false when dIndices is null.
	 */
	private boolean dExists(int index)
	{
		if(dIndices == null)
			return false;
		for(int i=0; i < dIndices.size(); i++)
			if(index == dIndices.get(i)) return true;
		return false;
	}
	
	/**
	 * Only stores the count. The button label and commit state change on the next getView call or
	 * field edit.
	 */
	public void setUpdatesCount(int updatesCount){
		this.updatesCount = updatesCount;
	}
}
