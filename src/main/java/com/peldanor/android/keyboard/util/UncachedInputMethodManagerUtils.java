/*
 * Decides whether this app's keyboard is enabled by comparing the package name of each entry in
 * the manager's enabled input method list with the context's own package.
 */
package com.peldanor.android.keyboard.util;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

public final class UncachedInputMethodManagerUtils {

    private UncachedInputMethodManagerUtils() {
    }

    /**
     * True when an enabled input method, read afresh from the manager, comes from the context's
     * package.
     */
    public static boolean isThisImeEnabled(final Context context, final InputMethodManager imm) {
        final String packageName = context.getPackageName();
        for (final InputMethodInfo imi : imm.getEnabledInputMethodList()) {
            // Any enabled input method from this package counts. The first match ends the scan,
            // and an empty list gives false.
            if (imi.getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
