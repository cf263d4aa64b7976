package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (an outside service): only the members the app calls. It sends
 * nothing; hits stay in memory until dispatchLocalHits writes them to the log (tag GAv4), and
 * none are kept while the user has opted out.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean appOptOut;
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
        if (optOut)
            hits.clear();
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : hits)
            Log.i("GAv4", "Dispatch " + hit);
        hits.clear();
    }

    synchronized void add(Map<String, String> hit) {
        if (!appOptOut)
            hits.add(hit);
    }
}
