/*
 * Runs a timer that first fires after 1000 ms and then every 2000 ms, each time asking
 * ServiceGuard.ensureRunning to keep TimeService running, named by its class name; onDestroy
 * cancels the timer.
 */
package com.galrarel.androidtrade.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import common.ServiceGuard;

/**
 * 开启守护进程
 */

public class ProtectService extends Service {

    private Timer guardTimer = null;



    @Override
    public IBinder onBind(Intent intent){
        return null ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        guardTimer = new Timer();
        guardTimer.schedule(new TimerTask(){
            @Override
            public void run(){
                ServiceGuard.ensureRunning(ProtectService.this, "com.galrarel.androidtrade.service.TimeService");
            }
        },1000L, 2000L);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        guardTimer.cancel();
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }
}
