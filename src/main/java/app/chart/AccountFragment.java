/*
 * Shows an account's precious-metal summary and a per-product position list, fed by a WebSocket.
 * onCreate completes the two JSON request strings with the account and builds the socket client.
 * onCreateView binds the views, attaches the adapter to the shared position list and connects, and
 * each new connection sends the refresh request. Each incoming text frame's "message" field is
 * posted through messageHandler, so updateSummary parses it, fills the summary views and replaces
 * the list contents. Pull-to-refresh resends the request or reconnects, and
 * refreshing/dataReceived let updateSummary end the refresh animation; the socket is closed when
 * hidden and in onDestroyView.
 */
package app.chart;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.AccPosList;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.view.PullToRefreshView;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import app.adapter.AccountPositionAdapter;
import app.db.DataRepository;
import http.HttpHeader;
import common.AppUtils;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends  Fragment implements PullToRefreshView.OnHeaderRefreshListener{
    private TextView userIdView;
    private TextView timeView;
    private TextView balanceView;/*账户*/
    private TextView metalBalanceView;/*贵金属-余额*/
    private TextView metalEffectiveView;/*贵金属-有效*/
    private TextView metalAssetView;/*贵金属-净值*/
    private TextView metalUsedDepositView;/*贵金属-保证金*/
    private TextView metalAvailableView;/*贵金属-可用*/
    private TextView metalCurrentView;/*贵金属-浮盈*/
    private TextView metalMarginRatioView;/*贵金属-风险率*/
    private TextView foreignBalanceView;/*外汇-余额*/
    private TextView foreignEffectiveView;/*外汇-有效*/
    private TextView foreignAssetView;/*外汇-净值*/
    private TextView foreignUsedDepositView;/*外汇-保证金*/
    private TextView foreignAvailableView;/*外汇-可用*/
    private TextView foreignCurrentView;/*外汇-浮盈*/
    private TextView foreignMarginRatioView;/*外汇-风险率*/

    private PullToRefreshView refreshView;
    private ListView accountList;
    private View rootView;
    private ImageView refreshButton;
    private LinearLayout accountGroup1;
    private LinearLayout accountGroup2;
    private LinearLayout accountGroup3;

    private DataRepository productNameResolver;
    /**
     * The adapter is built on this same list instance, so updates clear and refill it in place
     * rather than reassigning it.
     */
    private List accountPositions;
    AccountPositionAdapter positionAdapter;
    WebSocketClient socketClient;

    /**
     * Headers handed to the socket client when it is created.
     */
    List cookies;
    //账户持仓页面信息请求
    private String summaryRequest="{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"CUSTOMERSUMMARY\",\"ACCOUNT\":\"";
    /**
     * Both request strings are incomplete JSON until onCreate appends the account and a closing
     * quote-brace, so neither may be sent before that runs. summaryRequest is sent only once, for
     * the first empty position reply.
     */
    private String refreshRequest="{\"PATH\":\"CUSTOMERSUMMARY\",\"COMMAND\":\"REFRESHCUSTOMERSUMMARY\",\"ACCOUNT\":\"";
    /**
     * Latest text received from the socket; the load task's background step returns it.
     */
    String lastMessage = null;


    private TimeChangeReceiver timeReceiver;
    /**
     * Stays true until the first empty ProductAmount reply, which then triggers the one-time
     * summary request instead of clearing the list.
     */
    private boolean firstLoad=true;


    /**
     * Shown before the load task's background step and dismissed when positions arrive, when an
     * empty reply comes after the first load, or on a parse error.
     */
    private ProgressDialog loadingDialog;

    /**
     * Runs showLoading on the UI thread before its background step, which just returns
     * lastMessage; the result gets no handling beyond the default post-execute.
     */
    class AccountLoadTask extends AsyncTask<String, Void, String> {

        protected String superDoInBackground(String... params) {
            return lastMessage;
        }
        protected void superOnPostExecute(String results) {
            super.onPostExecute(results);
        }

        @Override
        protected String doInBackground(String... params) {
            return superDoInBackground(params);
        }

        @Override
        protected void onPostExecute(String results) {
            superOnPostExecute(results);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }


    /**
     * Builds the client but does not connect; onCreateView and onHeaderRefresh call connect. Every
     * new connection sends refreshRequest, so a reconnect always refetches data. Any exception
     * while creating the client is swallowed, leaving socketClient unassigned.
     */
    private void connectSocket() {
        try {
            cookies = Arrays.asList(new HttpHeader("Cookie1", "session=" + AppUtils.getLoginInfo()[2]));
            socketClient = new WebSocketClient(URI.create(AppUtils.getSocketAddress()+ AppUtils.getSocketPath()), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    socketClient.send(refreshRequest);
                }

                @Override
                public void onMessage(String message) {

                    try {
                        JSONObject obj = new JSONObject(message);
                        // Only the "message" string is forwarded; a frame without it throws
                        // JSONException and is dropped after logging.
                        String msg = obj.getString("message");
                        // dataReceived is set only for frames arriving while a pull refresh is
                        // pending, so updateSummary can tell the refresh has been answered.
                        if (refreshing) {
                            dataReceived = true;
                        }
                        lastMessage =msg;
                        // View updates are handed to messageHandler rather than done here; 4609
                        // must match the case in that handler's switch.
                        Message message2=new Message();
                        message2.obj=msg;
                        message2.what=4609;
                        messageHandler.sendMessage(message2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
            }, cookies);
        } catch (Exception ignored) {

        }
    }

    /**
     * This ProgressDialog.show overload creates a non-cancelable dialog, so the key listener below
     * is what lets Back dismiss it; other keys are passed on unconsumed.
     */
    private void showLoading() {
        loadingDialog = ProgressDialog.show(getActivity(), "", getResources()
                .getString(R.string.loadding));
        AppUtils.setDialogWidth(loadingDialog, 0.9);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    /**
     * Assigns accountList and every TextView that updateSummary writes, so it must run before the
     * adapter is attached and before the socket connects. It also registers this fragment as the
     * pull listener, so header pulls reach onHeaderRefresh.
     */
    private void bindViews(View view) {
        refreshView = (PullToRefreshView) view.findViewById(R.id.main_pull_refresh_view);
        refreshButton = (ImageView) view.findViewById(R.id.referch);
        accountGroup1=(LinearLayout)view.findViewById(R.id.acc_gon1);//账户
        accountGroup2=(LinearLayout)view.findViewById(R.id.acc_gon2);//贵金属
        accountGroup3=(LinearLayout)view.findViewById(R.id.acc_gon3);//外汇
        balanceView= (TextView) view.findViewById(R.id.gold_center);
        metalBalanceView= (TextView) view.findViewById(R.id.metal_balance);
        metalEffectiveView= (TextView) view.findViewById(R.id.metal_effec_num);
        metalAssetView= (TextView) view.findViewById(R.id.metal_asset_num);
        metalUsedDepositView= (TextView) view.findViewById(R.id.metal_useddeposit_num);
        metalAvailableView= (TextView) view.findViewById(R.id.metal_available_num);
        metalCurrentView= (TextView) view.findViewById(R.id.metal_current_num);
        metalMarginRatioView= (TextView) view.findViewById(R.id.metal_marginratio_num);
        foreignBalanceView= (TextView) view.findViewById(R.id.foreign_balance_num);
        foreignEffectiveView= (TextView) view.findViewById(R.id.foreign_effec_num);
        foreignAssetView= (TextView) view.findViewById(R.id.foreign_asset_num);
        foreignUsedDepositView= (TextView) view.findViewById(R.id.foreign_useddeposit_num);
        foreignAvailableView= (TextView) view.findViewById(R.id.foreign_available_num);
        foreignCurrentView= (TextView) view.findViewById(R.id.foreign_current_num);
        foreignMarginRatioView= (TextView) view.findViewById(R.id.foreign_marginratio);
        accountList = (ListView) view.findViewById(R.id.acount_list);
        userIdView = (TextView) view.findViewById(R.id.user_id);
        userIdView.setText(AppUtils.getAccount());

        balanceView.setFocusable(true);
        balanceView.setFocusableInTouchMode(true);
        balanceView.requestFocus();
        refreshView.setOnHeaderRefreshListener(this);
    }


    int refreshCounter = 0;

    boolean refreshing = false;
    boolean dataReceived = false;


    /**
     * Listens for the app's time-change broadcast, not exported: only the app's TimeService sends
     * it. onDestroyView unregisters it.
     */
    private void registerTimeReceiver() {
        timeReceiver = new TimeChangeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        ContextCompat.registerReceiver(getActivity(), timeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Copies the broadcast's "time" extra into timeView, which onCreateView assigns before
     * registering this receiver.
     */
    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = intent.getExtras();
            String timeStatus = results.getString("time");
            timeView.setText(timeStatus);

        }
    }

    /**
     * Created with the no-argument constructor at field initialization, so it handles messages on
     * the Looper of the thread that built the fragment. Only code 4609 is acted on; others are
     * ignored.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4609:
                    updateSummary(msg.obj.toString());
                    break;
            }
        }
    };
    int loadCounter = 0;

    /**
     * Parses one socket message. Both Summary and ProductAmount are required, since getJSONObject
     * and getJSONArray throw when a key is missing, which lands in the catch and closes the
     * socket.
     */
    public void updateSummary(String message) {
        System.out.println("出来吧，神龙message--->"+message);

        try {
            JSONObject msg = new JSONObject(message);

            JSONObject summary = msg.getJSONObject("Summary");
            if(summary!=null) {
                // The three group layouts are hidden while the metal TextViews are filled; the
                // foreign-exchange views are never written here.
                accountGroup1.setVisibility(View.GONE);
                accountGroup2.setVisibility(View.GONE);
                accountGroup3.setVisibility(View.GONE);

                balanceView.setText(R.string.account_balance);

                metalBalanceView.setText(summary.getString("Balance"));/*贵金属-余额*/
                metalEffectiveView.setText(summary.getString("EffectEquity"));/*贵金属-有效*/
                metalAssetView.setText(summary.getString("NetEquity"));/*贵金属-净值*/
                metalUsedDepositView.setText(summary.getString("UsedMargin"));/*贵金属-保证金*/
                metalAvailableView.setText(summary.getString("UsableMargin"));/*贵金属-可用*/
                metalCurrentView.setText(summary.getString("FloatPnl"));/*贵金属-浮盈*/
                // MarginRate is capped at 100 and formatted with two decimals: "135.5" shows
                // "100.00%", and "12.3456" shows "12.35%".
                metalMarginRatioView.setText(new DecimalFormat("#.00").format(Double.parseDouble(summary.getString("MarginRate"))>100?100:Double.parseDouble(summary.getString("MarginRate")))+"%");/*贵金属-风险率*/
            }

            JSONArray posList = msg.getJSONArray("ProductAmount");
            if (posList != null) {
                if (posList.length() > 0) { // 至少有一条持仓记录
                    // Filled separately and copied into accountPositions only when non-empty, so
                    // the adapter's list is replaced in a single clear-and-add.
                    List list = new ArrayList();
                    list.clear();
                    for (int i = 0; i < posList.length(); i++) {
                        JSONObject pos = posList.getJSONObject(i);
                        AccPosList account_position = new AccPosList();
                        account_position.setPosProduct(productNameResolver.getProductName(pos.getString("ProductId")));
                        account_position.setPosBuyhand(pos.getString("BuyAmount"));
                        account_position.setPosNetValue(pos.getString("NetAmount"));
                        account_position.setPosSellhand(pos.getString("SellAmount"));
                        list.add(account_position);
                    }
                    loadingDialog.dismiss();
                    if (!list.isEmpty()) {
                        accountPositions.clear();
                        accountPositions.addAll(list);
                        positionAdapter.notifyDataSetChanged();
                    }
                } else { // 没有持仓记录
                    // 查询账户信息
                    if (firstLoad) {
                        // An empty first reply asks for the summary once; later empty replies mean
                        // there are no positions, so the list is emptied.
                        socketClient.send(summaryRequest);
                        firstLoad = false;
                    } else { // 持仓为空
                        accountPositions.clear();
                        loadingDialog.dismiss();
                        positionAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Any frame that arrived after the pull began ends the refresh; both flags then reset
            // for the next pull.
            if (refreshing && dataReceived) {
                positionAdapter.notifyDataSetChanged();
                refreshView.onHeaderRefreshComplete();
                refreshing = false;
                dataReceived = false;
            }
        } catch (JSONException e) {
            // A malformed reply stops the refresh header and the loading dialog and closes the
            // socket; the next pull reconnects through onHeaderRefresh.
            refreshView.onHeaderRefreshComplete();
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            if (socketClient != null && socketClient.isConnected()) {
                socketClient.disconnect();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        refreshing = true;
        if (socketClient.isConnected()) {
            socketClient.send(refreshRequest);
        } else {
        socketClient.connect();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        summaryRequest+=AppUtils.getAccount()+"\"}";
        refreshRequest+=AppUtils.getAccount()+"\"}";
        productNameResolver = new DataRepository(getActivity());
        accountPositions = new ArrayList();
        firstLoad = true;
        connectSocket();

        summaryTask = new AccountLoadTask();
        summaryTask.execute(new String[] { "accountAy" });
    }

    AccountLoadTask summaryTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_main, null);
        ActivityBarUtils.showStatusBar(this,rootView,R.id.rl_title);
        timeView= (TextView) rootView.findViewById(R.id.app_time);
        registerTimeReceiver();
        bindViews(rootView);
        positionAdapter = new AccountPositionAdapter(getActivity(),accountPositions);
        accountList.setAdapter(positionAdapter);
        // Connecting fires onConnect, which sends refreshRequest and starts the first data flow.
        socketClient.connect();
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshView.headerRefreshing();
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes the socket only if it is connected and unregisters the time receiver that
        // onCreateView registered, then delegates to super.
        if (socketClient.isConnected()) {
            socketClient.disconnect();
            System.out.println("accountWSC.disconnect()关 闭成功----");
        }
        getActivity().unregisterReceiver(timeReceiver);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding closes the socket; nothing here reconnects on showing again, so data resumes on
        // the next pull refresh.
        if(hidden){
            if(socketClient!=null && socketClient.isConnected()){
                socketClient.disconnect();
            }
        }
    }
}
