/*
 * Sets the stop loss ("type" 1) or take profit ("type" 2) of one open position, opened by
 * j1.StorageAdapter with the row's "index", "orderNo", "product", "sellbuy", "type" and current
 * "price". Submit sends UPDATESTOPLIMIT; on success the row index and new value are published in
 * the static fields below, StorageFragment.stopPriceUpdated is set so that StorageFragment's
 * onResume patches the row, and the page closes. A failure shows the reason from resulttab
 * ("8" + code).
 */
package com.galrarel.androidtrade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.RequestReplyListener;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;

import app.chart.StorageFragment;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import common.AppUtils;
import dialog.LoadingDialog;

import org.json.JSONObject;

/**
 * One position's stop change per page; the public static fields carry the result to
 * StorageFragment after this page is gone.
 */
public class StorageStopPrice extends FragmentActivity {
    /**
     * Row of StorageFragment's list that was changed last; -1 when none. StorageFragment resets it.
     */
    public static int selectedIndex = -1;
    /**
     * {type, new price} of the last successful change: type "1" stop loss, "2" take profit.
     */
    public static String[] priceResult = {"", ""};

    /**
     * Ten seconds from submit until the no-connection message, if no reply has come.
     */
    private static final long REPLY_TIMEOUT_MS = 10000L;

