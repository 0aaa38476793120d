/*
 * Robolectric tests of the customer search flow. A logged-in main screen's search bar starts
 * SearchActivity, and the tests type account numbers, tap search, and wait for either the result
 * list or its empty view. openSearch keeps the main screen's controller in main so that a later
 * test can resume it and check which customer it switched to. Search history is shown to last
 * across visits by building a second SearchActivity after the first one finishes. Customer and
 * BaseActivity flags are static, so resetStatics clears them before each test.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.jb.R;

import app.chart.HomeFragment;
import common.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import support.AppTestSupport;

/** Customer search of a sales user against the stand-in, opened from the customer list's search bar. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Set by openSearch; the pick test resumes this controller after a result is tapped, so
     * openSearch must run first.
     */
    private ActivityController<BaseActivity> main;

    /**
     * These static flags and the chosen customer would otherwise carry over from the previous
     * test: each test starts online, enabled, with no client pending and no customer chosen.
     */
    @Before
    public void resetStatics() {
        AppUtils.clearCustomer();
        BaseActivity.clientPending = false;
        BaseActivity.networkAvailable = true;
        BaseActivity.enabled = true;
    }

    /** Logs the sales user in and taps the customer list's search bar; returns the search page. */
    private SearchActivity openSearch() {
        main = Robolectric.buildActivity(BaseActivity.class, AppTestSupport.login("200000001", "123456", true)).setup();
        main.get().findViewById(R.id.cust_serch).performClick();
        // The click only records the start intent and nothing launches it, so the test checks its
        // target class and builds SearchActivity from that same intent.
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        // The main screen is paused as it would be under the search page; pickedResult later
        // resumes it to run its resume logic.
        main.pause();
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    /** Clears the input (the history shows again), types an account number, taps search and waits for the result list. */
    private static ListView search(SearchActivity page, String account) {
        EditText input = page.findViewById(R.id.search_input);
        // Emptying first makes the next setText a real change even when the same account is typed
        // again.
        input.setText("");
        input.setText(account);
        page.findViewById(R.id.search_button).performClick();
        View results = page.findViewById(R.id.search_result_layout);
        ListView list = page.findViewById(R.id.search_result_list);
        // The reply comes back asynchronously. Waiting only for rows would time out on a search
        // with no hits, so the empty view also ends the wait, up to 5000 ms.
        AppTestSupport.waitUntil(() -> results.getVisibility() == View.VISIBLE
                && (list.getAdapter().getCount() > 0 || page.findViewById(R.id.search_result_empty).getVisibility() == View.VISIBLE), 5000);
        return list;
    }

    private static String shownAccount(ListView list, int position) {
        // A null convertView inflates a fresh row, so the shown account can be read without the
        // list being laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.customer_account)).getText().toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work the click handler posted, such as finishing the page, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsOneAccountAndKeepsTheHistory() {
        SearchActivity page = openSearch();
        ListView history = page.findViewById(R.id.search_history_list);
        // A new search page starts with an empty history, because clearing the history ends this
        // test.
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_history_empty).getVisibility());

        // ACCOUNTFROM = ACCOUNTTO: exactly that customer.
        ListView results = search(page, "100000117");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("100000117", shownAccount(results, 0));
        search(page, "100000118");
        // The same number searched again (the input kept) stays once in the history.
        page.findViewById(R.id.search_button).performClick();
        // Waits until the latest dialog has closed, meaning the repeated search finished before
        // the history is read.
        AppTestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);

        // Emptying the input shows the history, newest first; it is kept for the next visit.
        ((EditText) page.findViewById(R.id.search_input)).setText("");
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_history_layout).getVisibility());
        // Three searches but two entries: the repeated 100000118 is stored once, and as the newest
        // it is item 0.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("100000118", history.getAdapter().getItem(0));
        page.finish();
        // Built with no intent; finding two entries shows the history lives outside the finished
        // page.
        SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView kept = again.findViewById(R.id.search_history_list);
        assertEquals(2, kept.getAdapter().getCount());

        // A history entry searches again; clear empties the history.
        kept.performItemClick(null, 1, 1);
        ListView found = again.findViewById(R.id.search_result_list);
        AppTestSupport.waitUntil(() -> found.getAdapter().getCount() > 0, 5000);
        assertEquals("100000117", shownAccount(found, 0));
        ((EditText) again.findViewById(R.id.search_input)).setText("");
        // The input is emptied first so that the history section with its clear button is showing.
        again.findViewById(R.id.search_history_clear).performClick();
        assertEquals(0, kept.getAdapter().getCount());
        assertEquals(View.VISIBLE, again.findViewById(R.id.search_history_empty).getVisibility());
    }

    @Test
    public void onlyTheSalesUsersOwnCustomersAreFoundAndPickable() {
        SearchActivity page = openSearch();
        // Another sales desk's client is not in this user's range.
        ListView results = search(page, "100000003");
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.search_result_empty).getVisibility());

        // The user's own account is listed but cannot be picked.
        results = search(page, "200000001");
        assertEquals("200000001", shownAccount(results, 0));
        // Tapping the user's own row leaves the page open, sets no pending client and keeps the
        // current account.
        tap(results, 0);
        assertFalse(page.isFinishing());
        assertFalse(BaseActivity.clientPending);
        assertEquals("200000001", AppUtils.getAccount());
    }

    @Test
    public void pickedResultSwitchesTheListScreenToThatCustomerOnResume() {
        SearchActivity page = openSearch();
        ListView results = search(page, "100000118");
        tap(results, 0);
        // Picking another customer's row finishes the search page.
        assertTrue(page.isFinishing());

        main.resume();
        shadowOf(Looper.getMainLooper()).idle();
        BaseActivity base = main.get();
        assertEquals("100000118", AppUtils.getAccount());
        assertEquals(View.VISIBLE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        HomeFragment home = AppTestSupport.page(base, HomeFragment.class);
        assertTrue(home.isVisible());
        // The home page is opened with isStart true for the picked customer.
        assertTrue(home.getArguments().getBoolean("isStart"));
        assertEquals("100000118", ((TextView) base.findViewById(R.id.home_acount)).getText().toString());
        assertFalse(BaseActivity.clientPending);
        // The home page's INIT for that account brings its prices.
        ListView prices = base.findViewById(R.id.home_listview);
        // The price list fills only when that account's data arrives, so the test waits up to 5000
        // ms.
        AppTestSupport.waitUntil(() -> prices.getAdapter().getCount() > 0, 5000);
    }
}
