/*
 * Handles an intent for an associated file by taking the path from its data URI and passing it to
 * C3dMainActivity, with the FileAssociation flag and openPath extras. On start it reports a screen
 * view under SCREEN_NAME and dispatches the queued hits at once.
 */
package selveria.c3d.android.association;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CFileAssociationActivity extends Activity {

    static public String SCREEN_NAME = "selveria.c3d.android.association.CFileAssociationActivity";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        // The intent must carry data; without it, getData returns null and this line throws.
        String path = (intent.getData()).getPath();
        Intent openIntent = new Intent(this, C3dMainActivity.class);
        openIntent.putExtra("FileAssociation", true);
        openIntent.putExtra("openPath", path);
        startActivity(openIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Another app may start this process here, before C3dMainActivity has set up the
        // trackers.
        if (CAnalyticsTrackers.ifInstanceNull())
            CAnalyticsTrackers.initialize(this);
        Tracker tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
        tracker.setScreenName(SCREEN_NAME);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Pushes the queued screen view out now instead of waiting for the next scheduled
        // dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
