/*
 * Lists the account's closed trades, opened from the home page's popup. On create it sends one
 * CLOSETRADE request over its own WebSocket and shows a loading dialog; the reply fills the list,
 * with product names localized through DataRepository. An empty reply, or none within 10
 * seconds, shows a label instead of the list.
 */
package com.galrarel.androidtrade.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.RequestReplyListener;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import app.db.DataRepository;
import common.AppUtils;
import dialog.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists closed trades from one request and reply: onCreate builds the CLOSETRADE JSON into
 * requestJson, starts a timeout and connects a WebSocketClient whose RequestReplyListener supplies
 * that request and passes each reply to handleReply. handleReply turns the reply into ClosedTrade
 * rows, and both it and the timeout end in showTrades, which refills the shared trades list that
 * TradeAdapter reads. Whichever comes first dismisses the loading dialog, and the timeout acts
 * only while the dialog is still showing, so a reply handled first wins. onDestroy cancels pending
 * posts, disconnects and closes the repository.
 */
public class ClosedTradeActivity extends FragmentActivity {
    /**
     * Posted before connecting, so a connect that fails and is only logged still ends in the
     * no-connection label after 10 seconds.
     */
    private static final long REPLY_TIMEOUT_MS = 10000L;
    /**
     * Opaque ARGB colours for a positive, a negative and a zero or unreadable profit/loss, chosen
     * by plColor.
     */
    private static final int COLOR_PROFIT = 0xFF46ED00;
    private static final int COLOR_LOSS = 0xFFFF0200;
    private static final int COLOR_FLAT = 0xFFFFFFFF;

