/*
 * Drives the limit-order tab of the main screen under Robolectric: each test logs in through
 * AppTestSupport, opens the tab with its radio button and waits for the loading dialog to close
 * before reading the list. Orders go through a LimitedAddActivity built from the intent the tab
 * starts, and each result dialog is awaited by comparing the latest AlertDialog with the one seen
 * before the action. The fields main, tab and form hold the controllers of the current run, so
 * openTab must come before openForm, and openForm before submit and backToList, which move both
 * activities through their lifecycles. The server's price feed is paused before each test and
 * resumed after it.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LimitedAddActivity;
import com.galrarel.androidtrade.bean.Limit;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import common.AppUtils;
import support.AppTestSupport;

/** The limit-order tab against the stand-in: list, delete, the sales rule and editing a row. */
@RunWith(RobolectricTestRunner.class)
public class LimitPriceFragmentTest {
    /**
     * Upper bound in milliseconds for every waitUntil that waits on a server reply or a new
     * dialog.
     */
    private static final long WAIT = 15000;

    /**
     * Set by openTab; openForm pauses and stops it behind the form, and backToList restarts and
     * resumes it so the tab reloads.
     */
    private ActivityController<BaseActivity> main;
    private LimitPriceFragment tab;
    /**
     * Holds the form opened last by openForm; backToList checks that it is finishing and then
     * destroys it.
     */
    private ActivityController<LimitedAddActivity> form;

    @Before
    public void reset() {
        // Clears the saved customer and resets the static network flags, so each test starts
        // logged out on an available connection whatever an earlier test left.
        AppUtils.clearCustomer();
        BaseActivity.networkAvailable = true;
        BaseActivity.clientPending = false;
        // A still market keeps the form's default prices valid until they reach the stand-in.
        AppTestSupport.server().setFeedPaused(true);
    }

    @After
    public void resumeFeed() {
        // Resumes the feed so the paused state does not carry over into later tests that use the
        // same server.
        AppTestSupport.server().setFeedPaused(false);
    }

    @Test
    public void placedOrderIsListedAndDeletedAfterConfirm() {
        openTab("100000114", null);
        int before = rows();
        // The empty label shows only while the list has no rows, so its expected visibility
        // follows the count found on entry.
        assertEquals(before == 0 ? View.VISIBLE : View.GONE, view(R.id.limited_no).getVisibility());
        // A TIME_CHANGED broadcast limited to the app's own package must reach the tab's receiver,
        // which copies its time extra into the app_time view.
        main.get().sendBroadcast(new Intent("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION")
                .setPackage(main.get().getPackageName()).putExtra("time", "2031-02-03 04:05:06").putExtra("internet", "true"));
        idle();
        assertEquals("2031-02-03 04:05:06", text(tab.getView(), R.id.app_time));

        // Keeps product, validity and price as the form shows them, so the new row can be checked
        // against what was submitted.
        String[] chosen = new String[3];
        AlertDialog result = submit(openForm(-1), add -> {
            add.findViewById(R.id.buy_radio).performClick();
            away(add, R.id.order_left);
            chosen[0] = selected(add, R.id.product_spinner);
            chosen[1] = selected(add, R.id.validity_spinner);
            chosen[2] = text(add, R.id.orderPrice);
        });
        backToList(result);

        // backToList already reloaded on resume, so the new order is listed before the visibility
        // hook runs.
        assertEquals(before + 1, rows());
        // The visibility hook empties the list and asks for it again.
        tab.setUserVisibleHint(true);
        AppTestSupport.waitUntil(() -> rows() == before + 1, WAIT);
        View row = row(before);
        assertEquals(chosen[0], text(row, R.id.news_product));
        assertEquals(chosen[1], text(row, R.id.validitytime));
        assertEquals(chosen[2], text(row, R.id.news_deal));
        // No stop loss was set on this order, so that column stays empty.
        assertEquals("", text(row, R.id.new_stoploss));
        assertEquals(View.GONE, view(R.id.limited_no).getVisibility());

        row.findViewById(R.id.item_limit_delete).performClick();
        AlertDialog deleted = nextDialog(result);
        assertEquals("Limit order deleted.", shadowOf(deleted).getMessage());
        // The row stays until the dialog is confirmed; only the click removes it.
        assertEquals(before + 1, rows());
        click(deleted);
        assertEquals(before, rows());
        assertEquals(before == 0 ? View.VISIBLE : View.GONE, view(R.id.limited_no).getVisibility());
    }

