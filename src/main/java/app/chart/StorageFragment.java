/*
 * Shows the account's open positions in an expandable list and keeps them current. onCreate builds
 * the account-specific order request and a WebSocket client, and onCreateView connects it. On
 * every connect the request is sent, and each text reply is posted to messageHandler (code 4610)
 * and parsed into storageList by handleServerData. A progress dialog with a 10-second timer opens
 * a reconnect dialog if no reply arrives. After the first reply, a price broadcast re-queries each
 * row's market price on a worker thread, a time broadcast updates the clock, and static flags set
 * elsewhere make onResume reload the list or patch one row.
 */
package app.chart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.StorageStopPrice;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.MyApplication;
import com.galrarel.androidtrade.util.Storage;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import j1.StorageAdapter;
import app.db.DataRepository;
import common.AppUtils;
import dialog.LoadingDialog;
import http.HttpHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageFragment extends Fragment {
    
    /**
     * Set elsewhere; onResume reads and clears it, then writes StorageStopPrice.priceResult into
     * the row at StorageStopPrice.selectedIndex.
     */
    public static boolean stopPriceUpdated = false;
    /**
     * Set elsewhere; onResume clears it, empties the list and asks the server for the orders
     * again.
     */
    public static boolean refreshRequested = false;
    StorageAdapter adapter;
    public TextView timeView = null;
    private DataRepository priceHelper;
    
    private TimeChangedReceiver timeReceiver;
    
    private StorageFragment.PriceChangedReceiver priceReceiver = null;
    /**
     * True until the first server reply has been handled, when the price receiver is registered
     * and this turns false; onDestroyView unregisters that receiver only when false, since
     * unregistering a receiver that was never registered throws IllegalArgumentException, and
     * sets it back to true so the first reply to a recreated view registers it again.
     */
    private boolean priceReceiverPending = true;
    
    private Dialog noClientDialog;
    WebSocketClient webSocket;
                 
    private TextView emptyView;
    
    private ExpandableListView storageListView;
    List<Storage> storageList;
    Timer priceTimer;
    private TextView userIdView;
    
    
    
    
    private LoadingDialog progressDialog;
    /**
     * The dialog is created once and reused on later calls from the reconnect button, but each
     * call starts a new Timer.
     */
    private void showPriceProgress() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.updata_price));
        }
        progressDialog.show();
        
        // If no data arrived within 10 seconds, close the progress dialog and offer a reconnect
        final Timer timer = priceTimer = new Timer();
        priceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires after 10000 ms; the dialog is still showing only if handleServerData never
                // dismissed it, so code 4640 is posted to open the reconnect dialog. This task's own
                // timer is cancelled after this first run, so the 10000 ms period does not repeat.
                if(progressDialog.isShowing()  ){
                    Message m = new Message();
                    m.what = 4640;
                    progressDialog.dismiss();
                    messageHandler.sendMessage(m);
                }
                timer.cancel();
            } }, 10000, 10000);
    }
    
    
    /**
     * Only a prefix: onCreate appends the user id and the closing quote and brace, so user id 123
     * yields ...,"ACCOUNT":"123"}.
     */
    String dealOrderRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"";
    
    
    
    /**
     * Appends one Storage per element of the JSON array and never clears storageList, so callers
     * that reload must clear it first. A JSONException ends the loop, and rows parsed before it
     * stay in the list.
     */
    private void parseOrders(String orderData) {
        try {
            JSONArray Orders = new JSONArray(orderData);
            for (int i = 0; i < Orders.length(); i++) {
                JSONObject currentRow = Orders.getJSONObject(i);
                Storage info = new Storage();
                
                info.setOrderNo(currentRow.getString("OrderNo"));
                info.setProduct(currentRow.getString("ProductName"));
                info.setProductCH(priceHelper.translateProductName(currentRow.getString("ProductName")));
                info.setSellbuy(currentRow.getString("BuySell"));
                // A BuySell of "1" is labelled buy, and any other value is labelled sell.
                info.setSellbuyName(currentRow.getString("BuySell") .equals("1") ? BaseActivity.instance.getResources().getString(R.string.buy) : BaseActivity.instance.getResources().getString(R.string.sell));
                info.setDealPrice(currentRow.getString("DealPrice"));
                // Market price and unit size come back as "price_unit"
                String priceAndUnit = priceHelper.getMarketPriceInfo(currentRow.getString("ProductName"), currentRow.getString("BuySell"));
                // The first part becomes the market price and the second is the unit size. For
                // example, "5.5_100" with Amount "200" gives market price 5.5 and lots 200/100
                // = 2.0, and a unit of "0" gives Infinity.
                String[] priceParts = priceAndUnit.split("_");
                info.setMarketPrice(priceParts[0]);
                float lots = Float.parseFloat(currentRow.getString("Amount")) /Float.parseFloat( priceParts[1]);
                info.setNumber(currentRow.getString("Amount"));
                info.setLots(String.valueOf(lots));
                
                
                info.setExchangerate(currentRow.getString("ProductToCustomerRate"));
                
                
                info.setStopLoss(currentRow.getString("StopPrice"));
                info.setProfit(currentRow.getString("LimitPrice"));
                
                info.setFloatingProfit();
                // A Status other than "1" leaves the row's status unset.
                if (currentRow.getString("Status").equals("1")) {
                    info.setStatus(getResources().getString(R.string.trade_ok));
                }
                storageList.add(info);
                
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    
    // 4610: server data, 4645: market price changed, 4640: price update timed out
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 4610) {
                handleServerData(msg.obj.toString());
            } else if (msg.what == 4645) {
                adapter.notifyDataSetChanged();
            } else if (msg.what == 4640) {
                showNoClientDialog();
            }
        }};
    
    boolean active = true;
    /**
     * Set in onPause and cleared in onResume; while it is true, both receivers drop broadcasts.
     */
    private boolean paused = false;
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        System.out.println("-----StorageFragment----onResume--------------->");
        
        System.out.println("----message0000--------------->");
        if (StorageFragment.refreshRequested) {
            System.out.println("----message1111----------->");
            refreshRequested = false;
            // The list is cleared before reloading because parseOrders appends, and keeping the
            // old rows would duplicate every order. If the socket is connected, the request is
            // sent now; otherwise connect() is called, and onConnect sends it.
            storageList.clear();
            adapter.notifyDataSetChanged();
            
            if (webSocket != null) {
                if (webSocket.isConnected()) {
                    webSocket.send(dealOrderRequest);
                } else {
                    webSocket.connect();
                }
            }
        }
        
        if (stopPriceUpdated) {
            System.out.println("----message2222----------->");
            stopPriceUpdated = false;
            // An index of -1 means no row was chosen. priceResult[0] equal to "1" updates the stop
            // loss, and any other value updates the take-profit. The index is reset afterwards so
            // a later resume cannot apply the same edit again.
            if (StorageStopPrice.selectedIndex != -1) {
                if (StorageStopPrice.priceResult[0].equals("1")) {
                    storageList.get(StorageStopPrice.selectedIndex).setStopLoss(StorageStopPrice.priceResult[1]);
                } else {
                    storageList.get(StorageStopPrice.selectedIndex).setProfit(StorageStopPrice.priceResult[1]);
                }
                adapter.notifyDataSetChanged();
                StorageStopPrice.selectedIndex = -1;
            }
            System.out.println("----message----------->" + StorageStopPrice.priceResult[1]);
        }
    }
    
    
    String pendingMessage = null;
    @Override
    public void onStop() {
        super.onStop();
    }
    
    public void handleServerData(String data) {
        // Dismissing the dialog here is what stops the 10-second timer from opening the reconnect
        // dialog.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        System.out.println("data()");
        try {
            JSONObject reply = new JSONObject(data);
            // The message field is routed by raw text. An empty string adds no rows, a string that
            // holds a JSON array is parsed as text, and a real array is serialized back to text
            // first. Any other spelling, such as a space after the colon, matches no branch and
            // adds nothing.
            if (data.contains(",\"message\":\"\"")) {
            } else if (data.contains(",\"message\":\"[{")) {
                parseOrders(reply.getString("message"));
            } else if (data.contains(",\"message\":[{")) {
                parseOrders(reply.getJSONArray("message").toString());
            }
            
            // The empty view is re-evaluated after every reply, including replies that add no
            // rows.
            if (storageList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            
            adapter.notifyDataSetChanged();
            
            // The price receiver is registered only on the first reply; later replies skip this
            // step because the flag is now false.
            if (priceReceiverPending) {
                registerPriceReceiver();
                priceReceiverPending = false;
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account id is appended once per fragment instance. storageList must exist before
        // onCreateView hands it to the adapter. connectWebSocket only builds the client, and
        // onCreateView makes the first connection.
        dealOrderRequest = dealOrderRequest + AppUtils.getUserId() + "\"}";
        storageList = new ArrayList<Storage>();
        priceHelper = new DataRepository(getActivity());
        connectWebSocket();
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storage_main, null);
        ActivityBarUtils.showStatusBar(this, view, R.id.tv_title);
        // The progress dialog and its timer start before the socket connects, so the 10 seconds
        // cover both the connection and the first reply.
        showPriceProgress();
        System.out.println("------------storgment------------");
        timeView = view.findViewById(R.id.app_time);
        userIdView = view.findViewById(R.id.user_id);
        emptyView = view.findViewById(R.id.store_no);
        userIdView.setText(AppUtils.getUserId());
        // A recreated view reloads the orders into the list that outlives it, so it is emptied
        // first, as parseOrders appends.
        storageList.clear();
        webSocket.connect();
        storageListView = (ExpandableListView) view.findViewById(R.id.storage_eplist);
        // The adapter holds the same list instance that parseOrders and the price thread modify,
        // so changes appear once notifyDataSetChanged is called.
        StorageAdapter adapter = new StorageAdapter(getActivity(), storageList);
        this.adapter = adapter;
        storageListView.setAdapter(adapter);
        registerTimeReceiver();
        storageListView.setGroupIndicator(null);
        return view;
    }
    
    @Override
    public void onDestroyView() {
        // The time receiver is unregistered unconditionally because every onCreateView registers a
        // new one; the price receiver is unregistered only if handleServerData registered it. The
        // progress dialog and its timer go with the view, and onCreateView starts them again.
        super.onDestroyView();
        if (webSocket != null) {
            webSocket.disconnect();
        }
        priceTimer.cancel();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        MyApplication.getContext().unregisterReceiver(timeReceiver);
        if (!priceReceiverPending) {
            MyApplication.getContext().unregisterReceiver(priceReceiver);
            priceReceiverPending = true;
        }
    }
    
    private void registerTimeReceiver() {
        timeReceiver = new TimeChangedReceiver();
        // Both receivers are registered on the application context, so they stay active until
        // onDestroyView unregisters them. From API 33 they are registered as not exported.
        IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= 33) {
            MyApplication.getContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            MyApplication.getContext().registerReceiver(timeReceiver, filter);
        }
    }
    
    private void registerPriceReceiver() {
        priceReceiver = new StorageFragment.PriceChangedReceiver();
        IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= 33) {
            MyApplication.getContext().registerReceiver(priceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            MyApplication.getContext().registerReceiver(priceReceiver, filter);
        }
    }
    
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment closes the reconnect dialog, which would otherwise stay open over
        // another screen.
        if (hidden) {
            if (noClientDialog != null && noClientDialog.isShowing()) {
                noClientDialog.cancel();
            }
        }
    }
    
    /**
     * The positive button reconnects and restarts the progress dialog with a fresh 10-second
     * timer; the negative button only closes the dialog. A touch outside cannot dismiss it, so the
     * user must choose one of the two.
     */
    private void showNoClientDialog() {
        noClientDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_client)
                .setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        storageList.clear();
                        adapter.notifyDataSetChanged();
                        webSocket.connect();
                        showPriceProgress();
                    }
                })
                .setNegativeButton(R.string.AppException04, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();
        noClientDialog.setCanceledOnTouchOutside(false);
        noClientDialog.show();
        AppUtils.setDialogWidth(noClientDialog, 0.9d);
    }
    
    private void connectWebSocket() {
        try {
            List headers = Arrays.asList(new HttpHeader("Cookie1", "session=" + AppUtils.getLoginInfo()[2]));
            URI uri = URI.create(AppUtils.getWsHost() + AppUtils.getWsPath());
            // onConnect sends the order request on every connection, so each reconnect reloads the
            // orders. Text replies are handed to messageHandler with code 4610 instead of being
            // handled in the listener.
            this.webSocket = new WebSocketClient(uri, new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    webSocket.send(dealOrderRequest);
                }
                
                @Override
                public void onMessage(String message) {
                    Message m = new Message();
                    m.obj = message;
                    m.what = 4610;
                    messageHandler.sendMessage(m);
                }
                
                @Override
                public void onMessage(byte[] data) {
                }
                
                @Override
                public void onDisconnect(int code, String reason) {
                }
                
                @Override
                public void onError(Exception error) {
                }
                
            }, headers);
        } catch (Exception e) {
        
        }
    }
    
    
    /**
     * Each broadcast starts a thread that compares every row's stored market price with
     * priceHelper.queryMarketPrice. On a change it stores the new price, recomputes the row and
     * posts code 4645 to refresh the list. The thread walks the rows as they stood when the
     * broadcast arrived, since only the UI thread adds or removes rows. Broadcasts that arrive
     * while the fragment is hidden or paused are ignored.
     */
    class PriceChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isHidden() || paused) {
                return;
            }
            
            final Storage[] rows = storageList.toArray(new Storage[0]);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < rows.length; i++) {
                        String ProductName = rows[i].getProduct();
                        String SellBuy = rows[i].getSellbuy();
                        String oldMarketPrice = rows[i].getMarketPrice();
                        
                        String newMarketPrice = priceHelper.queryMarketPrice(ProductName, SellBuy);
                        if (!oldMarketPrice.equals(newMarketPrice)) {
                            rows[i].setMarketPrice(newMarketPrice);
                            rows[i].setFloatingProfit();
                            
                            Message m = new Message();
                            m.what = 4645;
                            messageHandler.sendMessage(m);
                        }
                    }
                }}).start();
        }
    }
    
    /**
     * Copies the "time" extra into timeView; a broadcast without extras, or one that arrives while
     * the fragment is hidden or paused, is ignored.
     */
    class TimeChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isHidden() || paused) {
                return;
            }
            
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            String time = bundle.getString("time");
            timeView.setText(time);
        }
    }
    
    
    
}
