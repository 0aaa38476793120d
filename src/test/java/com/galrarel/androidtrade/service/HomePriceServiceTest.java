/*
 * Runs HomePriceService against the test server after a login and watches two outputs: the price
 * time it stores through DataRepository and the PRICE_CHANGED broadcasts it sends. Tests poll the
 * stored time with real-clock waits and compare it with a time taken earlier, so "newer" is
 * decided by string order. Statics for the price connection and network are reset before each
 * test, and the service and any activity are torn down after it. The tests cover storing and
 * broadcasting, pausing writes by app status, the reconnect dialog after a drop, a second start
 * during connect, and retry timers after repeated drops or a destroy.
 */
package com.galrarel.androidtrade.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;

import app.db.DataRepository;
import common.AppUtils;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowDialog;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HomePriceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The price messages broadcast (PRICE_CHANGED). */
    private final List<String> pushes = new ArrayList<>();
    private ServiceController<HomePriceService> service;
    private ActivityController<BaseActivity> main;
    private DataRepository store;

    @Before
    public void listen() {
        // These statics keep their values between tests in the same run, so each test starts
        // disconnected and with the network marked available.
        HomePriceService.priceConnected = false;
        BaseActivity.networkAvailable = true;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra key is read exactly as the service sends it.
                pushes.add(intent.getStringExtra("prcieChange"));
            }
        }, new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void close() {
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private String stored() {
        // One DataRepository is created lazily and reused; getPriceTime("") gives the time string
        // the later waits compare.
        store = store == null ? new DataRepository(app) : store;
        return store.getPriceTime("");
    }

    /** Waits until the service has stored a price newer than this time. */
    private void waitForStoredAfter(String time, long ms) {
        // String comparison: a stored time counts as newer only if it sorts after the given one.
        AppTestSupport.waitUntil(() -> stored().compareTo(time) > 0, ms);
    }

    private static void waitMs(long ms) {
        long until = System.currentTimeMillis() + ms;
        // The deadline given to waitUntil is one second past the wanted delay, so the wait ends by
        // its own condition rather than by timing out.
        AppTestSupport.waitUntil(() -> System.currentTimeMillis() > until, ms + 1000);
    }

    @Test
    public void storesAndBroadcastsEachPushUntilWritingIsPaused() {
        AppTestSupport.login("100000104", "123456", false);
        String loginTime = stored();
        // Flags 0 and start id 1 stand for a single ordinary start request.
        service = Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service must create its channel with high importance and post its foreground
        // notification on that channel.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("InitHomePriceService").getImportance());
        assertEquals("InitHomePriceService", shadowOf(service.get()).getLastForegroundNotification().getChannelId());

        // Each stored price message is also broadcast.
        waitForStoredAfter(loginTime, 8000);
        // Some broadcast message must carry, as PriceTime, the latest stored time, which shows
        // that the stored message was also sent.
        AppTestSupport.waitUntil(() -> pushes.stream().anyMatch(p -> p.contains("\"PriceTime\":\"" + stored() + "\"")), 3000);

        // Status 3 pauses writing: after 300 ms for a write already under way, the stored time
        // must stay the same for 2.2 s, then status 2 lets it move on again.
        AppUtils.setStatus(3);
        waitMs(300);
        String pausedTime = stored();
        waitMs(2200);
        assertEquals(pausedTime, stored());
        AppUtils.setStatus(2);
        waitForStoredAfter(pausedTime, 4000);
    }

    /** The shown dialog with BaseActivity's reconnect text, or null. */
    private static Dialog reconnectDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> views = new ArrayList<>();
            dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            // A dialog counts only if it is still showing and its views contain the reconnect
            // text.
            if (dialog.isShowing() && !views.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void droppedStreamShowsReconnectDialogUntilItIsBack() {
        // The login's intent starts BaseActivity, which starts HomePriceService; that recorded
        // start intent is then used to build the service.
        main = Robolectric.buildActivity(BaseActivity.class, AppTestSupport.login("100000104", "123456", false)).setup();
        String text = app.getString(R.string.conagain);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HomePriceService.class.getName(), started.getComponent().getClassName());
        String loginTime = stored();
        service = Robolectric.buildService(HomePriceService.class, started).create().startCommand(0, 1);
        waitForStoredAfter(loginTime, 8000);

        // After the server drops the price socket, the dialog appears while priceConnected is
        // false, closes once it is true again, and stored prices must move on after that.
        AppTestSupport.server().dropPriceConnections();
        AppTestSupport.waitUntil(() -> reconnectDialog(text) != null, 8000);
        Dialog dialog = reconnectDialog(text);
        assertFalse(HomePriceService.priceConnected);
        AppTestSupport.waitUntil(() -> !dialog.isShowing(), 10000);
        assertTrue(HomePriceService.priceConnected);
        waitForStoredAfter(stored(), 4000);
    }

    @Test
    public void secondStartWhileTheFirstSocketOpensKeepsOneStream() {
        AppTestSupport.login("100000104", "123456", false);
        String loginTime = stored();
        // Two start commands, ids 1 and 2, arrive back to back; if two sockets were streaming,
        // each message would be broadcast twice and the set would be smaller than the list.
        service = Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1).startCommand(0, 2);
        waitForStoredAfter(loginTime, 8000);
        waitMs(3000);
        // One socket: each price message is broadcast once.
        assertEquals(pushes.size(), new HashSet<>(pushes).size());
    }

    @Test
    public void repeatedDropsLeaveOneRetryTimerAndNoneAfterDestroy() {
        TimeService.isStopped = false;
        List<Boolean> breaks = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each WEB_BREAK broadcast's "isCintOk" flag is recorded; true marks a reported
                // reconnect.
                breaks.add(intent.getBooleanExtra("isCintOk", false));
            }
        }, new IntentFilter("com.galrarel.androidtrade.action.WEB_BREAK_ACTION"), Context.RECEIVER_NOT_EXPORTED);
        AppTestSupport.login("100000104", "123456", false);
        String loginTime = stored();
        service = Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1);
        waitForStoredAfter(loginTime, 8000);
        // Dropped again once the first retry has reconnected, before that retry reports it.
        AppTestSupport.server().dropPriceConnections();
        waitMs(500);
        waitForStoredAfter(stored(), 8000);
        AppTestSupport.server().dropPriceConnections();
        AppTestSupport.waitUntil(() -> breaks.contains(true), 15000);
        int reported = breaks.size();
        // Six quiet seconds with no further break broadcasts show that only one retry reported.
        waitMs(6000);
        assertEquals(reported, breaks.size());

        // Destroyed while a retry is pending: nothing reconnects.
        AppTestSupport.server().dropPriceConnections();
        waitMs(500);
        // Destroyed 500 ms after a drop, while a retry is pending; the stored time must then stay
        // unchanged for 4 s.
        service.destroy();
        service = null;
        String destroyedTime = stored();
        waitMs(4000);
        assertEquals(destroyedTime, stored());
    }
}
