package uk.dralarix.creflodollar;

import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had: each event is only written to the log
 * (tag "AnalyticsTracker") as "category / action / label".
 */
public final class AnalyticsTracker {
    static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }
}
