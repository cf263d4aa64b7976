package selveria.c3d.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

//Customized adapter for documents
public class CDocumentsAdapter extends ArrayAdapter<String>{

    Context context;
    int layoutResourceId;
    /**
     * super gets a list of its own, which backs getCount() and the displayed text. setData replaces
     * it.
     */
    public CDocumentsAdapter(Context context, int layoutResourceId, String[] values ) {
        super(context, layoutResourceId, new ArrayList<String>(Arrays.asList(values)));
        this.layoutResourceId = layoutResourceId;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater myInflater = ((Activity) context).getLayoutInflater();
        // Inflates a new row on every call instead of reusing convertView.
        convertView = myInflater.inflate(layoutResourceId, null, true);
        TextView text = (TextView) convertView.findViewById(R.id.docTitle);
        text.setText(getItem(position));

        return convertView;
    }

    //Updating the data for array adapter
    public void setData(String[] values)
    {
        clear();
        addAll(values);
    }
}
