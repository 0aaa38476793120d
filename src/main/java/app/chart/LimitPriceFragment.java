/*
 * Shows the account's pending limit orders in a list that is filled and changed over a WebSocket.
 * onCreate creates limitList, the headers and the subscription JSON, so it must run before onCreateView or the
 * handler touch the list; setUserVisibleHint and onResume rebuild the subscription, which is sent on connect or resent.
 * Each LIMITORDER reply reaches the handler as a what-4615 message that parses into limitList and
 * refreshes the adapter. Deleting starts with the adapter posting 4616, which sends
 * DELETELIMITORDER; the reply becomes 4617 or 4624, and only the 4617 dialog's button removes the
 * row. Row taps and the add button open LimitedAddActivity.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.LimitedAddActivity;
import com.galrarel.androidtrade.bean.Limit;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.LimitOrderAdapter;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import dialog.LoadingDialog;
import http.HttpHeader;
import common.AppUtils;

public class LimitPriceFragment extends Fragment {
    Button addButton;
    LimitOrderAdapter adapter = null;
    private TextView timeText;
    View rootView;
    private TextView accountText;
    private ListView listView;
    private TextView emptyText;
    /**
     * The same list object is handed to LimitOrderAdapter, so it is cleared and refilled in place
     * rather than replaced, and the adapter only shows changes after notifyDataSetChanged.
     */
    List limitList;
    private boolean dataLoaded;
    TimeReceiver timeReceiver;
    private LoadingDialog progressDialog = null;
    WebSocketClient socketClient;
    List headers;
    /**
     * Starts as the fixed prefix; onCreate appends the user id and the closing quote and brace, while setUserVisibleHint
     * and onResume reset to the prefix first so the id is never appended twice. For user id 1001 the
     * sent text is {"PATH":"ORDER","COMMAND":"LIMITORDER","ACCOUNT":"1001"}.
     */
    String subscribeRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
    private DataRepository translator;
    /**
     * Row index of the order whose delete was last requested; the success dialog removes this
     * index, so it has to still name the same row when the reply arrives.
     */
    int selectedPosition = 0;
    /**
     * Set from the arguments in onCreateView and compared with "SALES" in onAddClicked; it stays empty until
     * onCreateView runs.
     */
    private String useType = "";
    // 4615: order list received, 4616: delete requested from the list,
    // 4617: delete succeeded, 4624: delete failed (error code in arg2)
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // A new helper is built for every message; it supplies the reason text for the result
            // keys used by the 4617 and 4624 branches.
            PriceHandDatabase priceHandDatabase = new PriceHandDatabase(LimitPriceFragment.this.getActivity());
            System.out.println("handler ");
            if (message.what == 4615) {
                LimitPriceFragment.this.parseLimitOrders(message.obj.toString());
                LimitPriceFragment.this.adapter.notifyDataSetChanged();
            }
            if (message.what == 4616) {
                LimitPriceFragment.this.selectedPosition = message.arg1;
                String[] loginInfo = AppUtils.getLoginInfo();
                // Login info supplies ACCOUNT, INPUTUSER and LOGINID at indexes 0, 1 and 2, and
                // the order number comes from the list row that the adapter reported in arg1.
                LimitPriceFragment.this.socketClient.send("{\"PATH\":\"ORDER\",\"COMMAND\":\"DELETELIMITORDER\",\"ACCOUNT\":\"" + loginInfo[0] + "\",\"ORDERNUMBER\":\"" + ((Limit) LimitPriceFragment.this.limitList.get(LimitPriceFragment.this.selectedPosition)).getOrderNo() + "\",\"INPUTUSER\":\"" + loginInfo[1] + "\",\"LOGINID\":\"" + loginInfo[2] + "\"}");
            }
            if (message.what == 4617) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LimitPriceFragment.this.getActivity());
                builder.setTitle(R.string.MyApplication02);
                builder.setMessage(priceHandDatabase.getResultReason("6000"));
                builder.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The row is removed only after the user confirms the success dialog, and
                        // the empty label is then set from what remains.
                        LimitPriceFragment.this.limitList.remove(LimitPriceFragment.this.selectedPosition);
                        if (LimitPriceFragment.this.limitList.isEmpty()) {
                            LimitPriceFragment.this.emptyText.setVisibility(View.VISIBLE);
                        } else {
                            LimitPriceFragment.this.emptyText.setVisibility(View.GONE);
                        }
                        LimitPriceFragment.this.adapter.notifyDataSetChanged();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            } else if (message.what == 4624) {
                // The server code becomes a result key by prefixing "600": code 3 gives "6003".
                // Success follows the same scheme, since code 0 maps to the "6000" key used in the
                // 4617 branch.
                String errcode = priceHandDatabase.getResultReason("600" + message.arg2);
                System.out.println("删除限价单的Id，--" + errcode);
                showDeleteError(errcode);
            }
        }
    };

    class TimeReceiver extends BroadcastReceiver {
        TimeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Copies the "time" extra of each time-changed broadcast into the header clock.
            String time = intent.getExtras().getString("time");
            LimitPriceFragment.this.timeText.setText(time);
        }
    }

    private void connectSocket() {
        try {
            // The listener callbacks only build messages for the handler; list and view changes
            // happen in handleMessage.
            this.socketClient = new WebSocketClient(URI.create(AppUtils.getServerHost() + AppUtils.getServerPath()), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    System.out.println("onOpen");
                    System.out.println("我连接了ma ?" + LimitPriceFragment.this.subscribeRequest);
                    // The subscription goes out on every connect, so a reconnect started by onResume
                    // gets a fresh order list without a separate send.
                    LimitPriceFragment.this.socketClient.send(LimitPriceFragment.this.subscribeRequest);
                    System.out.println("data: " + LimitPriceFragment.this.subscribeRequest);
                }

                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject object = new JSONObject(message);
                        // Replies are told apart by their "type" field, and other types are
                        // ignored. A LIMITORDER reply's "message" array is forwarded to the
                        // handler as a string.
                        if (object.getString("type").equals("LIMITORDER")) {
                            JSONArray messageArray = object.getJSONArray("message");
                            Message msg = new Message();
                            msg.what = 4615;
                            msg.obj = messageArray.toString();
                            handler.sendMessage(msg);
                            dataLoaded = true;
                        } else if (object.getString("type").equals("DELETELIMITORDER")) {
                            JSONObject jsonObject = object.getJSONObject("message");
                            Message msg = new Message();
                            // A "DELETELIMITORDER" value of "0" means success; any other value is
                            // parsed as an int and carried in arg2 so the handler can build the
                            // error key.
                            if (jsonObject.getString("DELETELIMITORDER").equals("0")) {
                                msg.what = 4617;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = 4624;
                                msg.arg2 = Integer.parseInt(jsonObject.getString("DELETELIMITORDER"));
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The loading dialog is dismissed after every text message, including ones
                    // that failed to parse or had an unknown type.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onMessage(byte[] data) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    System.out.println("onDisconnect");
                }

                @Override
                public void onError(Exception error) {
                    System.out.println("onError");
                }
            }, this.headers);
            this.socketClient.connect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAddClicked(View v) {
        // Sales users get an explanatory dialog instead of the order form.
        if (this.useType.equals("SALES")) {
            showSalesDialog();
            return;
        }
        Bundle bundle = new Bundle();
        // The bundle goes under the "limit" extra key, the same key the row-tap path uses with
        // isEdit true and the order fields filled.
        bundle.putBoolean("isEdit", false);
        Intent intent = new Intent(getActivity(), LimitedAddActivity.class);
        intent.putExtra("limit", bundle);
        getActivity().startActivity(intent);
    }

    private void registerTimeReceiver() {
        this.timeReceiver = new TimeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        // On API 33 and above the registerReceiver overload that takes receiver flags is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(this.timeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.timeReceiver, intentFilter);
        }
    }

    private void showSalesDialog() {
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.MyApplication02).setMessage(R.string.isselet).setPositiveButton(R.string.out_line_know, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog2, int which) {
                dialog2.cancel();
            }
        }).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        AppUtils.setDialogWidth(dialog, 0.9d);
    }

    @Override
    public void setUserVisibleHint(boolean state) {
        super.setUserVisibleHint(state);
        // Rebuilds the subscription from the prefix and the current user id and empties the list.
        // The subscription is resent on a live client, or a reconnect's onConnect sends it, so the
        // list is refilled by the reply.
        this.subscribeRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
        this.subscribeRequest += AppUtils.getUserId() + "\"}";
        this.limitList.clear();
        this.adapter.notifyDataSetChanged();
        if (this.socketClient != null) {
            if (this.socketClient.isConnected()) {
                this.socketClient.send(this.subscribeRequest);
            } else {
                this.socketClient.connect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when the loading dialog exists and isHidden() returns false. It shows the dialog,
        // which onMessage later dismisses.
        if (this.progressDialog != null && !isHidden()) {
            this.progressDialog.show();
            this.progressDialog.setCancelable(true);
            this.subscribeRequest = "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\"";
            this.subscribeRequest += AppUtils.getUserId() + "\"}";
            this.limitList.clear();
            this.adapter.notifyDataSetChanged();
            // A missing or disconnected client is rebuilt, and its onConnect sends the
            // subscription; a live client gets the subscription directly.
            if (this.socketClient == null || !this.socketClient.isConnected()) {
                connectSocket();
            } else {
                this.socketClient.send(this.subscribeRequest);
            }
        }
    }

    /**
     * Appends to limitList without clearing it, so callers clear the list first or orders would be
     * duplicated. An empty array shows the empty label. A missing key or a wrong type stops the
     * loop at that entry and keeps the orders parsed before it.
     */
    public void parseLimitOrders(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            if (jsonArray.length() != 0) {
                this.emptyText.setVisibility(View.GONE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Limit limit = new Limit();
                    limit.setOrderNo(jsonObject.getString("OrderNo"));
                    limit.setProduct(jsonObject.getString("ProductNameEng"));
                    // The Chinese name is the translator's result for the English product name.
                    limit.setProductCH(this.translator.translate(jsonObject.getString("ProductNameEng")));
                    limit.setSellorbuy(jsonObject.getString("BuySell"));
                    limit.setPrice(jsonObject.getString("ExPrice"));
                    limit.setNumber(jsonObject.getString("Amount"));
                    limit.setStoploss(jsonObject.getString("StopPrice"));
                    limit.setProfit(jsonObject.getString("LimitPrice"));
                    limit.setValiditytime(jsonObject.getString("Duration"));
                    limit.setLots(jsonObject.getString("Lots"));
                    limit.setOrderType(jsonObject.getInt("OrderType"));
                    this.limitList.add(limit);
                }
            } else {
                this.emptyText.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void showDeleteError(String errcode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.AppException01);
        // A null reason from the result lookup falls back to the generic otherError text.
        if (errcode == null) {
            builder.setMessage(R.string.otherError);
        } else {
            builder.setMessage(errcode);
        }
        builder.setPositiveButton(R.string.AppException03, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the list, translator, headers and subscription before any view exists; onCreateView and
        // the handler rely on limitList being non-null.
        this.dataLoaded = false;
        this.translator = new DataRepository(getActivity());
        // Every socket connection carries this login's LoginId as its session Cookie.
        this.headers = Arrays.asList(new HttpHeader("Cookie", "session=" + AppUtils.getLoginInfo()[2]));
        this.limitList = new ArrayList();
        this.subscribeRequest += AppUtils.getUserId() + "\"}";
        if (this.progressDialog == null) {
            // The dialog is created only once and kept, so onResume shows the same instance again.
            this.progressDialog = new LoadingDialog(getActivity(), R.style.CustomProgressDialog, getResources().getString(R.string.pull_to_refresh_footer_refreshing_label));
        }
        this.progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        this.useType = getArguments().getString("usetype");
        this.limitList.clear();
        // Inflated with its own inflater and no parent, so the container passed in is not used.
        this.rootView = inflater2.inflate(R.layout.limitedprice_listview, null);
        ActivityBarUtils.showStatusBar(this, this.rootView, R.id.rl_title);
        this.addButton = (Button) this.rootView.findViewById(R.id.limited_add);
        this.listView = (ListView) this.rootView.findViewById(R.id.limited_listview);
        this.timeText = (TextView) this.rootView.findViewById(R.id.app_time);
        this.accountText = (TextView) this.rootView.findViewById(R.id.user_id);
        this.emptyText = (TextView) this.rootView.findViewById(R.id.limited_no);
        this.accountText.setText(AppUtils.getUserId());
        registerTimeReceiver();
        this.addButton.setOnClickListener(v -> onAddClicked(v));
        // The adapter receives the handler so row actions can post the 4616 delete message with
        // the row index in arg1.
        this.adapter = new LimitOrderAdapter(getActivity(), this.limitList, this.handler);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Limit limit = (Limit) LimitPriceFragment.this.limitList.get(position);
                // Product, validity, stop-loss and stop-profit come from the row's displayed text,
                // while side, price, lots, order type and order number come from the Limit object.
                String product = ((TextView) view.findViewById(R.id.news_product)).getText().toString();
                ((TextView) view.findViewById(R.id.news_deal)).getText().toString();
                String validity = ((TextView) view.findViewById(R.id.validitytime)).getText().toString();
                String stopLoss = ((TextView) view.findViewById(R.id.new_stoploss)).getText().toString();
                String stopProfit = ((TextView) view.findViewById(R.id.news_stopProfit)).getText().toString();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isEdit", true);
                bundle.putString("productName", product);
                bundle.putString("sellbuy", limit.getSellorbuy());
                bundle.putString("duration", validity);
                bundle.putString("stopPrice", stopLoss);
                bundle.putString("limitPrice", stopProfit);
                bundle.putString("price", limit.getPrice());
                bundle.putString("lots", limit.getLots());
                bundle.putInt("orderType", limit.getOrderType());
                bundle.putString("orderNo", limit.getOrderNo());
                Intent intent = new Intent(LimitPriceFragment.this.getActivity(), LimitedAddActivity.class);
                intent.putExtra("limit", bundle);
                LimitPriceFragment.this.getActivity().startActivity(intent);
            }
        });
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onResume opened the socket; it is closed with the fragment.
        if (this.socketClient != null) {
            this.socketClient.disconnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registers a new clock receiver for each view.
        getActivity().unregisterReceiver(this.timeReceiver);
    }

    @Override
    public void onHiddenChanged(boolean flag) {
        super.onHiddenChanged(flag);
    }
}
