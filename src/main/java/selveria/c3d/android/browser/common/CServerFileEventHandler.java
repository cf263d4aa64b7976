/*
 * Shows cloud shared files as server table rows and marks each as NEW or REVISED against the
 * last-update time kept in the default shared preferences. The adapter and this handler share one
 * list, so updateDirectory refreshes the table by refilling that list in place and notifying the
 * adapter. updateDirectory also loads lastUpdated, moves recently revised files to the front and
 * needs setListAdapter to have been called first. getView reads lastUpdated for each file, so rows
 * with files are drawn only after updateDirectory has run.
 */
package selveria.c3d.android.browser.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import selveria.c3d.android.R;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Handles the events for the customized ListAdapter from the server
 */
public class CServerFileEventHandler {
    /**
     * The TableRow constructor hands this same list to ArrayAdapter, so it is cleared and refilled
     * rather than replaced.
     */
    private ArrayList<CCloudSharedFile> dataSource;
    private final Context context;
    private TableRow tableRow;
    /**
     * Date(0) stands for no stored timestamp; both the badges and the reordering are turned off
     * for it.
     */
    private Date lastUpdated;
    private static String AUTHOR = "Author: ";
    private static String OPEN = "Open";

    public CServerFileEventHandler(Context context) {
        this.context = context;
        dataSource = new ArrayList<CCloudSharedFile>();
    }

    /**
     * Sets the custom list adapter for this dynamic file handler
     */
    public void setListAdapter(TableRow tableRow) {
        this.tableRow = tableRow;
    }

    /**
     * Custom list adapter for the server file table; rows reuse their views through a ViewHolder.
     */
    public class TableRow extends ArrayAdapter<CCloudSharedFile> {

        public TableRow() {
            super(context, R.layout.server_tablerow, dataSource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            // The entry may be null; the view is still inflated and returned, just left unfilled.
            CCloudSharedFile file = dataSource.get(position);

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.server_tablerow, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) view.findViewById(R.id.name_view);
                viewHolder.size = (TextView) view.findViewById(R.id.size_view);
                viewHolder.author = (TextView) view.findViewById(R.id.author_view);
                viewHolder.permission = (TextView) view.findViewById(R.id.permission_view);
                viewHolder.date = (TextView) view.findViewById(R.id.date_view);
                viewHolder.isNew = (TextView) view.findViewById(R.id.new_view);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Recycled rows may carry earlier state, so colors are reset each time, and isNew's
            // visibility is set on every branch below.
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.size.setTextColor(Color.BLACK);
            viewHolder.permission.setTextColor(Color.BLACK);
            viewHolder.date.setTextColor(Color.BLACK);
            viewHolder.author.setTextColor(Color.BLACK);

            if (file != null) {
                viewHolder.size.setText(file.getSizeInMB());

                if (file.getDescription() != null) {
                    viewHolder.name.setText(file.getDescription() + ":  " + file.getName());
                } else {
                    viewHolder.name.setText(file.getName());
                }
                viewHolder.author.setText(AUTHOR + file.getAuthorName());
                viewHolder.permission.setText(file.getProjectRole());
                // Prints day, short month name, year, 12-hour time with an AM/PM marker and the
                // time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a z");
                viewHolder.date.setText(sdf.format(file.getLatestRevisionDate()));

                // Creation is checked first, so a file created and also revised after lastUpdated
                // shows NEW; one created before but revised after shows REVISED.
                if (file.getCreatedDate().after(lastUpdated) && !lastUpdated.equals(new Date(0))) {
                    setNew(viewHolder);
                    viewHolder.isNew.setVisibility(View.VISIBLE);
                } else if (file.getLatestRevisionDate().after(lastUpdated)
                        && !lastUpdated.equals(new Date(0))) {
                    setRevised(viewHolder);
                    viewHolder.isNew.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.isNew.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Returns a Cloud File object given the location in the data list that matches what the user
     * just clicked
     * @param location Where the selection can be found in the directory
     * @return the cloud file at that position, or null if the position is out of range
     */
    public CCloudSharedFile getData(int location) {
        // With three entries, location 3 fails the first test and -1 the second, and both return
        // null.
        if (location > dataSource.size() - 1 || location < 0) {
            return null;
        }
        return dataSource.get(location);
    }

    /**
     * Updates the directory view to match what is actually in the cloud.
     */
    public void updateDirectory(ArrayList<CCloudSharedFile> content) {
        if (!dataSource.isEmpty()) {
            dataSource.clear();
        }
        SharedPreferences app_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value the default 0 gives Date(0), which disables the NEW and REVISED
        // marks.
        long timestampLong = app_prefs.getLong(CAndroidBrowserActivity.DATE_LAST_UPDATED, 0);
        lastUpdated = new Date(timestampLong);
        ArrayList<CCloudSharedFile> sortedFiles = sortFiles(content);
        for (CCloudSharedFile data : sortedFiles) {
            dataSource.add(data);
        }
        // tableRow is null until setListAdapter is called, so that call must come first.
        tableRow.notifyDataSetChanged();
    }

    // Moves files revised since the last update to the front, keeping their relative order
    private ArrayList<CCloudSharedFile> sortFiles(ArrayList<CCloudSharedFile> listofFiles) {
        if (listofFiles != null && !listofFiles.isEmpty()) {
            ArrayList<CCloudSharedFile> list = new ArrayList<CCloudSharedFile>();
            ArrayList<CCloudSharedFile> updateList = new ArrayList<CCloudSharedFile>();
            CCloudSharedFile temp;
            for (int i = 0; i < listofFiles.size(); i++) {
                temp = listofFiles.get(i);
                // For [A, B, C, D] with B and D revised after lastUpdated, updateList is [B, D]
                // and list is [A, C]; inserting D then B at index 0 gives [B, D, A, C].
                if (temp.getLatestRevisionDate().after(lastUpdated)
                        && !lastUpdated.equals(new Date(0))) {
                    updateList.add(temp);
                } else {
                    list.add(temp);
                }
            }
            if (!updateList.isEmpty()) {
                for (int i = updateList.size() - 1; i >= 0; i--) {
                    list.add(0, updateList.get(i));
                }
            }
            return list;
        } else {
            // A null or empty list is returned unchanged.
            return listofFiles;
        }
    }

    private void setRevised(ViewHolder itemViewHoling) {
        // getView shows or hides this label on its own; these helpers set only its text and color.
        itemViewHoling.isNew.setText("REVISED!");
        itemViewHoling.isNew.setTextColor(Color.BLUE);
    }

    private void setNew(ViewHolder itemViewHoling) {
        itemViewHoling.isNew.setText("NEW!");
        itemViewHoling.isNew.setTextColor(Color.RED);
    }

    /**
     * Matches the text "description: name" with one space after the colon, ignoring case, and
     * returns the first matching index, or -1 when none matches.
     */
    public int getFilePosition(String queryString) {
        for (int i = 0; i < dataSource.size(); i++) {
            CCloudSharedFile file = dataSource.get(i);
            String resultName = file.getDescription() + ": " + file.getName();

            if (resultName.equalsIgnoreCase(queryString)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Holds the views of a row so they are not looked up again when the row is reused.
     */
    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView author;
        TextView size;
        TextView permission;
        TextView isNew;
    }
}
