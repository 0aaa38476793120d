/*
 * Exercises the product-choice screen that the home page opens. open() logs account 100000107 in,
 * taps the home page's product button and builds the screen from the intent that tap started,
 * keeping both the home activity and that intent in fields. submit() ticks rows to match a wanted
 * list and taps submit. choose() then waits for the screen to close, hands its result back to the
 * home activity and reads the product names the home page lists. One test checks that the choice
 * is kept by the server across logins; the other checks an empty submit and a refused
 * UPDATESETTING command.
 */
package com.galrarel.androidtrade.fragment;

import static app.chart.HomeFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import app.chart.HomeFragmentTest;
import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import common.AppUtils;
import org.json.JSONObject;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProductFragmentActivityTest {
    /**
     * TWO is the first two entries of ALL in the same order, so comparing it with a list read from
     * the home page checks both which products are shown and their order.
     */
    static final List<String> ALL = Arrays.asList("LLGUSD", "LLSUSD", "EURUSD"), TWO = ALL.subList(0, 2);
    private BaseActivity main;
    private Intent request;

    /** Logs in and opens the screen the home page's product button asks for. */
    private ProductFragmentActivity open() {
        main = HomeFragmentTest.openMain("100000107", false);
        main.findViewById(R.id.product_set).performClick();
        request = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProductFragmentActivity.class, request).setup().get();
    }

    /** Ticks the rows so that exactly these products are chosen, then taps submit. */
    private static void submit(ProductFragmentActivity screen, List<String> chosen) {
        ListView rows = screen.findViewById(R.id.product_listView);
        // Only rows the ListView has attached as children are visited, so a product whose row is
        // not attached is never toggled.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.product_text)).getText().toString();
            // A row is clicked only when its tick differs from the wanted state. With TWO wanted,
            // a ticked LLGUSD row is left alone and a ticked EURUSD row is clicked once to clear
            // it.
            if (((CheckBox) row.findViewById(R.id.product_checked)).isChecked() != chosen.contains(name)) {
                row.findViewById(R.id.checkline).performClick();
            }
        }
        screen.findViewById(R.id.product_shapeButton).performClick();
    }

    private List<String> home() {
        waitFor(() -> true, 200);
        // Keeps the text before the first space of each shown home row, so a row reading "EURUSD
        // 1.1 1.2" gives "EURUSD".
        return HomeFragmentTest.shown(HomeFragmentTest.shownHome(main)).stream().map(r -> r.split(" ")[0]).collect(Collectors.toList());
    }

    /** Submits; the saved screen closes with 808, which the home page gets back. */
    private List<String> choose(ProductFragmentActivity screen, List<String> chosen) {
        submit(screen, chosen);
        waitFor(screen::isFinishing, 5000);
        assertEquals("Product settings saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(808, shadowOf(screen).getResultCode());
        // The screen was built apart from the home activity, so its result is delivered by hand,
        // matched to the intent that started it.
        shadowOf(main).receiveResult(request, 808, new Intent());
        return home();
    }

    @Test
    public void chosenProductsAreKeptPerAccountAndHomeListsOnlyThem() throws Exception {
        ProductFragmentActivity first = open();
        // The socket's session cookie is this login's own.
        assertEquals("session=" + AppUtils.getLoginInfo()[2], first.headers.get(0).getValue());
        assertEquals(TWO, choose(first, TWO));
        // INFO lists the two shown products and nothing after them (the last product is hidden).
        assertEquals(2, new JSONObject(first.updateJson).getJSONArray("INFO").length());
        // The server keeps the choice: the next login of the account shows the same two.
        ProductFragmentActivity again = open();
        // open() logged in again and replaced main, so this reads the fresh home page before
        // anything is chosen on the new screen.
        assertEquals(TWO, home());
        assertEquals(ALL, choose(again, ALL));
    }

    @Test
    public void nothingChosenSendsNothingAndAnUnansweredSubmitFails() {
        ProductFragmentActivity screen = open();
        // With nothing ticked, submit must show no new dialog and open no socket; the dialog
        // captured here is compared after the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        submit(screen, new ArrayList<>());
        assertSame(before, ShadowDialog.getLatestDialog());
        assertSame(null, screen.socket);
        // The server refuses UPDATESETTING from here on; the finally block clears this so later
        // tests see a server that answers.
        AppTestSupport.server().setFailingCommand("UPDATESETTING");
        try {
            submit(screen, ALL);
            Dialog submitting = ShadowDialog.getLatestDialog();
            // Up to 12 s is allowed for the submitting dialog to close after the refusal, before
            // the fail toast and the still-open screen are checked.
            AppTestSupport.waitUntil(() -> !submitting.isShowing(), 12000);
            assertEquals(screen.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
        } finally {
            AppTestSupport.server().setFailingCommand(null);
        }
    }
}
