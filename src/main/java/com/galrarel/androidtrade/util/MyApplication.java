/*
 * The app's Application: keeps the application context for code that has none at hand and
 * installs the crash recorder (ExceptionHandler).
 */
package com.galrarel.androidtrade.util;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ExceptionHandler.getInstance().initConfig(this);
    }

    public static Context getContext() {
        return context;
    }
}
