/*
 * Drives TimeService on Robolectric's main looper, advancing virtual time with seconds() and
 * reading its broadcasts through sent(), which empties the broadcast log on each call. The first
 * test checks the per-second clock broadcast, its internet flag when the active network is
 * removed, and the price-low broadcast once the stored price times are backdated.
 * sessionEndDialog() ends a logged-in session on the server and checks what follows: the price and
 * chart services are stopped, BaseActivity shows a dialog, and its positive button opens
 * LoginActivity, stops TimeService and finishes the activity. The two session tests differ only in
 * how the session ends and in the dialog text.
 */
package com.galrarel.androidtrade.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;

import app.db.DataRepository;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowAlertDialog;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TimeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parses and writes times in the same pattern as the "time" extra and the price table, with a
     * fixed locale.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private ServiceController<TimeService> service;
    private ActivityController<BaseActivity> main;

    @After
    public void close() {
        if (service != null) {
            service.destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        TimeService.isStopped = TimeService.loggedOut = false;
    }

    /** Broadcasts of this action sent since the last call (all are sent on the main looper). */
    private List<Intent> sent(String action) {
        // The log is copied before being cleared, so the filter works on a snapshot and a later
        // call sees only newer broadcasts.
        List<Intent> all = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        return all.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private static void seconds(int n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    @Test
    public void clockEverySecondAndPriceLowWhenStoredPricesAreOld() throws Exception {
        AppTestSupport.login("100000104", "123456", false);
        shadowOf(app).clearBroadcastIntents();
        service = Robolectric.buildService(TimeService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tick = sent(TimeService.ACTION_TIME_CHANGED).get(0);
        // The first tick's time must be within 2 s of the real clock.
        assertTrue(Math.abs(System.currentTimeMillis() - format.parse(tick.getStringExtra("time")).getTime()) < 2000);
        assertEquals("true", tick.getStringExtra("internet"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the next tick reports "false" and sets isDisconnected; the saved
        // network is then put back for later ticks.
        shadowOf(cm).setActiveNetworkInfo(null);
        seconds(1);
        assertEquals("false", sent(TimeService.ACTION_TIME_CHANGED).get(0).getStringExtra("internet"));
        assertTrue(TimeService.isDisconnected);
        shadowOf(cm).setActiveNetworkInfo(network);

        // Fifth tick: the prices stored at login are fresh.
        seconds(3);
        assertEquals(0, sent(TimeService.ACTION_PRICE_LOW).size());
        // Prices stopped 31 s ago: the tenth tick reports it.
        String stale = format.format(new Date(System.currentTimeMillis() - 31000));
        // Every stored price time is backdated by 31 s, so the check on the tenth tick, five
        // seconds later, sees stale prices.
        new DataRepository(app).executeSql("update pricetable set pricetime='" + stale + "'");
        seconds(5);
        assertEquals(1, sent(TimeService.ACTION_PRICE_LOW).size());
    }

    /** Starts the session, ends it on the server, and returns BaseActivity's dialog after the next check. */
    private AlertDialog sessionEndDialog(String account, Runnable endSession) {
        main = Robolectric.buildActivity(BaseActivity.class, AppTestSupport.login(account, "123456", false)).setup();
        service = Robolectric.buildService(TimeService.class).create();
        endSession.run();
        // Five virtual seconds let the service reach its next check; the dialog is then awaited
        // for up to 8 s of real time.
        seconds(5);
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000);
        assertTrue(TimeService.loggedOut);
        // The stopped-service log is read in order: HomePriceService first, then
        // ChartRefreshService.
        assertEquals(HomePriceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ChartRefreshService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        return dialog;
    }

    @Test
    public void loginElsewhereEndsSessionWithOutlinesDialog() {
        // A second LOGINNAME for the same account from another device is what ends this session.
        AlertDialog dialog = sessionEndDialog("100000105", () -> AppTestSupport.ask(
                "{\"COMMAND\":\"LOGINNAME\",\"ACCOUNT\":\"100000105\",\"PASSWORD\":\"123456\",\"PLATFORM\":\"MobileTrade\","
                        + "\"MOBILEINFO\":\"other_phone\",\"ACCOUTTYPE\":\"CLIENT\",\"PATH\":\"LOGIN\"}"));
        assertEquals(app.getString(R.string.out_line), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void forgottenLoginEndsSessionWithReloginDialog() {
        // Here the server forgets the login instead, which must lead to the relogin message.
        AlertDialog dialog = sessionEndDialog("100000104", () -> AppTestSupport.server().expireLogin("100000104"));
        assertEquals(app.getString(R.string.relogin), shadowOf(dialog).getMessage().toString());
    }
}
