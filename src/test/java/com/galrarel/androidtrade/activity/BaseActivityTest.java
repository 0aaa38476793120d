/*
 * Drives BaseActivity under Robolectric after a test login and checks its bottom tab bar, the
 * sales-mode layout, the switch to the no-network page, the web-break broadcast and the back and
 * menu keys. Each test starts the activity through start, which stores the controller so that
 * close can pause, stop and destroy it. A TimeService built by a test is also destroyed in close.
 * The static flags BaseActivity.networkAvailable and clientPending and the ShadowExitApp exit
 * counter outlive each activity, so reset puts them back before every test. All page checks go
 * through shown, which drains the main looper before it looks at the fragments.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.service.TimeService;

import app.chart.*;

import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import support.AppTestSupport;
import support.ShadowExitApp;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * TABS and PAGES are parallel arrays: tapping the tab at index i is expected to show a
     * fragment of the class at the same index, so reordering one means reordering the other.
     */
    private static final int[] TABS = {R.id.radioButton_chart1, R.id.radioButton_storage1, R.id.radioButton_order,
            R.id.radioButton_limitedprice1, R.id.radioButton_account1, R.id.radioButton_home1};
    private static final Class<?>[] PAGES = {ChartFragment.class, StorageFragment.class, DealOrderFragment.class,
            LimitPriceFragment.class, AccountFragment.class, HomeFragment.class};

    private ActivityController<BaseActivity> controller;
    private ServiceController<TimeService> timeService;

    @Before
    public void reset() {
        BaseActivity.networkAvailable = true;
        BaseActivity.clientPending = false;
        ShadowExitApp.exits = 0;
    }

    @After
    public void close() {
        // Null unless the test built the service.
        if (timeService != null) {
            timeService.destroy();
        }
        if (controller != null) {
            // Ends the lifecycle that setup started, so each test's activity is torn down before
            // the next test runs.
            controller.pause().stop().destroy();
        }
    }

    /**
     * AppTestSupport.login returns the intent for the screen after login, and BaseActivity is
     * launched with it. A null userType keeps whatever usertype extra that intent already carries.
     */
    private BaseActivity start(String userType) {
        Intent intent = AppTestSupport.login("100000104", "123456", false);
        if (userType != null) {
            intent.putExtra("usertype", userType);
        }
        controller = Robolectric.buildActivity(BaseActivity.class, intent).setup();
        return controller.get();
    }

    /** The one page of the content frame that is shown. */
    private static Fragment shown(BaseActivity main) {
        // Fragment transactions run on the main looper, so it must be idled before the visible set
        // reflects the last tap.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = main.getSupportFragmentManager().getFragments().stream()
                .filter(Fragment::isVisible).collect(Collectors.toList());
        // Exactly one visible fragment is required. Zero means nothing was switched in, and two
        // means the old page was not hidden.
        assertEquals("pages shown: " + shown, 1, shown.size());
        return shown.get(0);
    }

    private static Fragment tap(BaseActivity main, int tab) {
        main.findViewById(tab).performClick();
        return shown(main);
    }

    @Test
    public void bottomBarShowsEachPageAndRebuildsOrdersAccountAndPositions() {
        BaseActivity main = start(null);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_linearlayout_footer).getVisibility());
        // Keeps the instance each tab showed on its first tap, so the second loop can tell reused
        // pages from rebuilt ones.
        Fragment[] first = new Fragment[TABS.length];
        for (int i = 0; i < TABS.length; i++) {
            first[i] = tap(main, TABS[i]);
            assertSame(PAGES[i], first[i].getClass());
        }
        for (int i = 0; i < TABS.length; i++) {
            Fragment again = tap(main, TABS[i]);
            // On a second tap, the storage, deal-order and account pages are expected to be new
            // instances, with the old one no longer added. Chart, limit-price and home must come
            // back as the very same instance.
            boolean rebuilt = PAGES[i] == StorageFragment.class || PAGES[i] == DealOrderFragment.class
                    || PAGES[i] == AccountFragment.class;
            assertSame(PAGES[i], again.getClass());
            assertEquals(rebuilt, again != first[i]);
            assertEquals(rebuilt, !first[i].isAdded());
        }
    }

    @Test
    public void salesModeShowsCustomerListWithoutFooter() {
        BaseActivity main = start("SALES");
        // In sales mode the first page is the customer list and the footer tab bar is gone
        // entirely, not just invisible.
        assertTrue(shown(main) instanceof CustomerListFragment);
        assertEquals(View.GONE, main.findViewById(R.id.main_linearlayout_footer).getVisibility());
    }

    @Test
    public void lostNetworkRoutesEveryTabToNoNetworkPage() {
        BaseActivity main = start(null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored later in the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info, the connectivity check sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Creating TimeService is what brings on the switch in this test: after it, shown finds
        // NoNetworkFragment and the static flag is false.
        timeService = Robolectric.buildService(TimeService.class).create();
        Fragment offline = shown(main);
        assertTrue(offline instanceof NoNetworkFragment);
        assertFalse(BaseActivity.networkAvailable);
        // While offline, every tab returns the same offline fragment instance instead of its own
        // page.
        for (int tab : TABS) {
            assertSame(offline, tap(main, tab));
        }
        offline.getView().findViewById(R.id.wifi).performClick();
        // The wifi button on the offline page opens the system settings screen.
        assertEquals("android.settings.SETTINGS", shadowOf(main).getNextStartedActivity().getAction());

        // Back online: the flag returns with the next clock tick, the next tab shows its page.
        shadowOf(cm).setActiveNetworkInfo(network);
        // idleFor moves the paused looper's clock forward one second and runs the delayed work
        // that falls due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(BaseActivity.networkAvailable);
        assertTrue(tap(main, R.id.radioButton_chart1) instanceof ChartFragment);
    }

    @Test
    public void tabsTappedWhileDisconnectedShowOnlyTheOfflinePage() {
        BaseActivity main = start(null);
        // Each round must begin on home, so the previous round's reconnect broadcast has to bring
        // home back.
        for (int tab : new int[]{R.id.radioButton_order, R.id.radioButton_account1, R.id.radioButton_storage1}) {
            assertTrue(shown(main) instanceof HomeFragment);
            webBreak(main, false);
            assertTrue(tap(main, tab) instanceof NoNetworkFragment);
            // Reconnected: home is clicked again.
            webBreak(main, true);
        }
    }

    /**
     * The broadcast is limited to the app's own package. isCintOk false means the client
     * connection was lost and true means it is back, and idling delivers the broadcast before the
     * method returns.
     */
    private static void webBreak(BaseActivity main, boolean reconnected) {
        main.sendBroadcast(new Intent("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")
                .putExtra("isCintOk", reconnected).setPackage(main.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndMenuKeyIsConsumed() throws InterruptedException {
        BaseActivity main = start(null);
        // The menu key is consumed (onKeyDown returns true) rather than passed on.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));

        // A first back press only shows the exit toast and does not exit.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowExitApp.exits);
        // The gap is real time, not looper time. Once more than two seconds have passed, the next
        // press counts as a new first press, so it shows a second toast instead of exiting.
        Thread.sleep(2100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, ShadowExitApp.exits);
        // This press comes within the window of the previous one, so the app exits exactly once.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, ShadowExitApp.exits);
    }
}
