package selveria.c3d.android.browser.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import selveria.c3d.android.R;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles the events for the customized ListAdapter from CAndroidBrowserActivity
 */
public class CFileEventHandler implements OnClickListener {

    /**
     * Used by the home button: the external storage directory plus "/c3dDirectory", where the
     * one-argument constructor starts.
     */
    public static String HOME_DIR = Environment.getExternalStorageDirectory().getPath() + "/c3dDirectory";
    private ArrayList<String> mDataSource;
    private final CAndroidFileManager mFileMang;
    private final Context mContext;
    private TableRow mDelegate;
    private TextView mPathLabel;

    /**
     * Starts in the c3dDirectory folder of the external storage.
     */
    public CFileEventHandler(Context context, CAndroidFileManager fileManager) {
        mContext = context;
        mFileMang = fileManager;
        // Copied so the adapter's list stays separate from the file manager's list, which is
        // refilled on every listing.
        mDataSource = new ArrayList<String>(mFileMang.setHomeDir(Environment.getExternalStorageDirectory().getPath()
                + "/c3dDirectory"));
    }

    /**
     * Starts in the given directory.
     */
    public CFileEventHandler(Context context, CAndroidFileManager fileManager, String path) {
        mContext = context;
        mFileMang = fileManager;
        // isSearch is true, so path is taken as a full path: the stack is rebuilt and the
        // directory is created if it is missing.
        mDataSource = new ArrayList<String>(mFileMang.getNextDir(path, true));
    }

    /**
     * Sets the custom list adapter for this dynamic file handler
     */
    public void setListAdapter(TableRow tableRow) {
        mDelegate = tableRow;
    }

    /**
     * Sets reference to the label showing the current path
     */
    public void setUpdateLabels(TextView pathLabel, TextView cloudLabel) {
        mPathLabel = pathLabel;
    }

    /**
     * Custom list adapter for the local file table; rows reuse their views through a ViewHolder.
     */
    public class TableRow extends ArrayAdapter<String> {
        private String display_size;
        /**
         * 1024, 1048576 and 1073741824 bytes; GB still fits in an int.
         */
        private final int KB = 1024;
        private final int MG = KB * KB;
        private final int GB = MG * KB;

        public TableRow() {
            // The adapter is backed by mDataSource itself, so that list must be changed in place
            // and never replaced.
            super(mContext, R.layout.tablerow, mDataSource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String current = mFileMang.getCurrentDir();
            View view = convertView;
            int text_items = 0;
            ViewHolder viewHolder = null;

            // Built from the current directory, so rows are only correct while mDataSource lists
            // that directory.
            File temp = new File(current + "/" + mDataSource.get(position));
            String[] count = temp.list();

            // list() is null for files and unreadable folders, which then count as 0 items.
            if (count != null) {
                text_items = count.length;
            }

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tablerow, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.topView = (TextView) view.findViewById(R.id.top_view);
                viewHolder.bottomView = (TextView) view.findViewById(R.id.bottom_view);
                viewHolder.icon = (ImageView) view.findViewById(R.id.row_image);
                view.setTag(viewHolder);
            } else {
                // Recycled rows keep the views that were found when they were inflated.
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.icon.setImageDrawable(null);
            if (temp.isFile()) {
                String path = temp.toString();
                if (path.substring(path.lastIndexOf(".") + 1).equalsIgnoreCase("c3dm")) {
                    viewHolder.icon.setImageResource(R.drawable.c3ddoc);
                }
            } else if (temp.isDirectory()) {
                if (temp.canRead()) {
                    viewHolder.icon.setImageResource(R.drawable.folder);
                }
            }
            if (temp.isFile()) {
                // Example: 1536 bytes gives "1.50 KB " and 3145728 gives "3.00 Mb ".
                double size = (double) temp.length();
                if (size >= GB) {
                    display_size = String.format("%.2f Gb ", size / GB);
                } else if (size < GB && size >= MG) {
                    display_size = String.format("%.2f Mb ", size / MG);
                } else if (size < MG && size >= KB) {
                    display_size = String.format("%.2f KB ", size / KB);
                } else {
                    display_size = String.format("%.2f bytes ", size);
                }
                if (temp.isHidden()) {
                    viewHolder.bottomView.setText("(hidden) | " + display_size);
                } else {
                    viewHolder.bottomView.setText(display_size);
                }
            } else {
                if (temp.isHidden()) {
                    viewHolder.bottomView.setText("(hidden) | " + text_items + " items");
                } else {
                    viewHolder.bottomView.setText(text_items + " items");
                }
            }
            // Only the part after the first "|" is shown, so "a|b.c3dm" displays as "b.c3dm".
            if (temp.getName().contains("|")) {
                viewHolder.topView.setText(temp.getName().substring(
                        temp.getName().indexOf("|") + 1));
            } else {
                viewHolder.topView.setText(temp.getName());
            }
            return view;
        }
    }

