/*
 * Singleton stack of the open activities: screens register in onCreate and leave in onDestroy.
 * Finished activities that never removed themselves are dropped on the next add.
 */
package com.galrarel.androidtrade.util;

import android.app.Activity;

import java.util.Iterator;
import java.util.Stack;

public class AppManager {

    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity a = it.next();
            if (a.isDestroyed()) {
                it.remove();
            }
        }
        if (activity != null && !activityStack.contains(activity)) {
            activityStack.push(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
        }
    }
}
