/*
 * Shows the account's products with a checkbox per row, lets the user choose which are shown, and
 * submits that choice over a settings WebSocket. The list is loaded from DataRepository in
 * initViews and handed by reference to ProductListAdapter, so row clicks edit the same
 * ProductSelect objects that submitSettings later serializes. A submit shows a loading dialog with
 * a ten-second timeout, then connects or reuses the socket. The reply travels from the socket
 * thread through handler to handleUpdateResult, which writes the list back locally and closes the
 * screen with result code 808 on success. A registered receiver keeps the clock text updated.
 */
package com.galrarel.androidtrade.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.ProductSelect;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.websocket.WebSocketClient;
import common.AppUtils;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import dialog.LoadingDialog;
import http.HttpHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Classname : ProductFragmentActivity.java
 *
 * @Description : 模版品种列表
 */
public class ProductFragmentActivity extends FragmentActivity {
    private Button backButton;
    private TextView timeText;
    private Button shapeButton;
    private ListView listView;
    private TextView userIdText;
    private DataRepository dataStore;
    private TimeChangedReceiver timeReceiver;
    /**
     * Extra headers passed to the WebSocketClient this activity creates; filled once in onCreate.
     */
    List<HttpHeader> headers;
    /**
     * Backing list for the adapter; it is refilled in place by initViews and mutated by row
     * clicks, and it is the list submitSettings reads.
     */
    List<ProductSelect> products;
    private List<Object> items;
    private LoadingDialog loadingDialog;
    private Timer timeoutTimer;
    ProductListAdapter productAdapter;
    WebSocketClient socket;

    TextView productNameText;
    boolean isChecked=false;
    String initSettingJson =
            "{\"PATH\":\"SETTING\",\"COMMAND\":\"INITSETTING\",\"ACCOUNT\":\"";  //获取显示的品种服务
    /**
     * Created on the activity's thread, so socket callbacks post here instead of touching views.
     * what 1 carries the server reply text and 4644 comes from the timeout timer; after either one
     * the list is redrawn.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    handleUpdateResult(msg.obj.toString());
                    break;
                case 4644: //提交超时
                    Toast.makeText(ProductFragmentActivity.this, getResources().getString(R.string.fail), 2000).show();
                    break;
            }
            productAdapter.notifyDataSetChanged();
        }
    };
    /**
     * JSON array of every product with its IsShow flag, built alongside updateJson and saved
     * locally only after the server confirms.
     */
    String updateInfo="";
    /**
     * Pending UPDATESETTING request; onConnect sends it, so it must be built before
     * connectWebSocket runs.
     */
    String updateJson=null;


