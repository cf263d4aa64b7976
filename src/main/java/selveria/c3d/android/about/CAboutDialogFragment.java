/*
 * Builds an about dialog whose title comes from the fragment arguments and whose body is a two-row
 * list: the app name, then the version string from the package manager.
 */
package selveria.c3d.android.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ListView;

import selveria.c3d.android.R;

/**
 * About dialog: the application's name and version, one row each through CAboutViewAdapter,
 * under the title it was made with.
 */
public class CAboutDialogFragment extends DialogFragment {

    private static final String TITLE = "title";

    /**
     * Stores the title in the argument bundle rather than in a field, so Android can recreate the
     * fragment with its title after a configuration change.
     */
    public static CAboutDialogFragment newInstance(String title) {
        CAboutDialogFragment fragment = new CAboutDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the second row reads just "Version " with nothing after
            // it.
            version = "";
        }
        String[] rows = {getString(R.string.app_name), "Version " + version};
        ListView list = new ListView(getActivity());
        list.setAdapter(new CAboutViewAdapter(getActivity(), R.layout.about_row, rows));
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
