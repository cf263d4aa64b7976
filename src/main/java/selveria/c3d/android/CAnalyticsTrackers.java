/*
 * Keeps one process-wide holder that lazily creates and caches a Google Analytics tracker per
 * target, and sends fixed PIN and job card events to a tracker it is given. initialize must run
 * exactly once before getInstance or getGoogleAnalyticsTracker; a second call throws, and callers
 * guard it with ifInstanceNull. The private constructor stores the application context in the
 * static mContext. setOptOut and every send method read mContext for their resource strings, so
 * they also depend on initialize having run first.
 */
package selveria.c3d.android;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class CAnalyticsTrackers {

    /**
     * Keys of the tracker cache; APP is the only constant and the only case handled in get.
     */
    public enum Target {
        APP

    }

    /**
     * Set once by initialize and never cleared, so later initialize calls always throw.
     */
    private static CAnalyticsTrackers sInstance;
    /**
     * Static, though it is written by the instance constructor; it holds the application context
     * rather than an activity, so it outlives any single screen.
     */
    private static Context mContext;
    /**
     * Filled lazily by get, one Tracker per target, so repeated lookups return the same Tracker
     * object.
     */
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    /**
     * Throws rather than replacing the instance, so a process started from another entry point
     * must check ifInstanceNull before calling this.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new CAnalyticsTrackers(context);
    }

    public static synchronized CAnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return sInstance;
    }

    public static synchronized boolean ifInstanceNull() {
        if (sInstance == null) {
            return true;
        }
        return false;
    }

    /**
     * Static synchronized locks the class, while get locks the instance; if initialize has not
     * run, getInstance throws IllegalStateException here.
     */
    public static synchronized Tracker getGoogleAnalyticsTracker() {
        CAnalyticsTrackers analyticsTrackers = CAnalyticsTrackers.getInstance();
        return analyticsTrackers.get(Target.APP);
    }

    public static synchronized void setOptOut(boolean optOut) {
        com.google.android.gms.analytics.GoogleAnalytics googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(mContext);
        googleAnalytics.setAppOptOut(optOut);
    }

    /**
     * Each send method fires one event built from a category, action and label string resource;
     * for example, this one sends PIN category, create action and start label.
     */
    public static synchronized void sendStartCreatePinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_create))
                .setLabel(mContext.getString(R.string.analytics_pin_start))
                .build());
    }

    public static synchronized void sendEndCreatePinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_create))
                .setLabel(mContext.getString(R.string.analytics_pin_end))
                .build());
    }

    public static synchronized void sendStartEditPinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_edit))
                .setLabel(mContext.getString(R.string.analytics_pin_start))
                .build());
    }

    public static synchronized void sendEndEditPinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_edit))
                .setLabel(mContext.getString(R.string.analytics_pin_end))
                .build());
    }

    public static synchronized void sendStartVerifyPinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_verify))
                .setLabel(mContext.getString(R.string.analytics_pin_start))
                .build());
    }

    /**
     * The end-of-verify event uses the verified label rather than the end label used by create and
     * edit.
     */
    public static synchronized void sendEndVerifyPinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_verify))
                .setLabel(mContext.getString(R.string.analytics_pin_verified))
                .build());
    }

    /**
     * Info events are single hits with a showing label and have no matching end event.
     */
    public static synchronized void sendStartInfoPinEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_pin_cat))
                .setAction(mContext.getString(R.string.analytics_pin_info))
                .setLabel(mContext.getString(R.string.analytics_pin_showing))
                .build());
    }

    public static synchronized void sendStartInfoJobCardEvent(Tracker tracker) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(mContext.getString(R.string.analytics_jobcard_cat))
                .setAction(mContext.getString(R.string.analytics_jobcard_info))
                .setLabel(mContext.getString(R.string.analytics_jobcard_showing))
                .build());
    }

    private CAnalyticsTrackers(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The first call for a target builds a tracker from the R.xml.app_tracker configuration and
     * caches it; later calls skip the switch and return the cached one.
     */
    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            com.google.android.gms.analytics.Tracker tracker;

            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    break;
                // Cannot be reached while APP is the only constant, but a new Target added without
                // a case fails here instead of caching null.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            mTrackers.put(target, tracker);
        }

        return mTrackers.get(target);
    }
}
