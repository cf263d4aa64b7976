/*
 * Builds and shows a list dialog of strings and passes the tapped item to registered
 * IListSelectionHandler listeners. The constructor fixes the item array and may append an ALL
 * entry. setCurrentLevel or setCurrentTextSize can add a header view showing the current value.
 * showList then attaches the items and shows the dialog, which closes on a touch outside it.
 */
package selveria.c3d.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.R;

import java.util.ArrayList;

/**
 * this class displays a popup list that holds multiple values
 * 
 *
 */
public class CListDisplay extends AlertDialog.Builder {
    
    private Context context;
    private static final String TAG = "CListDisplay";
    /**
     * The array the dialog actually shows; the constructor sets it, and both showList and the
     * click handler read it.
     */
    public String[] values = null;
    private ArrayList<IListSelectionHandler> handlers = new ArrayList<>();
    /**
     * The last string passed to setCurrentLevel or setCurrentTextSize; it is used only to build
     * the header text.
     */
    private String currentSelection;
   

    /**
     *
     * @param context
     * @param currentlevel The dialog title
     * @param values The values to show in list
     * @param allRequired to add "ALL" item if true
     */
    public CListDisplay(Context context, String currentlevel, String[] values, boolean allRequired) {
        super(context);
        this.context = context;
        String[] plainTextureValues;
        String[] valuesAndAll;
        if (!allRequired) {
            this.values = values;
        } else {
            // With allRequired, the ALL slot is filled only when exactly two values are given and
            // at least one contains the quantities suffix; otherwise a plain copy of the input is
            // shown. For example, "A_properties" and "A_quantities" give three items ending in
            // ALL, while three values give no ALL.
            plainTextureValues = new String[values.length];
            valuesAndAll = new String[values.length + 1];
            boolean isTextures = false;
            for (int i = 0; i < values.length; i++) {
                plainTextureValues[i] = values[i];
                valuesAndAll[i] = values[i];
                if(values[i].contains(IDataConstants.quantitiesTable)){
                    isTextures = true;
                }
            }

            if(isTextures && values.length == 2){
                valuesAndAll[valuesAndAll.length-1] = IDataConstants.propAndQuant;
                this.values = valuesAndAll;
            }
            else{
                this.values = plainTextureValues;
            }
        }
        this.setTitle(currentlevel);
    }

    /**
     * Show list of values
     *
     * @return true if success
     */
    public boolean showList() {
        // Returns false without building a dialog when there are no values, so callers can tell
        // that nothing was shown.
        if(values == null || values.length == 0) return false;
        if (values.length == 0) {
            Toast.makeText(context, "No List to Display", Toast.LENGTH_LONG).show();
        } else {
            // The index "which" matches the position in values, so the tapped string is looked up
            // directly; every listener is notified before the dialog is dismissed.
            this.setItems(values, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Selected pos: " + which + " value: " + values[which]);
                    fireEvent(values[which]);
                    dialog.dismiss();
                }
            });
        }

        this.create();
        this.show();
        return true;
    }


    /**
     * Overridden so that any dialog this builder creates closes when the user touches outside it.
     */
    @Override
    public AlertDialog create() {
        AlertDialog tmp = super.create();
        tmp.setCanceledOnTouchOutside(true);
        return tmp;
    }

    public void addSelectionListener(IListSelectionHandler handler) {
        handlers.add(handler);
    }

    public void removeSelectionListener(IListSelectionHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Calls handlers in the order they were registered; a handler added twice is called twice, and
     * remove takes out only one of those entries.
     */
    private void fireEvent(String selectedValue) {
        for (IListSelectionHandler handler : handlers) {
            handler.selectionPerformed(selectedValue);
        }
    }
    
    public void setCurrentLevel(String currentlevel) {
        
        // A null level leaves the dialog without a header view.
        if(currentlevel == null) return;
        String str = "<b>Current Level:</b> ";
        this.currentSelection = currentlevel;
        // Inflates a new header view on each call; setView replaces any earlier view, so the last
        // call to this method or to setCurrentTextSize decides the header.
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View currentSelectionView = factory.inflate(R.layout.custom_dialog, null);
        TextView currentSelection = (TextView) currentSelectionView.findViewById(R.id.currentselection_textview);
        currentSelection.setMovementMethod(LinkMovementMethod.getInstance());

        String temp = this.currentSelection;
        // Any level containing the <auto> marker is shown as "Auto" instead of its raw text.
        if(this.currentSelection.contains("<auto>"))
            temp = "Auto";  
        str = str + "<b><i>"+temp+"</i></b>";
        // Html.fromHtml turns the b and i tags into bold and italic styled text.
        currentSelection.setText(Html.fromHtml(str));
        currentSelection.setTextColor(getContext().getResources().getColor(R.color.black));
        this.setView(currentSelectionView);
        
    }

    /**
     * Builds the same kind of header as setCurrentLevel, but with a "Current Size" label, no null
     * check, no "Auto" substitution and the default text color.
     */
    public void setCurrentTextSize(String textsize) {
        String str = "<b>Current Size:</b> ";
        this.currentSelection = textsize;
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View currentSelectionView = factory.inflate(R.layout.custom_dialog, null);
        TextView currentSelection = (TextView) currentSelectionView.findViewById(R.id.currentselection_textview);
        currentSelection.setMovementMethod(LinkMovementMethod.getInstance());

        str = str + "<b><i>"+this.currentSelection+"</i></b>";
        currentSelection.setText(Html.fromHtml(str));
        this.setView(currentSelectionView);
       
    }

  
  
   
}
