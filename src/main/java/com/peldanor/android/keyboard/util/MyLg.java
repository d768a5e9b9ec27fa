/*
 * Passes error messages straight to the Android log at error level.
 */
package com.peldanor.android.keyboard.util;

import android.util.Log;

public final class MyLg {

    private MyLg() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