    @Test
    public void deletingOrderGoneFromServerShowsReasonUntilReload() {
        openTab("100000114", null);
        int before = rows();
        AlertDialog result = submit(openForm(-1), add -> {
            add.findViewById(R.id.sell_radio).performClick();
            away(add, R.id.order_right);
        });
        backToList(result);
        // The order number is read from the tab's own list so that the server-side cancel can name
        // it.
        String orderNo = ((Limit) tab.limitList.get(before)).getOrderNo();
        // Another session of the account cancels it meanwhile.
        AppTestSupport.ask("{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETELIMITORDER\",\"ACCOUNT\":\"100000114\",\"ORDERNUMBER\":\"" + orderNo + "\"}");

        row(before).findViewById(R.id.item_limit_delete).performClick();
        AlertDialog failed = nextDialog(result);
        // The server no longer knows the order; after confirming, the row is still listed.
        assertEquals("Limit order not found.", shadowOf(failed).getMessage());
        click(failed);
        assertEquals(before + 1, rows());

        // A pause and resume makes the tab reload, and the reload no longer contains the order
        // cancelled on the server.
        main.pause().resume();
        waitLoaded();
        assertEquals(before, rows());
    }

    @Test
    public void salesUserGetsExplanationInsteadOfForm() {
        // The main screen opens it with the sales user type that a sales login brings.
        openTab("100000115", "SALES");
        // For this user type, tapping add shows a dialog with the isselet text and starts no
        // activity.
        view(R.id.limited_add).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.isselet), shadowOf(dialog).getMessage());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void editingRowRestoresFormAndEditsSameOrder() {
        openTab("100000114", null);
        int before = rows();
        // Chooses the second product and validity, then idles so work triggered by those
        // selections settles before the third amount is chosen; stop profit and stop loss are both
        // turned on.
        AlertDialog placed = submit(openForm(-1), add -> {
            ((Spinner) add.findViewById(R.id.product_spinner)).setSelection(1);
            ((Spinner) add.findViewById(R.id.validity_spinner)).setSelection(1);
            idle();
            ((Spinner) add.findViewById(R.id.amount_spinner)).setSelection(2);
            add.findViewById(R.id.store_sub).performClick();
            add.findViewById(R.id.sell_radio).performClick();
            add.findViewById(R.id.order_right).performClick();
            add.findViewById(R.id.Profit_check).performClick();
            add.findViewById(R.id.loss_check).performClick();
        });
        backToList(placed);
        View row = row(before);
        String orderNo = ((Limit) tab.limitList.get(before)).getOrderNo();

        // Tapping the row opens the form filled from that order: the product spinner is locked and
        // every field must match the row.
        LimitedAddActivity edit = openForm(before);
        assertEquals(text(row, R.id.news_product), selected(edit, R.id.product_spinner));
        assertFalse(edit.findViewById(R.id.product_spinner).isEnabled());
        assertTrue(((RadioButton) edit.findViewById(R.id.sell_radio)).isChecked());
        assertTrue(((RadioButton) edit.findViewById(R.id.store_sub)).isChecked());
        // The row shows the amount with a Lots prefix, the form the bare amount.
        assertEquals(text(row, R.id.item_limit_lots), "Lots " + selected(edit, R.id.amount_spinner));
        assertEquals(text(row, R.id.validitytime), selected(edit, R.id.validity_spinner));
        assertEquals(text(row, R.id.news_deal), text(edit, R.id.orderPrice));
        assertEquals(text(row, R.id.new_stoploss), text(edit, R.id.stoplossprice));
        assertEquals(text(row, R.id.news_stopProfit), text(edit, R.id.stopProfitprice));

        // A higher sell price needs the stop loss raised with it.
        AlertDialog edited = submit(edit, add -> {
            add.findViewById(R.id.order_right).performClick();
            add.findViewById(R.id.stop_right).performClick();
        });
        assertEquals("Limit order accepted.", shadowOf(edited).getMessage());
        // Read before backToList destroys the form.
        String price = text(edit, R.id.orderPrice);
        backToList(edited);
        assertEquals(before + 1, rows());
        // Same order number at the same position: the edit changed the existing order instead of
        // adding one.
        assertEquals(orderNo, ((Limit) tab.limitList.get(before)).getOrderNo());
        assertEquals(price, text(row(before), R.id.news_deal));
        // The old row view is compared with a fresh one; the amount was not touched by the edit,
        // so lots must be unchanged.
        assertEquals(text(row, R.id.item_limit_lots), text(row(before), R.id.item_limit_lots));

        // Editing an order that another session cancelled meanwhile is refused.
        LimitedAddActivity again = openForm(before);
        AppTestSupport.ask("{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETELIMITORDER\",\"ACCOUNT\":\"100000114\",\"ORDERNUMBER\":\"" + orderNo + "\"}");
        // Submitting the form unchanged after the cancel brings the refusal, and the form stays
        // open after it is confirmed.
        AlertDialog refused = submit(again, add -> { });
        assertEquals("The limit order to edit was not found.", shadowOf(refused).getMessage());
        click(refused);
        assertFalse(again.isFinishing());
    }

    @Test
    public void recreatedViewKeepsOneClockAndClosingTheTabClosesItsSocket() {
        openTab("100000114", null);
        // Detaching and reattaching recreates the tab's view, after which exactly one time
        // receiver may be registered.
        FragmentManager pages = main.get().getSupportFragmentManager();
        pages.beginTransaction().detach(tab).commitNow();
        pages.beginTransaction().attach(tab).commitNow();
        waitLoaded();
        assertEquals(1, clocks());
        WebSocketClient socket = tab.socketClient;
        assertTrue(socket.isConnected());
        // Removing the fragment must unregister that receiver and disconnect the socket held in
        // socketClient.
        pages.beginTransaction().remove(tab).commitNow();
        assertEquals(0, clocks());
        assertFalse(socket.isConnected());
    }

    /**
     * Counts the receivers registered with the application for TIME_CHANGED that are the tab's
     * TimeReceiver.
     */
    private static long clocks() {
        Intent tick = new Intent("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tick).stream()
                .filter(r -> r instanceof LimitPriceFragment.TimeReceiver).count();
    }

    // ---- steps a user takes ----

    private void openTab(String user, String userType) {
        // Logs in with the given account and builds the main screen from the resulting intent; a
        // non-null userType is added as the usertype extra.
        Intent next = AppTestSupport.login(user, "123456", false);
        if (userType != null) {
            next.putExtra("usertype", userType);
        }
        main = Robolectric.buildActivity(BaseActivity.class, next).setup();
        main.get().findViewById(R.id.radioButton_limitedprice1).performClick();
        idle();
        tab = AppTestSupport.page(main.get(), LimitPriceFragment.class);
        waitLoaded();
    }

    /** The list has arrived once the tab's loading dialog is gone. */
    private void waitLoaded() {
        // Must be called right after the action that shows the loading dialog, since the latest
        // dialog is taken as that dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        AppTestSupport.waitUntil(() -> !loading.isShowing(), WAIT);
    }

    /** Opens the order form from the add button (row -1) or by tapping that row. */
    private LimitedAddActivity openForm(int row) {
        if (row < 0) {
            view(R.id.limited_add).performClick();
        } else {
            ListView list = (ListView) view(R.id.limited_listview);
            // Passes the row view with position and id both set to the index, as the tab's item
            // listener receives them.
            list.performItemClick(row(row), row, row);
        }
        // Robolectric records the intent instead of launching it, so the form is built from that
        // intent by hand.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LimitedAddActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped, as it would be behind the form.
        main.pause().stop();
        form = Robolectric.buildActivity(LimitedAddActivity.class, intent).setup();
        idle();
        return form.get();
    }

    /** Fills the form, taps submit and returns the result dialog. */
    private AlertDialog submit(LimitedAddActivity add, Consumer<LimitedAddActivity> fill) {
        // Taken before filling, so nextDialog waits for a dialog that the submit itself shows.
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        fill.accept(add);
        add.findViewById(R.id.present).performClick();
        return nextDialog(previous);
    }

    /** Confirms the accepted order; the form closes and the tab resumes and reloads. */
    private void backToList(AlertDialog result) {
        assertEquals("Limit order accepted.", shadowOf(result).getMessage());
        click(result);
        assertTrue(form.get().isFinishing());
        form.pause().stop().destroy();
        // Restarting and resuming the main screen makes the tab reload its list, which waitLoaded
        // then awaits.
        main.restart().resume();
        waitLoaded();
    }

    private static AlertDialog nextDialog(AlertDialog previous) {
        // Compares by identity, so any dialog shown after previous counts, including when previous
        // is null.
        AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, WAIT);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private int rows() {
        return ((ListView) view(R.id.limited_listview)).getAdapter().getCount();
    }

    private View row(int position) {
        ListView list = (ListView) view(R.id.limited_listview);
        // Builds a new row view from the adapter rather than reading one on screen, so it reflects
        // the data the adapter holds now.
        return list.getAdapter().getView(position, null, list);
    }

    private View view(int id) {
        return tab.getView().findViewById(id);
    }

    /** Three price steps away from the market, so a last tick of the feed cannot refuse it. */
    private static void away(LimitedAddActivity add, int stepper) {
        for (int i = 0; i < 3; i++) {
            add.findViewById(stepper).performClick();
        }
    }

    private static String selected(LimitedAddActivity add, int spinner) {
        // String.valueOf turns an empty selection into the text null rather than throwing.
        return String.valueOf(((Spinner) add.findViewById(spinner)).getSelectedItem());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(LimitedAddActivity add, int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock, so clicks
        // and broadcasts are handled before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
