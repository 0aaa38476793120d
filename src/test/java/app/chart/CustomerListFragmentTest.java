/*
 * Exercises the customer list that a sales login sees on the main screen. It covers the first page
 * of 15, later pages loaded when the list is dragged to its end, picking a customer to act for,
 * and the settings popup. The static helpers log the sales user in, count data rows between header
 * and footer, drag the list with synthetic touch events, find and tap a row by account number and
 * reach the second page. The picked customer in AppUtils and the connection flags in BaseActivity
 * are static and persist between tests, so resetStatics clears them before each one.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.view.CustomListView;

import common.AppUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import support.AppTestSupport;

/** The sales user's customer list against the stand-in: paging, picking a customer, the settings popup. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListFragmentTest {
    /**
     * The sales login; its own account is listed last and cannot be picked.
     */
    static final String SALES = "200000001";
    /**
     * A second-page customer whose row shows the metal product and a net equity of 21000.00.
     */
    static final String CUSTOMER = "100000116";

    @Before
    public void resetStatics() {
        AppUtils.clearCustomer();
        BaseActivity.clientPending = false;
        BaseActivity.networkAvailable = true;
        BaseActivity.enabled = true;
    }

    /** Logs the sales user in, opens the main screen and waits for the first customer page. */
    static BaseActivity openSales() {
        // With true passed, the login's next intent carries usertype SALES, which the main screen
        // reads to show the customer list.
        Intent next = AppTestSupport.login(SALES, "123456", true);
        assertEquals("SALES", next.getStringExtra("usertype"));
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        CustomListView list = base.findViewById(R.id.customerList);
        AppTestSupport.waitUntil(() -> rows(list) > 0, 5000);
        return base;
    }

    static int rows(ListView list) {
        // The header row and the load-more footer are list items too, so they are subtracted to
        // count customers only.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Drags the list upwards, slowly, until its last row (the footer) is on screen, and lets go. */
    static void scrollToEnd(ListView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays out new rows
        // Each drag puts the finger down 5 px above the bottom edge and makes 20 moves, 100 ms
        // apart, up to 5 px from the top. It then holds still for 600 ms before lifting, so the
        // release should not fling the list. At most ten drags are made.
        int drags = 0;
        do {
            long down = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            float from = list.getHeight() - 5;
            float y = from;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int step = 1; step <= 20; step++) {
                // The path is linear: for a 500 px list, from is 495, and step 10 gives y = 495 -
                // 490 * 10 / 20 = 250.
                y = from - (from - 5) * step / 20f;
                list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * step, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 2600, MotionEvent.ACTION_MOVE, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 2700, MotionEvent.ACTION_UP, x, y, 0));
        } while (++drags < 10 && list.getLastVisiblePosition() < list.getCount() - 1);
        assertEquals("list end reached", list.getCount() - 1, list.getLastVisiblePosition());
    }

    /** The shown row of an account, or null. */
    static View row(ListView list, String account) {
        // Only rows currently laid out as children are searched, so the account must be on screen
        // to be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.item_customer_account);
            if (number != null && account.equals(number.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void tapRow(ListView list, String account) {
        View row = row(list, account);
        assertNotNull("row of " + account + " shown", row);
        // performItemClick needs the adapter position, which counts the header row; idling
        // afterwards runs the work the click posted.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sales list scrolled to its second page, which holds the customers these tests use. */
    static CustomListView secondPage(BaseActivity base) {
        CustomListView list = base.findViewById(R.id.customerList);
        // The first drag to the end requests page 2. Once more than 15 rows are in, a second drag
        // brings the new rows, with the accounts these tests use, on screen.
        scrollToEnd(list);
        AppTestSupport.waitUntil(() -> rows(list) > 15, 5000);
        scrollToEnd(list);
        return list;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void customerPagesLoadAtTheListEndUntilAnEmptyPage() {
        BaseActivity base = openSales();
        // The bar below the list stays hidden until a customer is picked.
        assertEquals(View.GONE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        CustomListView list = base.findViewById(R.id.customerList);
        TextView footer = list.findViewById(R.id.view_footer_text);
        String loadMore = base.getString(R.string.lists_load_more);
        // The header row holds the column titles, above the first page of 15.
        assertEquals(1, list.getHeaderViewsCount());
        // Child 0 is the header row; its first child is the account column title.
        TextView firstTitle = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals(base.getString(R.string.lists_col_account), firstTitle.getText().toString());
        assertEquals(15, rows(list));
        assertEquals(loadMore, footer.getText().toString());
        // Neither the header nor the footer, which still offers more, is a customer to pick.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 16, 0);
        assertEquals(SALES, AppUtils.getAccount());

        // The list end asks for page 2: the rest of the range, sorted on after page 1, the sales
        // account itself last.
        scrollToEnd(list);
        AppTestSupport.waitUntil(() -> rows(list) > 15, 5000);
        // Page 2 adds 6 rows, 21 in all. The sales account is at position 21 because position 0 is
        // the header.
        assertEquals(21, rows(list));
        assertEquals(loadMore, footer.getText().toString());
        scrollToEnd(list);
        assertEquals(SALES, ((com.galrarel.androidtrade.bean.Customer) list.getItemAtPosition(21)).getAccount());
        View row = row(list, CUSTOMER);
        assertEquals("Customer 16", text(row, R.id.item_customer_name));
        assertEquals(base.getString(R.string.metal), text(row, R.id.item_customer_product));
        assertEquals("0.00", text(row, R.id.item_customer_market_pl));
        assertEquals("21000.00", text(row, R.id.item_customer_net_equity));
        // Another customer on the same page shows foreign exchange as its product.
        assertEquals(base.getString(R.string.foreign_exchange), text(row(list, "100000115"), R.id.item_customer_product));

        // Reaching the end again asked for page 3, which is empty: no more loading after it.
        String noMore = base.getString(R.string.lists_no_more_data);
        AppTestSupport.waitUntil(() -> noMore.contentEquals(footer.getText()), 5000);
        scrollToEnd(list);
        ((View) footer.getParent()).performClick();
        assertEquals(noMore, footer.getText().toString());
        assertEquals(21, rows(list));
    }

    @Test
    public void pickingACustomerActsForItOnEveryTab() {
        BaseActivity base = openSales();
        CustomListView list = secondPage(base);
        View bar = base.findViewById(R.id.main_linearlayout_footer);

        // The sales user's own row cannot be picked.
        tapRow(list, SALES);
        assertEquals(SALES, AppUtils.getAccount());
        assertEquals(View.GONE, bar.getVisibility());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that the next started service is the one the pick causes.
        app.clearStartedServices();
        tapRow(list, CUSTOMER);
        assertEquals(CUSTOMER, AppUtils.getAccount());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Picking restarts HomePriceService for the new account and shows HomeFragment with
        // isStart set in its arguments.
        Intent restarted = app.getNextStartedService();
        assertEquals(HomePriceService.class.getName(), restarted.getComponent().getClassName());
        HomeFragment home = AppTestSupport.page(base, HomeFragment.class);
        assertTrue(home.isVisible());
        assertTrue(home.getArguments().getBoolean("isStart"));
        assertEquals(CUSTOMER, text(base.getWindow().getDecorView(), R.id.home_acount));
        // The home page's own INIT for that account brings its prices.
        ListView prices = base.findViewById(R.id.home_listview);
        AppTestSupport.waitUntil(() -> prices.getAdapter().getCount() > 0, 5000);

        // The account tab shows that customer's summary (balance 21000.00), not the sales account's.
        base.findViewById(R.id.radioButton_account1).performClick();
        // Idling completes the tab switch's fragment transaction before the account views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CUSTOMER, text(base.getWindow().getDecorView(), R.id.user_id));
        AppTestSupport.waitUntil(() -> "21000.00".equals(text(base.getWindow().getDecorView(), R.id.metal_balance)), 5000);
    }

    @Test
    public void settingsPopupSetsNotificationsAndExits() {
        BaseActivity base = openSales();
        // The stored notification flags before any change; the dialog must open showing the first
        // of them.
        boolean[] before = AppUtils.getNotifySettings();

        base.findViewById(R.id.cust_set).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.custset_noti).performClick();
        // Choosing the entry closes the popup as the dialog opens.
        assertTrue(!popup.isShowing());
        AlertDialog notify = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox enabled = notify.findViewById(R.id.notifion_yn);
        assertEquals(before[0], enabled.isChecked());
        // Switching notifications off clears sound and shake; OK stores all three.
        enabled.setChecked(true);
        ((CheckBox) notify.findViewById(R.id.noti_sound)).setChecked(true);
        enabled.setChecked(false);
        notify.findViewById(R.id.noti_ok).performClick();
        boolean[] after = AppUtils.getNotifySettings();
        assertEquals("[false, false, false]", java.util.Arrays.toString(after));

        base.findViewById(R.id.cust_set).performClick();
        popup.getContentView().findViewById(R.id.custset_out).performClick();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(base.getString(R.string.app_out), shadowOf(exit).getTitle().toString());
        // Confirming exit finishes the main activity once the posted work has run.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(base.isFinishing());
    }

    @Test
    public void homePopupCustomerEntryReturnsToTheList() {
        BaseActivity base = openSales();
        // 100000117 is on the second page, so the list is scrolled there before the tap.
        tapRow(secondPage(base), "100000117");
        assertEquals("100000117", AppUtils.getAccount());
        ListView prices = base.findViewById(R.id.home_listview);
        AppTestSupport.waitUntil(() -> prices.getAdapter().getCount() > 0, 5000);

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Cleared so that the service started by the customer entry can be checked.
        app.clearStartedServices();
        base.findViewById(R.id.home_set).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View entry = popup.getContentView().findViewById(R.id.homeset_cust);
        // The customer entry in the home popup is shown while a sales user acts for a customer.
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Going back to the list returns the account to the sales user, hides the bar and the home
        // page and restarts HomePriceService.
        assertEquals(SALES, AppUtils.getAccount());
        assertEquals(View.GONE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        assertTrue(AppTestSupport.page(base, CustomerListFragment.class).isVisible());
        assertTrue(!AppTestSupport.page(base, HomeFragment.class).isVisible());
        assertEquals(HomePriceService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // The list is still there to pick the next customer from.
        tapRow(base.findViewById(R.id.customerList), CUSTOMER);
        assertEquals(CUSTOMER, AppUtils.getAccount());
    }
}
