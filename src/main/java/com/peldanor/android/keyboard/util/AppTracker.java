/*
 * Stand-in for the app's analytics tracker: the analytics service is not rebuilt here, so each
 * event is written to the Android log instead.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes each setup event to the Android log at info level under a fixed tag, with the setup
 * category before the action.
 */
public class AppTracker {

    private static final String LOGTAG = "AppTracker";
    private static final String CATEGORY_KBD_SETUP = "KBD_SETUP";

    /**
     * The context is neither kept nor used.
     */
    public AppTracker(Context context) {
    }

    public void logKBD_SETUPEvent(String action) {
        Log.i(LOGTAG, CATEGORY_KBD_SETUP + ": " + action);
    }
}
