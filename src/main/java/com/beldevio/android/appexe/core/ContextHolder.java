/*
 * A single eagerly created instance holds whatever setContext last stored; getContext returns null
 * until the first call.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;

/** The application context for code that runs outside an activity (e.g. analytics). */
public class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();
    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
