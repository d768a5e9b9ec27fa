/*
 * Gives a main-thread Handler only a weak link to its owner. Message-handling code must fetch the
 * owner through getOwnerInstance and skip its work when that returns null.
 */
package com.peldanor.android.keyboard.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that keeps its owner weakly, so that a pending message does not keep the owner alive.
 */
public class LeakGuardHandlerWrapper<T> extends Handler {

    private final WeakReference<T> mOwnerInstanceRef;

    public LeakGuardHandlerWrapper(final T ownerInstance) {
        // Binding to the main looper means messages run on the UI thread, whichever thread builds
        // the handler.
        super(Looper.getMainLooper());
        mOwnerInstanceRef = new WeakReference<T>(ownerInstance);
    }

    /**
     * Returns the owner, or null once it is gone.
     */
    public T getOwnerInstance() {
        return mOwnerInstanceRef.get();
    }
}