    /**
     * index is -1 when the intent has no "index"; it is copied to selectedIndex only on success.
     */
    private int index;
    private String orderNo, type;
    /** The price of the request waiting for its reply. */
    private String sentPrice;
    /**
     * The last built UPDATESTOPLIMIT request, sent directly or supplied by the listener's
     * request().
     */
    private String requestJson;
    private EditText priceInput;
    private TextView messageView;
    private LoadingDialog loadingDialog;
    private WebSocketClient webSocket;
    private PriceHandDatabase database;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shows the message and keeps the page open; sentPrice stays set, so a late reply is still
     * handled and can still close the page.
     */
    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                showMessage(getString(R.string.scr_no_connection));
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored app language before any resource is loaded.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_stop_price);
        ActivityBarUtils.showStatusBar(this, R.id.stop_price_title_bar);
        database = new PriceHandDatabase(this);

        Intent intent = getIntent();
        // Missing string extras become "" through textExtra, so the views and the request never
        // get null.
        index = intent.getIntExtra("index", -1);
        orderNo = textExtra(intent, "orderNo");
        type = textExtra(intent, "type");
        String sellBuy = textExtra(intent, "sellbuy");

        ((TextView) findViewById(R.id.stop_price_title)).setText("1".equals(type) ? R.string.scr_stop_loss : R.string.scr_take_profit);
        // The product comes as its English name; it is shown localized.
        String product = textExtra(intent, "product");
        // The repository is opened only for this lookup; an empty translation falls back to the
        // English name.
        DataRepository priceStore = new DataRepository(this);
        String localized = priceStore.translate(product);
        priceStore.close();
        ((TextView) findViewById(R.id.stop_price_product)).setText(TextUtils.isEmpty(localized) ? product : localized);
        ((TextView) findViewById(R.id.stop_price_order_no)).setText(orderNo);
        // BuySell "1" is a buy and "2" a sell, as in StorageFragment; other text is shown as given.
        ((TextView) findViewById(R.id.stop_price_side)).setText("1".equals(sellBuy) ? getString(R.string.buy)
                : "2".equals(sellBuy) ? getString(R.string.sell) : sellBuy);
        ((TextView) findViewById(R.id.stop_price_current)).setText(textExtra(intent, "price"));
        priceInput = findViewById(R.id.stop_price_input);
        messageView = findViewById(R.id.stop_price_message);

        findViewById(R.id.stop_price_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.stop_price_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Drops a pending timeout so that it cannot touch views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (webSocket != null && webSocket.isConnected()) {
            webSocket.disconnect();
        }
        database.closeDatabase();
        super.onDestroy();
    }

    /**
     * Maps an absent extra to "".
     */
    private static String textExtra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    private void submit() {
        // The price is checked only by parsing; it is sent as the trimmed text, not reformatted,
        // and empty input fails here.
        String price = priceInput.getText().toString().trim();
        try {
            Double.parseDouble(price);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.scr_invalid_price, Toast.LENGTH_SHORT).show();
            return;
        }
        // LOGINID is "" when the login info is null or has fewer than three entries.
        String[] loginInfo = AppUtils.getLoginInfo();
        try {
            JSONObject request = new JSONObject();
            request.put("PATH", "ORDER");
            request.put("COMMAND", "UPDATESTOPLIMIT");
            request.put("ACCOUNT", AppUtils.getUserId());
            request.put("ORDERNUMBER", orderNo);
            request.put("STOPLIMITTYPE", type);
            request.put("PRICE", price);
            request.put("INPUTUSER", AppUtils.getInputUser());
            request.put("LOGINID", loginInfo != null && loginInfo.length > 2 ? loginInfo[2] : "");
            requestJson = request.toString();
        } catch (Exception e) {
            Mylog.myLog("StorageStopPrice request: " + e.getMessage());
            return;
        }
        // Set only once the request is built; a non-null sentPrice is what marks a reply as
        // awaited.
        sentPrice = price;
        // Hides any message left by the previous attempt.
        messageView.setVisibility(View.GONE);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, 0, getString(R.string.scr_sending));
        }
        loadingDialog.show();
        // Removing before posting keeps a single timer, so a resubmit restarts the full ten
        // seconds.
        handler.removeCallbacks(replyTimeout);
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);

        if (webSocket == null) {
            // A new socket does not send here; the listener's request() supplies requestJson.
            connectWebSocket();
        } else if (webSocket.isConnected()) {
            webSocket.send(requestJson);
        } else {
            try {
                webSocket.connect();
            } catch (Exception e) {
                Mylog.myLog("StorageStopPrice reconnect: " + e.getMessage());
            }
        }
    }

    private void connectWebSocket() {
        try {
            // socket() reads the field when called, because webSocket is assigned only after this
            // constructor returns.
            webSocket = new WebSocketClient(URI.create(AppUtils.getSocketUrl() + AppUtils.getSocketPath()), new RequestReplyListener(handler, "StorageStopPrice") {
                @Override
                protected WebSocketClient socket() {
                    return webSocket;
                }

                @Override
                protected String request() {
                    return requestJson;
                }

                @Override
                protected void onReply(String message) {
                    handleReply(message);
                }
            }, null);
            webSocket.connect();
        } catch (Exception e) {
            Mylog.myLog("StorageStopPrice connect: " + e.getMessage());
        }
    }

    /**
     * Reply {"type":"UPDATESTOPLIMIT","message":{"UPDATESTOPLIMIT":"0"}}: "0" is success, any
     * other code is shown through resulttab key "8" + code.
     */
    private void handleReply(String message) {
        // With no submit pending, or after a reply has already been handled, replies are ignored.
        if (isFinishing() || sentPrice == null) {
            return;
        }
        String code;
        try {
            JSONObject reply = new JSONObject(message);
            // Replies of other types are skipped without touching the dialog, so the timeout still
            // runs.
            if (!"UPDATESTOPLIMIT".equals(reply.optString("type"))) {
                return;
            }
            code = reply.getJSONObject("message").getString("UPDATESTOPLIMIT");
        } catch (Exception e) {
            Mylog.myLog("StorageStopPrice reply: " + e.getMessage());
            // An unreadable reply is only logged; the timeout still clears the dialog.
            return;
        }
        handler.removeCallbacks(replyTimeout);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // On success the row index and {type, price} are published and the flag is set before
        // finish; the optional toast uses stored reason "80".
        if ("0".equals(code)) {
            selectedIndex = index;
            priceResult = new String[]{type, sentPrice};
            StorageFragment.stopPriceUpdated = true;
            String text = database.getResultReason("80");
            if (text != null) {
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else {
            // The reason key is "8" plus the code, e.g. code "3" reads key "83"; with no stored
            // reason, the generic error text is shown.
            String reason = database.getResultReason("8" + code);
            showMessage(reason != null ? reason : getString(R.string.otherError));
        }
        // Cleared so that further replies are ignored; after a failure the page stays open for
        // another submit.
        sentPrice = null;
    }

    private void showMessage(String text) {
        messageView.setText(text);
        messageView.setVisibility(View.VISIBLE);
    }
}
