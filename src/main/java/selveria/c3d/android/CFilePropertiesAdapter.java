/*
 * Shows five fixed property titles in rows, each beside the value at the same index in values, and
 * applies sizes stored by the text size setters. The "Shared With" row turns yellow when the user
 * status says the viewer is not the same user. setData and setUserStatus only store the new state,
 * which takes effect the next time the list calls getView.
 */
package selveria.c3d.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

//Customized adapter for file properties
public class CFilePropertiesAdapter extends ArrayAdapter<String>{

    private static final String TAG = "fileProperties";
    Context context;
    int layoutResourceId;
    boolean sameUser;
    String[] values=null;
    int propSize,valSize;
    /**
     * Passed to super, so the list always has five rows; values is indexed by the same position
     * and is expected to hold a value for each title.
     */
    static String[] titles ={"Name", "Shared With", "Permission", "Date", "Version"};
    public CFilePropertiesAdapter(Context context, int layoutResourceId, String[] values, boolean userStatus) {
        super(context, layoutResourceId, titles);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.values = values;
        this.sameUser = userStatus;
    }

    /**
     * Caches a row's two text views in the row's tag, so recycled rows skip findViewById.
     */
    static class DataHolder {
        TextView txt1;
        TextView txt2;
    }
    //Setting the title font size
    public void setPropTextSize(int propSize){
        this.propSize=propSize;
    }
    //Setting the value font size
    public void setValueTextSize(int valueSize){
        this.valSize=valueSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DataHolder holder = null;

        // A row is inflated only when the list supplies no recycled view; otherwise the holder
        // comes from the recycled row's tag.
        if(convertView == null) {

            LayoutInflater myInflater = ((Activity) context).getLayoutInflater();
            convertView = myInflater.inflate(layoutResourceId, parent, false);
            holder = new DataHolder();

            holder.txt1= (TextView) convertView.findViewById(R.id.propertiesTitle);
            holder.txt2= (TextView) convertView.findViewById(R.id.propertiesText);

            convertView.setTag(holder);
        } else {
            holder = (DataHolder) convertView.getTag();
        }

        if(titles.length!=0){
            holder.txt1.setTextSize(propSize);
            holder.txt1.setText(titles[position]);
        }

        if(values.length!=0){
            holder.txt2.setTextSize(valSize);
            holder.txt2.setText(values[position]);
        }
        //Condition for file's shared users
        if (titles[position].equalsIgnoreCase("Shared With")) {
            // Every other row is reset to transparent because a recycled view may still carry the
            // yellow set for an earlier "Shared With" row.
            if(!sameUser)
                convertView.setBackgroundColor(0xFFFFFF00);
            else
                convertView.setBackgroundColor(0);
        }
        else
            convertView.setBackgroundColor(0);

        return convertView;
    }
    //Update array adapter data
    public void setData(String[] values, boolean userStatus)
    {
        this.values = values;
        this.sameUser = userStatus;
    }
    //Update array adapter data
    public void setUserStatus(boolean userStatus)
    {
        this.sameUser = userStatus;
    }

}
