/*
 * Drives ChartRefreshService on Robolectric's main looper, counting the refresh broadcasts it
 * sends while virtual time is advanced, first while it runs and then after it is destroyed.
 */
package com.galrarel.androidtrade.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chart refresh tick: every 5 s while the service runs, none after it stops. */
@RunWith(RobolectricTestRunner.class)
public class ChartRefreshServiceTest {
    private int ticks;

    @Test
    public void broadcastsTheRefreshEveryFiveSecondsWhileRunning() {
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks++;
            }
        }, new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart"), Context.RECEIVER_EXPORTED);
        var service = Robolectric.buildService(ChartRefreshService.class).create();
        // The idle times add up: after 4.9 s no tick has fired, 0.1 s more reaches 5 s and gives
        // the first, and 10 s more reaches 15 s and gives three in all.
        int[] expected = {0, 1, 3};
        long[] after = {4900, 100, 10000};
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(after[i]));
            assertEquals(expected[i], ticks);
        }
        service.destroy();
        // Ten more virtual seconds after destroy must add nothing to the three ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, ticks);
    }
}
