/*
 * Drives the chart pages' live updates: while it runs it broadcasts the chart refresh action
 * inside the app every 5 seconds, and each chart page answers with an ONECHART request.
 */
package com.galrarel.androidtrade.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class ChartRefreshService extends Service {
    public static final String ACTION_REFRESH = "com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart";
    private static final long PERIOD_MS = 5000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refreshTick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION_REFRESH);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(refreshTick, PERIOD_MS);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refreshTick);
        super.onDestroy();
    }
}