    private void initViews(){

        listView = (ListView)findViewById(R.id.product_listView);
        shapeButton = (Button)findViewById(R.id.product_shapeButton);
        timeText = (TextView)findViewById(R.id.app_time);
        userIdText = (TextView)findViewById(R.id.user_id);
        userIdText.setText(AppUtils.getAccount());
        registerTimeReceiver();
        //提交修改品种列表
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSettings();
            }
        });

        //设置Adapter
        products.clear();
        // Fills the existing list instead of replacing it, keeping the reference the adapter is
        // given below.
        products.addAll(dataStore.getProductList());
        productAdapter = new ProductListAdapter(this, products);
        listView.setAdapter(productAdapter);

        backButton = findViewById(R.id.bt_back);
        backButton.setOnClickListener(v -> onBackClicked(v));
    }
    private void onBackClicked(View v) {
        onBackPressed();
    }

    /**
     * The task first runs after 10000 ms, and because it cancels its own timer at the end, the
     * 10000 ms period never applies. If the dialog is still showing then, no reply has closed it,
     * so it is cancelled and 4644 is posted to show the failure toast.
     */
    private void showLoadingWithTimeout() {
        loadingDialog = new LoadingDialog(ProductFragmentActivity.this,
                0,getResources().getString(R.string.submitting));
        loadingDialog.show();

        timeoutTimer = new Timer();

        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(loadingDialog.isShowing()){
                    loadingDialog.cancel();
                    Message msg = new Message();
                    msg.what = 4644;
                    handler.sendMessage(msg);
                }
                timeoutTimer.cancel();
            }
        },10000L,10000L);

    }
    private void connectWebSocket(){
        if(socket!=null){
            socket.disconnect();
        }
        try {
            // The URL is the server address plus the setting path. onConnect sends the pending
            // updateJson, which is how a submit made while disconnected still reaches the server;
            // text replies go to handler as what 1 and binary frames are ignored.
            socket = new WebSocketClient(URI.create(AppUtils.getServerUrl() + AppUtils.getSettingPath()), new WebSocketClient.Listener(){
                @Override
                public void onConnect() {
                    socket.send(updateJson);
                }

                @Override
                public void onMessage(String message) {
                    System.out.println("onMessage--->" + message);

                    Message msg = new Message();
                    msg.obj = message;
                    msg.what = 1;
                    handler.sendMessage(msg);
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
                },headers);

            socket.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void registerTimeReceiver(){

        timeReceiver = new TimeChangedReceiver();
        IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps from reaching this receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(timeReceiver, filter);
        }

    }
    class TimeChangedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(intent.getAction())){
                // Senders must attach extras holding a time string, which is shown as it is.
                String time = intent.getExtras().getString("time");
                timeText.setText(time);
            }
        }
    }
    //提交更改后品种列表
    public String submitSettings(){
        // Both strings are rebuilt on every call: shown products (IsShow "1") go into updateJson,
        // every product goes into updateInfo. Example: id 5 hidden and id 7 shown give INFO
        // [{"ProductId":7,"IsShow":1}] in updateJson and
        // [{"ProductId":5,"IsShow":0},{"ProductId":7,"IsShow":1}] in updateInfo. The request text
        // is returned whether or not it was sent.
        updateInfo="[";
        updateJson =
                "{\"PATH\":\"SETTING\",\"COMMAND\":\"UPDATESETTING\",\"ACCOUNT\":"+"\""+AppUtils.getAccount() +"\""+",\"INFO\":[";
        // Keeps the prefix reference so the check below can tell whether the loop appended
        // anything.
        String initialJson = updateJson;
        for (int i=0; i<products.size();i++){
            if(products.get(i).getIsShowed().equals("1")){
                // The comma goes before every shown product but the first, so none is left
                // before the closing bracket when the last products are hidden.
                if(!updateJson.endsWith("[")){
                    updateJson=updateJson+",";
                }
                updateJson=updateJson+"{\"ProductId\":"+products.get(i).getProductId()+","+"\"IsShow\":"+products.get(i).getIsShowed()+"}";
            }
            updateInfo=updateInfo+"{\"ProductId\":"+products.get(i).getProductId()+","+"\"IsShow\":"+products.get(i).getIsShowed()+"}";
            if((products.size()-1)!=i){
                updateInfo=updateInfo+",";
            }

        }

        //没有显示的品种时不提交
        if(updateJson !=initialJson){

            // Reached only when at least one product is shown, because concatenation makes a new
            // String object whose reference differs from initialJson. With nothing shown, no
            // dialog, socket or request is made, and updateJson is returned without its closing
            // brackets.
            updateJson=updateJson+"]}";
            updateInfo=updateInfo+"]";
            showLoadingWithTimeout();
            // A closed or never-opened socket is reopened and sends from onConnect; an open one
            // sends right away.
            if(socket ==null || !socket.isConnected()){
                connectWebSocket();
            }else{
                socket.send(updateJson);
            }

        }
        return updateJson;

    }
    //处理品种列表更改后的结果
    public void handleUpdateResult(String message){
        // The reply must be an object whose message object holds UPDATEPRODUCTISSHOW. "1" means
        // accepted: the store gets updateInfo, hidden products included, the caller gets result
        // 808 and the screen closes. Any other value keeps the screen open with the 7000 reason
        // text. A JSONException is only printed, so the dialog stays until the timeout timer
        // cancels it and shows the failure toast.
        PriceHandDatabase priceHandDatabase= new PriceHandDatabase(this);
        try {
            JSONObject jsonObject = new JSONObject(message);
            JSONObject body = jsonObject.getJSONObject("message");
            if(body.getString("UPDATEPRODUCTISSHOW").equals("1")){
                dataStore.updateShownProducts(updateInfo);//修改本地数据库，显示品种
                loadingDialog.dismiss();
                Toast.makeText(this, priceHandDatabase.getResultReason("7001"), 2000).show();
                this.setResult(808,new Intent());
                finish();

            }else{
                loadingDialog.dismiss();
                Toast.makeText(this, priceHandDatabase.getResultReason("7000"), 2000).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_listview);
        ActivityBarUtils.showStatusBar(this, R.id.rl_title);
        // Completes the INITSETTING request with the account and a closing brace.
        initSettingJson=initSettingJson+AppUtils.getAccount()+"\"}";
        // The session cookie is this login's own LoginId, the session the URL names too.
        headers = Arrays.asList(new HttpHeader("Cookie","session="+AppUtils.getLoginInfo()[2]));
        dataStore =new DataRepository(this);
        products = new ArrayList<>();
        items=new ArrayList<>();
        // Must come after dataStore and products are created, since it loads the list from one
        // into the other.
        initViews();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also unregisters the receiver registered in initViews, which must have run, because
        // unregistering a receiver that was never registered throws. A socket still connecting
        // is closed as well.
        if(socket!=null){
            socket.disconnect();
        }

        unregisterReceiver(timeReceiver);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen drops the connection; the next submit reconnects through
        // connectWebSocket.
        if(socket!=null && socket.isConnected()){
            socket.disconnect();
        }

    }
    //品种列表适配器
    public class ProductListAdapter extends BaseAdapter{
        /**
         * The same list object the activity holds, so toggles made here are what submitSettings
         * sends.
         */
        public List products;
        private LayoutInflater inflater=null;
        int layoutMode=1;
        public ProductListAdapter(Context context , List products) {
            this.products = products;

            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int pos) {
            return products.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets its
            // own views and listener.
            View view = inflater.inflate(R.layout.product_main,null);

            productNameText= (TextView)view.findViewById(R.id.product_text);
            CheckBox checkBox = (CheckBox)view.findViewById(R.id.product_checked);
            LinearLayout checkLine = (LinearLayout) view.findViewById(R.id.checkline);
            productNameText.setText(((ProductSelect) products.get(position)).getProductName());
            // Only the exact string "1" counts as shown; any other value, such as "0", gives an
            // unchecked box.
            if(((ProductSelect) products.get(position)).getIsShowed().equals("1")){
                checkBox.setChecked(true);
                isChecked=true;
            }else{
                isChecked=false;
                checkBox.setChecked(false);
            }
            // A tap anywhere on the row flips the flag between "1" and "0" and sets the checkbox
            // to match; nothing is sent until the submit button is pressed.
            checkLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(((ProductSelect) products.get(position)).getIsShowed().equals("1")){
                        System.out.println("dianji ");
                        checkBox.setChecked(false);
                        ((ProductSelect) products.get(position)).setIsShowed("0");
                    }else{
                        checkBox.setChecked(true);
                        ((ProductSelect) products.get(position)).setIsShowed("1");
                    }


                }
            });
            return view;

        }
    }

}
