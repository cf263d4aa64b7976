/*
 * Fetches the shared files from a cloud content service on a background task and hands them to the
 * browser activity, and separately narrows such a result to .c3dm files. listSharedFiles packs its
 * arguments into a FileParams and starts a listSharedFilesTask. The task shows the activity's
 * static progress dialog, calls listAllSharedFiles off the UI thread, then passes the array to the
 * activity, dismisses the dialog and, if the failure was an invalid-token 404, asks the activity
 * to show an error.
 */
package selveria.c3d.android.browser.common;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;
import selveria.c3d.cloud.common.exception.CCloudException;

import java.util.ArrayList;

public class CCloudFileManager {

    public static String TAG = "CLOUD_FILE_MANAGER";
    private CAndroidBrowserActivity activity;
    private ArrayList<CCloudSharedFile> content = new ArrayList<CCloudSharedFile>();

    /**
     * The cast throws ClassCastException unless the activity is a CAndroidBrowserActivity, whose
     * setCloudFiles and showError the task calls later.
     */
    public CCloudFileManager(Activity activity) {
        this.activity = (CAndroidBrowserActivity) activity;
    }

    public void listSharedFiles(String rootId, int max, String startId,
            ICloudProjectContentService service) {
        // startId is stored in the filter field and becomes the second argument of
        // listAllSharedFiles.
        FileParams params = new FileParams(rootId, max, startId, service);
        try {
            // execute returns at once; the files reach the activity later through onPostExecute,
            // so this method has nothing to return.
            new listSharedFilesTask().execute(params);
        } catch (Exception e) {
            Log.e(TAG, "Error getting shared files from cloud.");
        }
    }

    private static class FileParams {
        String rootId;
        int max;
        String filter;
        ICloudProjectContentService service;
        CCloudSharedFile file;

        public FileParams(String rootId, int max, String filter,
                ICloudProjectContentService service) {
            this.rootId = rootId;
            this.max = max;
            this.filter = filter;
            this.service = service;
        }
    }

    private class listSharedFilesTask extends AsyncTask<FileParams, Void, CCloudSharedFile[]> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the UI thread
         * after the background work ends.
         */
        private boolean URLError = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CAndroidBrowserActivity.fetchProgressDialog.show();
        }

        @Override
        protected void onPostExecute(CCloudSharedFile[] result) {
            // result is null whenever listAllSharedFiles threw, so the activity receives null
            // then.
            activity.setCloudFiles(result);
            CAndroidBrowserActivity.fetchProgressDialog.dismiss();
            if (URLError) {
                activity.showError();
            }
        }

        @Override
        protected CCloudSharedFile[] doInBackground(FileParams... params) {
            ICloudProjectContentService content_service = params[0].service;
            int max = params[0].max;
            String filter = params[0].filter;
            CCloudSharedFile[] results = null;

            try {
                results = content_service.listAllSharedFiles(max, filter, null);
            } catch (CCloudException ccException) {
                Log.e(TAG, "Error getting shared files from cloud.");
                ccException.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "Error in provided URL");
                // Only this exact message turns on the error dialog; every other failure is just
                // logged and yields a null result.
                if (e.getMessage() != null
                        && e.getMessage().contains("Status: 404 Error: Invalid TGT token")) {
                    URLError = true;
                }
            }
            return results;
        }
    }

    /**
     * The same content list is cleared and refilled on each call, so a list returned earlier
     * changes too. For "part.C3DM" the text after the last dot is "C3DM", which matches; a name
     * with no dot is compared whole.
     */
    public ArrayList<CCloudSharedFile> populateList(CCloudSharedFile[] result) {
        if (!content.isEmpty()) {
            content.clear();
        }
        String ext = "c3dm";
        if (result != null) {
            for (int i = 0; i < result.length; i++) {

                String path = result[i].getName();
                if (path.substring(path.lastIndexOf(".") + 1).equalsIgnoreCase(ext)) {
                    content.add(result[i]);
                }
            }
        }
        return content;
    }
}