    /**
     * Filters the given cloud files to those whose name contains the query, case-insensitive.
     * @param queryString text to look for
     * @param resultFile files to filter
     * @return the matching files
     */
    public CCloudSharedFile[] searchCloudFiles(String queryString, CCloudSharedFile[] resultFile) {
        List<CCloudSharedFile> list = new ArrayList<CCloudSharedFile>();

        if (resultFile != null) {
            for (CCloudSharedFile file : resultFile) {
                // checks to ensure the queryString is anywhere in the string
                Pattern pattern = Pattern.compile(
                        Pattern.quote(queryString), Pattern.CASE_INSENSITIVE);

                Matcher matcher = pattern.matcher(file.getName());

                if (matcher.find()) {
                    list.add(file);
                }
            }
        }
        // A null input gives an empty array, never null.
        return list.toArray(new CCloudSharedFile[0]);
    }

    /**
     * Searches the file system for files that match the given queryString
     * @param queryString Search parameters
     */
    public void searchForFile(String queryString) {
        final ProgressDialog dialog = ProgressDialog.show(mContext, "Searching",
                "Searching current file system...", true, true);
        // Runs synchronously, starting from the current directory and descending into subfolders.
        final ArrayList<String> files = mFileMang.searchInDirectory(mFileMang.getCurrentDir(),
                queryString);

        final int size;
        if (files != null) {
            size = files.size();
        } else {
            size = 0;
        }

        if (size == 0) {
            Toast.makeText(mContext, "Couldn't find " + queryString, Toast.LENGTH_SHORT).show();
        } else {
            CharSequence[] found = new CharSequence[size];
            for (int i = 0; i < size; i++) {
                String s = files.get(i);
                // The dialog shows only the last path segment. files keeps the full paths at the
                // same indexes.
                found[i] = s.substring(s.lastIndexOf("/") + 1, s.length());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Found " + size + " file(s)");
            builder.setItems(found, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    String fileName = files.get(item);
                    // Navigates to the parent folder of the chosen path, rebuilding the stack,
                    // then hands the chosen File to the activity. mContext must be a
                    // CAndroidBrowserActivity.
                    updateDirectory(mFileMang.getNextDir(
                            fileName.substring(0, fileName.lastIndexOf("/")), true));
                    if (mPathLabel != null) {
                        mPathLabel.setText(mFileMang.getCurrentDir());
                    }
                    File del = new File(fileName);
                    (((CAndroidBrowserActivity) mContext)).returnIntentResults(del);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        dialog.dismiss();
    }

    /**
     * OnClick event associated with the bottom menu. The event will occur when a user clicks
     * on back, home, or cloud.
     */
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.back_button: {
                // first check the current directory
                if (mFileMang.getCurrentDir() != "/") {
                    updateDirectory(mFileMang.getPreviousDir());
                    if (mPathLabel != null) {
                        mPathLabel.setText(mFileMang.getCurrentDir());
                    }
                } else if (mFileMang.getCurrentDir() == "/") {
                    Toast.makeText(mContext, "Can't go back anymore!", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.home_button: {
                updateDirectory(mFileMang.setHomeDir(HOME_DIR));
                if (mPathLabel != null) {
                    mPathLabel.setText(mFileMang.getCurrentDir());
                }
                break;
            }
            case R.id.cloud_button: {
                // Clears the local entries and the path label.
                mDataSource.clear();
                mDelegate.notifyDataSetChanged();
                if (mPathLabel != null) {
                    mPathLabel.setText("");
                }
                break;
            }
        }
    }

    /**
     * Returns the entry name at the given position.
     * @param location Given location to the local file
     * @return the entry name, or null if the position is out of range
     */
    public String getData(int location) {
        // Out-of-range positions, including any position on an empty list, give null.
        if (location > mDataSource.size() - 1 || location < 0) {
            return null;
        }
        return mDataSource.get(location);
    }

    /**
     * Updates the directory view to match what is actually in the file system.
     */
    public void updateDirectory(ArrayList<String> content) {
        // mDelegate must have been set through setListAdapter before this runs.
        if (!mDataSource.isEmpty()) {
            mDataSource.clear();
        }

        // Copied into the existing list rather than assigned, because the adapter holds
        // mDataSource.
        for (String data : content) {
            mDataSource.add(data);
        }
        mDelegate.notifyDataSetChanged();
    }

    /**
     * Holds the views of a row so they are not looked up again when the row is reused.
     */
    private static class ViewHolder {
        TextView topView;
        TextView bottomView;
        ImageView icon;
    }
}
