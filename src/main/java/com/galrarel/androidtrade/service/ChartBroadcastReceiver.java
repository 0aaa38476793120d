/*
 * When the app's WEB_BREAK_ACTION broadcast arrives, calls setupCandleChart on the ChartFragment
 * that registered this receiver, so the shown chart is redrawn from its bars.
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
    ChartFragment chartFragment;

    public ChartBroadcastReceiver(ChartFragment chartFragment) {
        this.chartFragment = chartFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
            chartFragment.setupCandleChart();
        }
    }
}
