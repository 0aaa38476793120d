/*
 * When the app's WEB_BREAK_ACTION broadcast arrives, calls setupCandleChart on the ChartFragment
 * instance that this receiver creates for itself.
 */
package com.galrarel.androidtrade.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chart.ChartFragment;

/**
 * 接收断网广播
 */

public class ChartBroadcastReceiver extends BroadcastReceiver {
    ChartFragment chartSession = new ChartFragment();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
            chartSession.setupCandleChart();
        }
    }
}
