/*
 * Exercises the home price list, its settings popup and the view a sales user gets when acting for
 * a customer. openMain resets the static connection and customer state, logs in and builds
 * BaseActivity; shownHome finds the visible HomeFragment. shown and stored turn the displayed rows
 * and the rows saved in DataRepository into the same string of text, hex colour and closed flag,
 * so the two can be compared. waitFor advances the main looper in 16 ms steps while polling, so
 * posted UI work runs during a wait. Server behaviour is changed through TradingServer calls and
 * put back in finally blocks.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.db.DataRepository;
import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.bean.Customer;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.service.TimeService;
import com.galrarel.androidtrade.websocket.WebSocketClient;
import common.AppUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import support.AppTestSupport;
import support.ShadowExitApp;
import tradeserver.TradingServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * The client account used by most tests here; it is also the customer the sales user acts for
     * below.
     */
    private static final String CLIENT = "100000106";
    private final TradingServer server = AppTestSupport.server();
    private BaseActivity main;

    /** Resets statics that other tests may change, logs in and opens the main screen. */
    public static BaseActivity openMain(String user, boolean sales) {
        // These flags are static and survive across tests, so they are reset before the activity
        // reads them.
        BaseActivity.networkAvailable = true;
        BaseActivity.clientPending = false;
        TimeService.isDisconnected = false;
        AppUtils.clearCustomer();
        return Robolectric.buildActivity(BaseActivity.class, AppTestSupport.login(user, "123456", sales)).setup().get();
    }

    public static HomeFragment shownHome(BaseActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a HomeFragment that is not hidden counts; null means none is shown.
            if (f instanceof HomeFragment && !f.isHidden()) {
                return (HomeFragment) f;
            }
        }
        return null;
    }

    /** Waits while the fake clock moves on frame by frame, so layouts and posted work run. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        AppTestSupport.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        }, ms);
    }

    public static View popupItem(BaseActivity activity, int id) {
        // Each call taps the home settings button and reads the newest popup, so an item is looked
        // up in a fresh showing.
        activity.findViewById(R.id.home_set).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** The rows as shown: name, sell and buy with their colours, and whether marked closed. */
    public static List<String> shown(HomeFragment home) {
        ListView list = home.getView().findViewById(R.id.home_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.item_price_name) + text(row, R.id.item_price_sell) + text(row, R.id.item_price_buy)
                    + (row.findViewById(R.id.item_price_inactive).getVisibility() == View.VISIBLE));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Each field becomes its text, a space, the ARGB hex of its colour and a space; white text
        // "1.2" gives "1.2 ffffffff ".
        return view.getText() + " " + Integer.toHexString(view.getCurrentTextColor()) + " ";
    }

    /** The rows as the stored quotes say they must be shown (0 up green, 1 white, 2 down red). */
    static List<String> stored(BaseActivity activity) {
        List<String> rows = new ArrayList<>();
        for (PriceList p : new DataRepository(activity).getPriceLists()) {
            // Active "0" marks a closed product; its name and both prices are then expected in
            // grey ff777777, whatever their colour codes.
            boolean closed = "0".equals(p.getActive());
            // The name is expected in code 1, white, unless the product is closed.
            rows.add(p.getPricelistName() + colour(closed, 1) + p.getPricelistSell() + colour(closed, p.getPriceSellColor())
                    + p.getPricelistBuy() + colour(closed, p.getPriceBuyColor()) + closed);
        }
        return rows;
    }

    private static String colour(boolean closed, int code) {
        // Any code other than 0 or 1 maps to red.
        return closed ? " ff777777 " : code == 0 ? " ff46ed00 " : code == 1 ? " ffffffff " : " ffff0200 ";
    }

    @Test
    public void priceListFollowsEveryPriceChange() {
        HomeFragment home = shownHome(main = openMain(CLIENT, false));
        List<String> first = shown(home);
        assertEquals(stored(main), first);
        // Starting HomePriceService begins the feed. The wait needs the rows to differ from the
        // first view, to match the store and to show an up or down colour, so that a change has
        // actually reached the screen.
        ServiceController<HomePriceService> feed = Robolectric.buildService(HomePriceService.class).create().startCommand(0, 1);
        try {
            waitFor(() -> !shown(home).equals(first) && shown(home).equals(stored(main))
                    && String.join(" ", shown(home)).matches(".*(46ed00|ff0200).*"), 8000);
            // Closing EURUSD on the server must grey row 2 and mark it closed; finally reopens it
            // and stops the service for later tests.
            server.setProductActive("EURUSD", false);
            waitFor(() -> shown(home).get(2).endsWith("ff777777 true") && shown(home).equals(stored(main)), 5000);
        } finally {
            server.setProductActive("EURUSD", true);
            feed.destroy();
        }
    }

    @Test
    public void invalidPricesEmptyTheListAndTheScrollWatchEndsWithThePage() throws Exception {
        HomeFragment home = shownHome(main = openMain(CLIENT, false));
        ListView list = home.getView().findViewById(R.id.home_listview);
        // An empty Prices array is handed to loadPrices, which runs on its own thread and is
        // joined before the list is checked.
        home.priceJson = new JSONObject("{\"Prices\":[]}");
        Thread worker = new Thread(home::loadPrices);
        worker.start();
        worker.join();
        // The rows go with the prices; left shown, a tap on one would read past the empty list.
        waitFor(() -> list.getChildCount() == 0, 3000);

        // A move on the scroll view starts the fragment's scrollThread, and removing the fragment
        // must end it within a second.
        home.getView().findViewById(R.id.home_scroll).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0));
        assertTrue(home.scrollThread.isAlive());
        main.getSupportFragmentManager().beginTransaction().remove(home).commitNow();
        home.scrollThread.join(1000);
        assertFalse(home.scrollThread.isAlive());
    }

    @Test
    public void rowOpensTradeScreenForItsProduct() {
        ListView list = shownHome(main = openMain(CLIENT, false)).getView().findViewById(R.id.home_listview);
        // Row 1 is LLSUSD with id 2, and the intent passes both to SellandBuyActivity.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent trade = shadowOf(main).getNextStartedActivity();
        assertEquals(SellandBuyActivity.class.getName(), trade.getComponent().getClassName());
        assertEquals("2", trade.getStringExtra("nameid"));
        assertEquals("LLSUSD", trade.getStringExtra("nameen"));
    }

    @Test
    public void soundAndShakeNeedNotifyAndOnlyOkSaves() {
        main = openMain(CLIENT, false);
        popupItem(main, R.id.homeset_noti).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox notify = dialog.findViewById(R.id.notifion_yn);
        CheckBox sound = dialog.findViewById(R.id.noti_sound);
        CheckBox shake = dialog.findViewById(R.id.noti_shake);
        // The defaults are all on.
        assertTrue(notify.isChecked() && sound.isChecked() && shake.isChecked());
        // Unchecking notify clears sound and shake, and while notify is off they cannot be checked
        // again.
        notify.performClick();
        assertFalse(sound.isChecked() || shake.isChecked());
        sound.performClick();
        shake.performClick();
        assertFalse(sound.isChecked() || shake.isChecked());
        dialog.findViewById(R.id.noti_ok).performClick();
        assertEquals("[false, false, false]", Arrays.toString(AppUtils.getNotifySettings()));

        // The test keeps using the CheckBox objects from the first opening. Changes followed by
        // cancel must not be kept, so reopening shows the saved all-off state.
        popupItem(main, R.id.homeset_noti).performClick();
        notify.performClick();
        sound.performClick();
        dialog.findViewById(R.id.noti_cancle).performClick();
        popupItem(main, R.id.homeset_noti).performClick();
        assertFalse(notify.isChecked() || sound.isChecked() || shake.isChecked());
    }

    /**
     * Each row's amount text, with a * after the row marked as default.
     */
    private static List<String> lots(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.lot_listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((EditText) row.findViewById(R.id.item_lot_amount)).getText()
                    + (((RadioButton) row.findViewById(R.id.item_lot_default)).isChecked() ? "*" : ""));
        }
        return rows;
    }

    /** Opens the lot settings and waits for their rows; the dialog lays out before the reply comes. */
    private Dialog openLots(String... rows) {
        // Holding the lot replies lets the dialog be caught before its rows arrive. The first wait
        // ends when a newer dialog, shown while loading, replaces it as the latest.
        server.holdLotReplies();
        Dialog dialog;
        try {
            popupItem(main, R.id.tv_lot_settings).performClick();
            dialog = ShadowDialog.getLatestDialog();
            waitFor(() -> ShadowDialog.getLatestDialog() != dialog, 3000);
        } finally {
            // Released in finally so that a failed wait does not leave the server holding replies.
            server.releaseLotReplies();
        }
        waitFor(() -> lots(dialog).equals(Arrays.asList(rows)) && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        return dialog;
    }

    private static View row(Dialog dialog, int i, int id) {
        return ((ListView) dialog.findViewById(R.id.lot_listView)).getChildAt(i).findViewById(id);
    }

    @Test
    public void lotSettingsShowPresetsAndSaveTheChosenDefault() {
        main = openMain(CLIENT, false);
        // No preset on the server: INIT amounts (10_50_100_500 of 100 a lot), the first chosen.
        Dialog dialog = openLots("0.1*", "0.5", "1", "5");
        // Makes row 2 the default and changes row 1 to 2 lots; submit must save and show the
        // success toast.
        row(dialog, 2, R.id.item_lot_default).performClick();
        ((EditText) row(dialog, 1, R.id.item_lot_amount)).setText("2");
        dialog.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> !dialog.isShowing(), 5000);
        assertEquals(main.getString(R.string.succeed), ShadowToast.getTextOfLatestToast());

        // The socket of the first opening is read by reflection; opening the dialog again must
        // close it.
        WebSocketClient first = ReflectionHelpers.getField(shownHome(main), "lotSocket");
        Dialog again = openLots("0.1", "2", "1*", "5");
        assertFalse(first.isConnected());
        ((Spinner) again.findViewById(R.id.product_spinner)).setSelection(1);
        waitFor(() -> lots(again).equals(Arrays.asList("0.1*", "0.5", "1", "5")) && !ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((EditText) row(again, 0, R.id.item_lot_amount)).setText("0");
        ShadowToast.reset();
        again.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(main.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
    }

    @Test
    public void confirmedExitEndsTheApp() {
        main = openMain(CLIENT, false);
        // ShadowExitApp counts exit calls; confirming exit must add exactly one.
        int exits = ShadowExitApp.exits;
        popupItem(main, R.id.homeset_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(exits + 1, ShadowExitApp.exits);
    }

    /** A sales user taps a customer on the customer list; returns the customer's home. */
    private HomeFragment actFor(String customer) {
        ListView customers = main.findViewById(R.id.customerList);
        // A one-element array lets the lambda record the index. The list fills asynchronously, so
        // the search repeats until the account is found.
        int[] at = {-1};
        waitFor(() -> {
            for (int i = 0; i < customers.getAdapter().getCount(); i++) {
                Object item = customers.getAdapter().getItem(i);
                if (item instanceof Customer && customer.equals(((Customer) item).getAccount())) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        }, 5000);
        customers.performItemClick(null, at[0], at[0]);
        waitFor(() -> shownHome(main) != null, 3000);
        return shownHome(main);
    }

    @Test
    public void customerHomeLoadsItsOwnPricesAndReturnsToCustomerList() {
        main = openMain("200000001", true);
        HomeFragment home = actFor(CLIENT);
        // Acting for a customer shows an updating dialog over an empty list until that customer's
        // prices arrive.
        Dialog updating = ShadowDialog.getLatestDialog();
        assertTrue(updating.isShowing() && shown(home).isEmpty());
        waitFor(() -> !updating.isShowing() && shown(home).size() == 3, 5000);
        assertEquals(stored(main), shown(home));
        assertEquals(CLIENT, ((TextView) home.getView().findViewById(R.id.home_acount)).getText().toString());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // ACTION_PRICE_LOW makes the home page reload: a new dialog is shown and then dismissed,
        // and the rows still match the store.
        main.sendBroadcast(new Intent(TimeService.ACTION_PRICE_LOW).setPackage(main.getPackageName()));
        waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs && !ShadowDialog.getLatestDialog().isShowing(), 3000);
        assertEquals(stored(main), shown(home));

        // The popup's customer entry is visible for a sales user and takes them back to the
        // customer list under their own account.
        View customers = popupItem(main, R.id.homeset_cust);
        assertTrue(customers.isShown());
        customers.performClick();
        waitFor(() -> shownHome(main) == null, 3000);
        assertTrue(main.findViewById(R.id.customerList).isShown());
        assertEquals("200000001", AppUtils.getAccount());
    }

    @Test
    public void stalledCustomerLoadOffersReconnect() throws Exception {
        main = openMain("200000001", true);
        // INIT fails, so the customer's prices never arrive and the wait times out.
        server.setFailingCommand("INIT");
        try {
            HomeFragment home = actFor(CLIENT);
            // A low-price broadcast restarts the wait; one prompt follows, not one every ten seconds.
            main.sendBroadcast(new Intent(TimeService.ACTION_PRICE_LOW).setPackage(main.getPackageName()));
            AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 12000);
            // After the prompt, 11 real seconds pass before idling; if the timeout repeated, a
            // second AlertDialog would be counted.
            Thread.sleep(11000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
            AlertDialog reconnect = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.onlineAgain), shadowOf(reconnect).getMessage().toString());
            server.setFailingCommand(null);
            // With INIT answering again, the positive button reloads the three rows.
            reconnect.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> shown(home).size() == 3 && !ShadowDialog.getLatestDialog().isShowing(), 5000);
            assertEquals(stored(main), shown(home));
        } finally {
            server.setFailingCommand(null);
        }
    }
}
