/*
 * Keeps a service of this app alive: if the named service is not among the running services it
 * is started again (as a foreground service on Android 8 and later).
 */
package common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

public class ServiceGuard {

    private ServiceGuard() {
    }

    public static void ensureRunning(Context ctx, String serviceClassName) {
        if (ctx == null || serviceClassName == null) {
            return;
        }
        if (isRunning(ctx, serviceClassName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(ctx, serviceClassName);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (RuntimeException e) {
            // Not allowed to start now (e.g. from the background); the next check tries again.
            e.printStackTrace();
        }
    }

    private static boolean isRunning(Context ctx, String serviceClassName) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
