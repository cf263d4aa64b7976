package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics (an outside service): only the members the app calls. It sends
 * nothing; hits stay in memory until dispatchLocalHits drops them, and none are kept while the
 * user has opted out.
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
        hits.clear();
    }

    synchronized void add(Map<String, String> hit) {
        if (!appOptOut)
            hits.add(hit);
    }
}
