/*
 * Static helpers that keep no state: a network check, a short toast, today's date parts, and month
 * arithmetic on java.util.Calendar. Each date call reads the current time afresh.
 */
package com.sellalor.pocketdoctor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.Calendar;

/**
 * 网络、提示和日期的小工具。月份都是 1 到 12。
 */
public class RayUtils {

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToastShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int getMonth() {
        // Calendar counts months from 0, so 1 is added; January returns 1.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getCurrentMonthDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 例如 (2016, 3, 5) 得到 "2016-03-05"
     */
    public static String getDateStringFromInt(int year, int month, int day) {
        // The month and day are padded to two digits, and the year is printed as it is.
        return String.format("%d-%02d-%02d", year, month, day);
    }

    public static int getMonthDays(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear drops the time of day and any other fields, so only the date set next counts.
        c.clear();
        c.set(year, month - 1, 1);
        // Returns the last day the month really has, such as 29 for a leap-year February.
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 当月 1 号是星期几，星期日为 0
     */
    public static int getWeekDayFromDate(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 gives 0 to 6; a month that starts on a
        // Tuesday gives 2.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }
}
