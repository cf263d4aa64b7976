/*
 * Shows each About string in one black text view per row. The font size depends on length: strings
 * over 50 characters use size 12, and shorter ones use 20. The text views are reached through a
 * holder stored in the row's tag, so recycled rows reuse them.
 */
package selveria.c3d.android.about;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import selveria.c3d.android.R;

/*
    Custom adapter for About text
 */
public class CAboutViewAdapter extends ArrayAdapter<String> {
    private static final String TAG = "CAboutViewAdapter";
    Context context;
    int layoutResourceId;
    String[] titles = null;

    public CAboutViewAdapter(Context context, int layoutResourceId, String[] titles) {
        super(context, layoutResourceId, titles);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.titles = titles;
    }

    /**
     * Kept in the row's tag so a recycled row's text view is reused without another findViewById.
     */
    static class DataHolder {
        TextView txt1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataHolder holder = null;

        // Inflated only when there is no recycled row; otherwise the holder comes from the tag.
        if (convertView == null) {
            LayoutInflater myInflater = ((Activity) context).getLayoutInflater();
            convertView = myInflater.inflate(layoutResourceId, parent, false);
            holder = new DataHolder();
            holder.txt1 = (TextView) convertView.findViewById(R.id.aboutText);
            convertView.setTag(holder);

        } else {
            holder = (DataHolder) convertView.getTag();
        }

        if (titles.length != 0) {
            String str = titles[position];
            holder.txt1.setTextColor(Color.BLACK);
            // For example, a 60-character string is drawn at size 12, while one of exactly 50
            // characters stays at 20.
            if (str.length() > 50) {
                holder.txt1.setTextSize(12);
                holder.txt1.setText(str);
            } else {
                holder.txt1.setTextSize(20);
                holder.txt1.setText(str);
            }

        }

        return convertView;
    }
}
