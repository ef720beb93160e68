/*
 * Stand-in for LitePal's LitePalApplication: the application class that keeps the context the
 * database is opened with (org.litepal.tablemanager.Connector).
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
