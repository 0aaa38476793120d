package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.marketOrder;
import static support.AppTestSupport.text;
import static support.AppTestSupport.waitUntil;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.galrarel.android.jb.R;

import app.chart.StorageFragment;
import app.db.PriceHandDatabase;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class StorageStopPriceTest {
    private static final String TRADER = "100000112";

    private ActivityController<BaseActivity> main;

    @Before
    public void resetStatics() {
        StorageFragment.stopPriceUpdated = false;
        StorageStopPrice.selectedIndex = -1;
    }

    /** Taps the positions tab and returns its list's adapter once it has rows. */
    private ExpandableListAdapter positions() {
        main.get().findViewById(R.id.radioButton_storage1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StorageFragment page = AppTestSupport.page(main.get(), StorageFragment.class);
        ExpandableListAdapter rows = ((ExpandableListView) page.getView().findViewById(R.id.storage_eplist)).getExpandableListAdapter();
        waitUntil(() -> rows.getGroupCount() > 0, 5000);
        return rows;
    }

    /** The detail row of the newest position. */
    private static View newest(ExpandableListAdapter rows) {
        return rows.getChildView(rows.getGroupCount() - 1, 0, true, null, null);
    }

    /** Taps one of the row's buttons and opens the editor it starts. */
    private StorageStopPrice openEditor(View row, int button) {
        row.findViewById(button).performClick();
        return Robolectric.buildActivity(StorageStopPrice.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** Types a price and submits it; returns the message shown, or null when the page closed. */
    private static String submit(StorageStopPrice editor, BigDecimal price) {
        ((EditText) editor.findViewById(R.id.stop_price_input)).setText(price.toString());
        editor.findViewById(R.id.stop_price_submit).performClick();
        View shown = editor.getWindow().getDecorView();
        waitUntil(() -> editor.isFinishing() || shown.findViewById(R.id.stop_price_message).isShown(), 5000);
        return editor.isFinishing() ? null : text(shown, R.id.stop_price_message);
    }

    @Test
    public void setsTheStopLossOfAPositionRowAndReportsRefusals() {
        String orderNo = marketOrder(TRADER, "2", true, "1000", "1");
        main = AppTestSupport.openMain(TRADER);
        ExpandableListAdapter rows = positions();
        BigDecimal market = new BigDecimal(text(newest(rows), R.id.item_storage_market_price));
        StorageStopPrice editor = openEditor(newest(rows), R.id.item_storage_stop_loss_button);
        View shown = editor.getWindow().getDecorView();
        assertEquals(editor.getString(R.string.scr_stop_loss) + " " + orderNo,
                text(shown, R.id.stop_price_title) + " " + text(shown, R.id.stop_price_order_no));

        // A stop above the sell price that closes a buy is refused (code 2) with its resulttab text.
        PriceHandDatabase results = new PriceHandDatabase(editor);
        assertEquals(results.getResultReason("82"), submit(editor, market.add(BigDecimal.ONE)));

        // One below it is taken (code 0): the page closes and the row shows it once the tab resumes.
        BigDecimal stop = market.subtract(BigDecimal.ONE);
        assertEquals(null, submit(editor, stop));
        assertEquals(results.getResultReason("80"), ShadowToast.getTextOfLatestToast());
        main.pause().resume();
        assertEquals(stop + " --", text(newest(rows), R.id.item_storage_stop_loss) + " " + text(newest(rows), R.id.item_storage_take_profit));

        // The stand-in kept it: the tab built anew after another tab shows it from DEALORDER.
        main.get().findViewById(R.id.radioButton_home1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = positions();
        assertEquals(stop.toString(), text(newest(rows), R.id.item_storage_stop_loss));

        // Selling the same amount reduce-first closes the position while its take profit is edited (code 1).
        editor = openEditor(newest(rows), R.id.item_storage_take_profit_button);
        marketOrder(TRADER, "2", false, "1000", "2");
        assertEquals(results.getResultReason("81"), submit(editor, market.add(BigDecimal.ONE)));
        assertFalse(StorageFragment.stopPriceUpdated);
    }
}
