package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.java_websocket.handshake.ServerHandshake;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import tradeserver.TradingServer;

/** Shared test plumbing: the stand-in server in process, waiting on real socket threads, logging in. */
public final class AppTestSupport {
    private static final String STOP_KEY = "support.tradeserver.stop";
    private static TradingServer server;

    private AppTestSupport() {
    }

    /**
     * The stand-in on the port every server URL of the app names, started once per Robolectric
     * sandbox. A sandbox (another graphics mode, say) has its own copy of this class, so the stop of
     * the running server is kept where every sandbox sees it, and a new sandbox stops the old server
     * before it starts its own.
     */
    public static synchronized TradingServer server() {
        if (server == null) {
            try {
                Object previous = System.getProperties().get(STOP_KEY);
                if (previous instanceof Runnable) {
                    ((Runnable) previous).run();
                }
                TradingServer started = new TradingServer(18080, 18081);
                started.start();
                server = started;
                System.getProperties().put(STOP_KEY, (Runnable) started::stop);
            } catch (Exception e) {
                throw new AssertionError("stand-in did not start", e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds; socket callbacks arrive on their own threads. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills the login screen as a user would and taps the login button. */
    public static void typeAndLogin(Activity login, String user, String password, boolean sales) {
        ((RadioButton) login.findViewById(sales ? R.id.rb_sales : R.id.rb_client)).setChecked(true);
        ((EditText) login.findViewById(R.id.use_name)).setText(user);
        ((EditText) login.findViewById(R.id.use_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in through LoginActivity against the stand-in and returns the intent it starts next. */
    public static Intent login(String user, String password, boolean sales) {
        server();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        typeAndLogin(login, user, password, sales);
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            // Pages of the system (the install-permission page) are passed over.
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        }, 20000);
        return next[0];
    }

    /** Logs a client in (password 123456) and starts the main screen that the login opens, network up. */
    public static ActivityController<BaseActivity> openMain(String user) {
        BaseActivity.networkAvailable = true;
        return Robolectric.buildActivity(BaseActivity.class, login(user, "123456", false)).setup();
    }

    /** Logs a client in, taps a tab of the main screen and returns the page of that type it shows. */
    public static <T extends Fragment> T openTab(String user, int tab, Class<T> type) {
        FragmentActivity main = openMain(user).get();
        main.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page(main, type);
    }

    /** Waits until an AlertDialog shows and returns it. */
    public static AlertDialog shownAlert(long timeoutMillis) {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(),
                timeoutMillis);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The text of the TextView with that id under view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The newest fragment of that type the activity holds, or null. */
    public static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        T found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                found = type.cast(fragment);
            }
        }
        return found;
    }

    /** Sends one request frame to the stand-in on a socket of its own and returns the reply text. */
    public static String ask(String request) {
        server();
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        org.java_websocket.client.WebSocketClient client =
                new org.java_websocket.client.WebSocketClient(URI.create("ws://127.0.0.1:18080/")) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                    }

                    @Override
                    public void onMessage(String message) {
                        replies.add(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                };
        try {
            if (!client.connectBlocking(5, TimeUnit.SECONDS)) {
                throw new AssertionError("stand-in not reachable");
            }
            client.send(request);
            String reply = replies.poll(5, TimeUnit.SECONDS);
            if (reply == null) {
                throw new AssertionError("no reply to " + request);
            }
            return reply;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            client.close();
        }
    }

    /** The account's open position (DEALORDER row) with that OrderNo, the number of the deal that opened it. */
    public static JSONObject position(String account, String orderNo) {
        for (Object row : JSON.parseObject(ask("{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"" + account + "\"}"))
                .getJSONArray("message")) {
            if (orderNo.equals(((JSONObject) row).getString("OrderNo"))) {
                return (JSONObject) row;
            }
        }
        throw new AssertionError("no position " + orderNo);
    }

    /** A market order (OPENDEALORDER) at the current quote, as the trade screen sends it; returns its OrderNo. */
    public static String marketOrder(String account, String ccyPairId, boolean buy, String amount, String dealType) {
        String price = null;
        JSONArray prices = JSON.parseObject(ask("{\"PATH\":\"INIT\",\"COMMAND\":\"PRICE\"}"))
                .getJSONObject("message").getJSONArray("Prices");
        for (int i = 0; i < prices.size(); i++) {
            JSONObject quote = prices.getJSONObject(i);
            if (ccyPairId.equals(quote.getString("ccy_pair_id"))) {
                price = quote.getString(buy ? "Ask" : "Bid");
            }
        }
        JSONObject order = new JSONObject(true);
        order.put("PATH", "ORDER");
        order.put("COMMAND", "OPENDEALORDER");
        order.put("ACCOUNT", account);
        order.put("CCYPAIRID", ccyPairId);
        order.put("PRICE", price);
        order.put("AMOUNT", amount);
        order.put("BUYSELL", buy ? "1" : "2");
        order.put("DEALTYPE", dealType);
        order.put("INPUTUSER", account);
        JSONObject reply = JSON.parseObject(ask(order.toJSONString())).getJSONObject("message");
        if (reply.getIntValue("OPENDEALORDER") != 0) {
            throw new AssertionError("order refused: " + reply);
        }
        return reply.getString("OrderNo");
    }
}
