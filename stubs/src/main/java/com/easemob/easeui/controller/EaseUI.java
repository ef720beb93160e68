/*
 * Stand-in for Easemob's EaseUI controller: set up once with the application context.
 */
package com.easemob.easeui.controller;

import android.content.Context;

public class EaseUI {
    private static EaseUI instance;
    private Context appContext;

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /** Keeps the context; true once set up. */
    public synchronized boolean init(Context context) {
        appContext = context;
        return true;
    }

    public Context getContext() {
        return appContext;
    }
}
