/*
 * Customer search for sales users, opened from the customer list's search bar. The user types an
 * account number; it is kept in the search history and sent as a GETACCOUNTLIST request whose
 * range is just that number. Tapping a found account other than the user's own selects it as the
 * customer to act for and closes the page, and BaseActivity switches to it on resume.
 */
package com.galrarel.androidtrade.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.RequestReplyListener;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.db.PriceHandDatabase;
import common.AppUtils;
import dialog.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends FragmentActivity {
    /**
     * Ten seconds: showLoading arms replyTimeout with this delay, and every new search restarts
     * it.
     */
    private static final long REPLY_TIMEOUT_MS = 10000L;

    private EditText searchInput;
    private View historyLayout, resultLayout;
    private TextView historyEmptyView, resultEmptyView;
    /**
     * Newest first: loadHistory fills it from the database, and search puts a new account at index
     * 0 so that the list and the store stay in step without a reload.
     */
    private final List<String> history = new ArrayList<>();
    /**
     * Replaced as a whole by showResults; a tapped row's position indexes straight into it because
     * ResultAdapter reads this same list.
     */
    private final List<FoundAccount> results = new ArrayList<>();
    private HistoryAdapter historyAdapter;
    private ResultAdapter resultAdapter;

    private PriceHandDatabase database;
    /**
     * Created on the first search and then reused; later searches send on it or reconnect it.
     */
    private WebSocketClient webSocket;
    /** The request that onConnect sends; the newest search. */
    private String requestJson;
    /** The sales user's own account; it is the ACCOUNT of every request and cannot be picked. */
    private String ownAccount;
    /**
     * Created once and reused; whether it is showing is also how replyTimeout tells that a reply
     * is still awaited.
     */
    private LoadingDialog loadingDialog;
    /**
     * Two fixed decimals for NetEquity, e.g. "1234.5" becomes "1234.50" and ".7" becomes "0.70".
     */
    private final DecimalFormat equityFormat = new DecimalFormat("#0.00");
    /**
     * Main-thread handler, so the timeout runs on the UI thread; it is also given to the socket
     * listener.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Acts only while the dialog still shows; a reply that came first has dismissed it and removed
     * this callback, so the two never both fill the result list.
     */
    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                // A timeout shows an empty result with the no-connection text, not the no-match
                // text.
                showResults(new ArrayList<FoundAccount>(), getString(R.string.scr_no_connection));
            }
        }
    };

    /** One row of a GETACCOUNTLIST reply. */
    static class FoundAccount {
        /**
         * Display-ready text: product is already a localized label, equity is formatted, and
         * isGroup is copied to TradeStatic on selection.
         */
        String account, name, product, equity, marketPL, isGroup;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored app language before any resource is loaded.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ActivityBarUtils.showStatusBar(this, R.id.search_title_bar);

        // Read once here; it goes into every request and is the one account selectAccount refuses.
        ownAccount = AppUtils.getAccount();
        database = new PriceHandDatabase(this);

        searchInput = findViewById(R.id.search_input);
        historyLayout = findViewById(R.id.search_history_layout);
        resultLayout = findViewById(R.id.search_result_layout);
        historyEmptyView = findViewById(R.id.search_history_empty);
        resultEmptyView = findViewById(R.id.search_result_empty);

        ListView historyList = findViewById(R.id.search_history_list);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Filling the input fires afterTextChanged with non-empty text, so the history is
                // not reloaded; the account is already in history, so search keeps its place.
                searchInput.setText(history.get(position));
                searchInput.setSelection(searchInput.getText().length());
                search();
            }
        });

        ListView resultList = findViewById(R.id.search_result_list);
        resultAdapter = new ResultAdapter();
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions match because both the click and ResultAdapter use results.
                selectAccount(results.get(position));
            }
        });

        findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the key-down of Enter counts, so one press runs one search rather than two;
                // returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Emptying the input brings the search history back in place of the results.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so input holding only spaces also brings the history back.
                if (s.toString().trim().isEmpty()) {
                    loadHistory();
                }
            }
        });
        findViewById(R.id.search_history_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is reloaded after clearing so that the empty-history text shows.
                database.clearSearchHistory();
                loadHistory();
            }
        });

        // The page opens on the history, with the result layout hidden.
        loadHistory();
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

    /** Shows the stored searches, newest first. */
    private void loadHistory() {
        history.clear();
        // Each stored entry becomes its String.valueOf text; reversing puts the last stored entry
        // first, the same place search inserts a new one.
        for (Object id : database.getSearchHistory()) {
            history.add(String.valueOf(id));
        }
        Collections.reverse(history);
        historyAdapter.notifyDataSetChanged();
        historyEmptyView.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
    }

    private void search() {
        // Whitespace is trimmed; an empty result is refused with a toast and nothing is stored or
        // sent.
        String account = searchInput.getText().toString().trim();
        if (account.isEmpty()) {
            Toast.makeText(this, R.string.scr_search_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A repeated account is neither stored again nor moved to the top.
        if (!history.contains(account)) {
            database.addSearchHistory(account);
            history.add(0, account);
        }
        try {
            // Same shape as CustomerListFragment's request, with the range narrowed to one account.
            JSONObject request = new JSONObject();
            request.put("PATH", "CUSTOMERSUMMARY");
            request.put("COMMAND", "GETACCOUNTLIST");
            request.put("ACCOUNT", ownAccount);
            request.put("ACCOUNTFROM", account);
            request.put("ACCOUNTTO", account);
            // Page 1 of at most 15 rows; with a one-account range, one row is the usual answer.
            request.put("PAGEINDEX", "1");
            request.put("PAGESIZE", "15");
            // Kept in the field so that both the direct send below and the listener's request()
            // use this newest search.
            requestJson = request.toString();
        } catch (Exception e) {
            Mylog.myLog("SearchActivity request: " + e.getMessage());
            return;
        }
        // The dialog and timeout are set before any sending, so even a failed connect ends in the
        // no-connection result.
        showLoading();
        if (webSocket == null) {
            // A new socket does not send here; the listener's request() supplies requestJson.
            connectWebSocket();
        } else if (webSocket.isConnected()) {
            webSocket.send(requestJson);
        } else {
            try {
                webSocket.connect();
            } catch (Exception e) {
                // Only logged; the running timeout later clears the dialog.
                Mylog.myLog("SearchActivity reconnect: " + e.getMessage());
            }
        }
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, 0, getString(R.string.loadding));
        }
        loadingDialog.show();
        // Removing before posting keeps a single timer, so a quick second search restarts the full
        // ten seconds.
        handler.removeCallbacks(replyTimeout);
        handler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
    }

    private void connectWebSocket() {
        try {
            // socket() reads the field when called, because webSocket is assigned only after this
            // constructor returns.
            webSocket = new WebSocketClient(URI.create(AppUtils.getSocketUrl() + "/CUSTOMERSUMMARY" + AppUtils.getSocketParams()), new RequestReplyListener(handler, "SearchActivity") {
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
            Mylog.myLog("SearchActivity connect: " + e.getMessage());
        }
    }

    /**
     * Reads the reply's message array (the same fields CustomerListFragment reads) into the result
     * list. An Error reply or an unreadable one shows an empty result.
     */
    private void handleReply(String message) {
        // A reply that arrives after the page started finishing updates no views.
        if (isFinishing()) {
            return;
        }
        // Cancelled first so the timeout cannot replace these results with the no-connection text.
        handler.removeCallbacks(replyTimeout);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        List<FoundAccount> found = new ArrayList<>();
        try {
            JSONObject reply = new JSONObject(message);
            Object payload = reply.opt("message");
            // A "message" that is not an array, such as an Error reply, becomes an empty array, so
            // no rows are read.
            JSONArray rows = payload instanceof JSONArray ? (JSONArray) payload : new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                FoundAccount item = new FoundAccount();
                // A row without ac_no throws; the outer catch ends the loop, and rows read before
                // it are still shown.
                item.account = row.getString("ac_no");
                item.name = row.optString("Name");
                // ProductType "1" is foreign exchange; any other value, an absent one included, is
                // shown as metal.
                item.product = "1".equals(row.optString("ProductType"))
                        ? getString(R.string.foreign_exchange) : getString(R.string.metal);
                item.marketPL = row.optString("MarketPL");
                item.equity = row.optString("NetEquity");
                try {
                    // Text that does not parse, an empty NetEquity included, stays as sent.
                    item.equity = equityFormat.format(Double.parseDouble(item.equity));
                } catch (NumberFormatException ignored) {
                    // shown as sent
                }
                item.isGroup = row.optString("IsGroup");
                found.add(item);
            }
        } catch (Exception e) {
            Mylog.myLog("SearchActivity reply: " + e.getMessage());
        }
        // Every handled reply ends here, with the no-match text shown when nothing was read.
        showResults(found, getString(R.string.scr_search_empty));
    }

    private void showResults(List<FoundAccount> found, String emptyText) {
        results.clear();
        results.addAll(found);
        resultAdapter.notifyDataSetChanged();
        resultEmptyView.setText(emptyText);
        // The empty text shows only when the list is empty, and the history layout is hidden for
        // the results.
        resultEmptyView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the picked account the customer to act for; BaseActivity.onResume then switches to
     * it. The user's own account cannot be picked.
     */
    private void selectAccount(FoundAccount item) {
        // Tapping the user's own account does nothing, and the page stays open.
        if (item.account.equals(ownAccount)) {
            return;
        }
        // The customer id, group flag and pending flag are all set before finish.
        AppUtils.setCustomerId(item.account);
        TradeStatic.isgroup = item.isGroup;
        BaseActivity.clientPending = true;
        finish();
    }

    /**
     * Reads history directly, so each change needs notifyDataSetChanged.
     */
    class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return history.size();
        }

        @Override
        public Object getItem(int position) {
            return history.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView; the item_screen_history root must be a TextView or this cast
            // fails.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_screen_history, parent, false));
            view.setText(history.get(position));
            return view;
        }
    }

    class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles convertView and fills five TextViews; equity and P/L get their localized
            // labels, e.g. "label: 1234.50".
            View view = convertView != null ? convertView
                    : LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_screen_customer, parent, false);
            FoundAccount item = results.get(position);
            ((TextView) view.findViewById(R.id.customer_account)).setText(item.account);
            ((TextView) view.findViewById(R.id.customer_product)).setText(item.product);
            ((TextView) view.findViewById(R.id.customer_name)).setText(item.name);
            ((TextView) view.findViewById(R.id.customer_equity)).setText(getString(R.string.scr_net_equity) + ": " + item.equity);
            ((TextView) view.findViewById(R.id.customer_pl)).setText(getString(R.string.scr_market_pl) + ": " + item.marketPL);
            return view;
        }
    }
}