    private ListView tradeList;
    private TextView emptyView;
    /**
     * Backing list of the adapter; only showTrades changes it, clearing before adding so a later
     * reply replaces the rows rather than appending to them.
     */
    private final List<ClosedTrade> trades = new ArrayList<>();
    private TradeAdapter adapter;
    private DataRepository priceStore;
    private WebSocketClient webSocket;
    private String requestJson;
    private LoadingDialog loadingDialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            // The dialog still showing is the sign that no reply has been handled yet; handleReply
            // dismisses it and removes this callback.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                showTrades(new ArrayList<ClosedTrade>(), getString(R.string.scr_no_connection));
            }
        }
    };

    /** One element of the CLOSETRADE reply. */
    static class ClosedTrade {
        /**
         * Fields hold the reply's text as given (optString yields an empty string for a missing
         * key), except product, which may be localized, and buySell, which is a localized side
         * label.
         */
        String orderNo, product, buySell, openPrice, closePrice, amount, pl, closeDate;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the app's chosen language so getString and the layouts below use
        // it.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_trade);
        ActivityBarUtils.showStatusBar(this, R.id.closed_trade_title_bar);

        priceStore = new DataRepository(this);
        tradeList = findViewById(R.id.closed_trade_list);
        emptyView = findViewById(R.id.closed_trade_empty);
        adapter = new TradeAdapter();
        tradeList.setAdapter(adapter);
        findViewById(R.id.closed_trade_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If building the request fails, the error is only logged and requestJson stays null,
        // while the dialog, timeout and connect below still run.
        try {
            JSONObject request = new JSONObject();
            request.put("PATH", "ORDER");
            request.put("COMMAND", "CLOSETRADE");
            request.put("ACCOUNT", AppUtils.getUserId());
            requestJson = request.toString();
        } catch (Exception e) {
            Mylog.myLog("ClosedTradeActivity request: " + e.getMessage());
        }
        loadingDialog = new LoadingDialog(this, 0, getString(R.string.loadding));
        loadingDialog.show();
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
        connectWebSocket();
    }

    @Override
    protected void onDestroy() {
        // Clears every pending post on this main-thread handler, including the timeout, so nothing
        // touches the views after destroy.
        handler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (webSocket != null && webSocket.isConnected()) {
            webSocket.disconnect();
        }
        priceStore.close();
        super.onDestroy();
    }

    private void connectWebSocket() {
        try {
            // The listener is created before webSocket is assigned; socket() reads the field when
            // called, so it returns the client only after this constructor has returned.
            webSocket = new WebSocketClient(URI.create(AppUtils.getSocketUrl() + AppUtils.getSocketPath()), new RequestReplyListener(handler, "ClosedTradeActivity") {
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
            Mylog.myLog("ClosedTradeActivity connect: " + e.getMessage());
        }
    }

    /**
     * Only a CLOSETRADE reply is read; its message is the array of trades (an array sent as text
     * is accepted too). Anything unreadable leaves the list empty.
     */
    private void handleReply(String message) {
        // A reply that arrives while the activity is finishing is dropped without touching the
        // views.
        if (isFinishing()) {
            return;
        }
        // Declared outside the try so rows parsed before an exception are still shown: with three
        // rows and a malformed second one, only the first appears.
        List<ClosedTrade> found = new ArrayList<>();
        try {
            // A message that is not a JSON object throws here, goes to the catch and still ends
            // the wait with the empty-list label.
            JSONObject reply = new JSONObject(message);
            // Other types return early and leave the dialog and timeout running; an Error reply
            // whose message is not an array shows the empty-list label.
            if (!"CLOSETRADE".equals(reply.optString("type")) && !"Error".equals(reply.optString("type"))) {
                return;
            }
            Object payload = reply.opt("message");
            JSONArray rows;
            if (payload instanceof JSONArray) {
                rows = (JSONArray) payload;
            } else if (payload instanceof String && ((String) payload).trim().startsWith("[")) {
                rows = new JSONArray((String) payload);
            } else {
                rows = new JSONArray();
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ClosedTrade trade = new ClosedTrade();
                trade.orderNo = row.optString("OrderNo");
                String productName = row.optString("ProductName");
                String localized = priceStore.translate(productName);
                // Falls back to the server's product name when translate gives an empty result.
                trade.product = TextUtils.isEmpty(localized) ? productName : localized;
                // Only "1" means buy; any other value, including a missing key, shows sell.
                trade.buySell = "1".equals(row.optString("BuySell")) ? getString(R.string.buy) : getString(R.string.sell);
                trade.openPrice = row.optString("OpenPrice");
                trade.closePrice = row.optString("ClosePrice");
                trade.amount = row.optString("Amount");
                trade.pl = row.optString("PL");
                trade.closeDate = row.optString("CloseDate");
                found.add(trade);
            }
        } catch (Exception e) {
            Mylog.myLog("ClosedTradeActivity reply: " + e.getMessage());
        }
        handler.removeCallbacks(replyTimeout);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        showTrades(found, getString(R.string.scr_closed_empty));
    }

    /**
     * emptyText is set even when rows exist, but the label is then hidden; exactly one of the
     * label and the list is visible.
     */
    private void showTrades(List<ClosedTrade> found, String emptyText) {
        trades.clear();
        trades.addAll(found);
        adapter.notifyDataSetChanged();
        emptyView.setText(emptyText);
        emptyView.setVisibility(trades.isEmpty() ? View.VISIBLE : View.GONE);
        tradeList.setVisibility(trades.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class TradeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return trades.size();
        }

        @Override
        public Object getItem(int position) {
            return trades.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given, so every field below is set on each
            // call.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(ClosedTradeActivity.this).inflate(R.layout.item_screen_closed_trade, parent, false);
            ClosedTrade trade = trades.get(position);
            ((TextView) view.findViewById(R.id.closed_product)).setText(trade.product);
            ((TextView) view.findViewById(R.id.closed_side)).setText(trade.buySell);
            TextView plView = view.findViewById(R.id.closed_pl);
            plView.setText(trade.pl);
            plView.setTextColor(plColor(trade.pl));
            ((TextView) view.findViewById(R.id.closed_prices)).setText(getString(R.string.scr_open_price) + " " + trade.openPrice
                    + "   " + getString(R.string.scr_close_price) + " " + trade.closePrice);
            ((TextView) view.findViewById(R.id.closed_amount)).setText(getString(R.string.scr_amount) + " " + trade.amount);
            ((TextView) view.findViewById(R.id.closed_order_no)).setText(getString(R.string.scr_order_no) + " " + trade.orderNo);
            ((TextView) view.findViewById(R.id.closed_date)).setText(trade.closeDate);
            return view;
        }

        /**
         * For example "12.5" gives the profit colour, "-3" the loss colour and "0" the flat one;
         * an empty string or "n/a" throws NumberFormatException and also falls back to flat.
         */
        private int plColor(String pl) {
            try {
                double value = Double.parseDouble(pl);
                return value > 0 ? COLOR_PROFIT : (value < 0 ? COLOR_LOSS : COLOR_FLAT);
            } catch (NumberFormatException e) {
                return COLOR_FLAT;
            }
        }
    }
}
