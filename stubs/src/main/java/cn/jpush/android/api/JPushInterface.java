/*
 * Stand-in for the JPush push SDK's JPushInterface: init, the resumed state of the app's screens,
 * and the device's alias, kept in memory. setAlias answers code 0 with the alias it keeps.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    private static Context appContext;
    private static boolean resumed;
    private static String alias;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void onResume(Context context) {
        resumed = true;
    }

    public static void onPause(Context context) {
        resumed = false;
    }

    public static void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = newAlias;
        callback.gotResult(0, newAlias, null);
    }

    public static String getAlias() {
        return alias;
    }

    public static boolean isResumed() {
        return resumed;
    }
}
