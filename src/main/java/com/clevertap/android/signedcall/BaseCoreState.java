package com.clevertap.android.signedcall;

import android.content.Context;

/**
 * Base of the SDK core state: holds the application context the SDK was set up with.
 */
public class BaseCoreState {

    private final Context context;

    /**
     * Keeps the application context when one is available, so the long-lived state never holds an
     * Activity.
     */
    public BaseCoreState(Context context) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        this.context = appContext != null ? appContext : context;
    }

    public Context getContext() {
        return context;
    }
}
