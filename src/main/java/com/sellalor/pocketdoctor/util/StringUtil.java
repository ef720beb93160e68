/*
 * Holds one static helper that shows a short toast; it takes the message before the context.
 */
package com.sellalor.pocketdoctor.util;

import android.content.Context;
import android.widget.Toast;

public class StringUtil {

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
