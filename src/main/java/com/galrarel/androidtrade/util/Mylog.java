/*
 * Debug logging for the whole app: every line goes to logcat under one tag.
 */
package com.galrarel.androidtrade.util;

import android.util.Log;

public class Mylog {

    private static final String TAG = "Mylog";

    private Mylog() {
    }

    public static void myLog(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
