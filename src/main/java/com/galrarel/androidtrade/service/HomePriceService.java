/*
 * Keeps a price WebSocket open as a foreground service, storing each price message and
 * rebroadcasting it inside the app. Text messages are parsed into pendingPrice, and a
 * PriceFetchTask saves them to DataRepository on a background thread and sends
 * PRICE_CHANGED_ACTION, all gated by isWrite, which onWriteStateChanged switches. A dropped or
 * failed connection starts a timer that broadcasts WEB_BREAK_ACTION and reconnects until the
 * socket reports connected. The stopped flag separates deliberate disconnects, which skip
 * reconnecting, from unexpected ones. Each start command and each init-failure broadcast opens a
 * fresh connection, and destruction asks the system to start the service again.
 */
package com.galrarel.androidtrade.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import channel.NotificationChannelFactory;
import common.AppUtils;
import app.db.DataRepository;
import notification.NotificationHelper;

import me.jessyan.autosize.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 建立报价连接
 */

public class HomePriceService extends Service implements AppUtils.StateListener {
    String tag = "HomePriceService";
    private Timer reconnectTimer=null;
    private boolean socketConnected = false;
    private Bundle extrasBundle=null;
    private Bundle priceBundle=null;
    private Intent unusedIntent =null;
    private Intent priceIntent = null;
    private Intent breakIntent = null;
    /**
     * Static and read by broadcastConnectionBreak: a break broadcast goes out only while it is
     * false, and both failure callbacks set it to false.
     */
    public static boolean priceConnected ;
    private WebSocketClient priceSocket;
    /**
     * Set before a deliberate disconnect so onDisconnect and onError return without scheduling a
     * reconnect; cleared when a new socket is built.
     */
    private boolean stopped = false;//服务停止
    private String subscribeJson ="{\"COMMAND\":\"PRICE\",\"ACCOUNT\":\"";//订阅服务
    DataRepository dataStore ;
    private InitFailReceiver initFailReceiver;
    List priceList ;
    /**
     * Static; reset to 0 on every connect.
     */
    static int retryCount;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //适配26以上版本
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later a service started with startForegroundService needs a
        // notification channel and must call startForeground; this uses id 1 on channel
        // InitHomePriceService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannelFactory.create("InitHomePriceService", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            startForeground(1, NotificationHelper.createBuilder(getApplicationContext(), "InitHomePriceService").build());
        }
        alive=true;
        subscribeJson=subscribeJson+ AppUtils.getAccount()+"\"}";
        dataStore =new DataRepository(this);
        priceList=new ArrayList<>();
        registerInitFailReceiver();
        AppUtils.setStateListener(this);
       //初始化 Bundle() 对象
        extrasBundle=new Bundle();
        unusedIntent =new Intent();
        priceBundle=new Bundle();
        priceIntent = new Intent();
        breakIntent=new Intent();

        // If TimeService already reports a lost connection, the break broadcast goes out at once
        // instead of waiting for this socket to fail.
        if(TimeService.isDisconnected){
            Mylog.myLog("  HomePriceService  onCreate  连接已经断开，正在重连中");
            broadcastConnectionBreak();
        }
    }
    //注册广播  登录错误服务重新连接、
    private void registerInitFailReceiver(){
        initFailReceiver = new InitFailReceiver();
        IntentFilter filter = new IntentFilter("galrarel.androidtrade.initFaild");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(initFailReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(initFailReceiver,filter);
        }
    }
    //-------------------报价-------------------------
    // 广播报价变化
    private void broadcastPriceChange(String priceChange){
        // priceBundle and priceIntent are reused: each call overwrites the prcieChange extra on
        // the same Intent before sending, so receivers must read that exact key, and only the
        // latest price is in it.
        priceBundle.putString("prcieChange",priceChange);
        priceIntent.putExtras(priceBundle);
        priceIntent.setAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
        priceIntent.setPackage(getPackageName());
        sendBroadcast(priceIntent);
    }
    //断网广播
    private void broadcastConnectionBreak(){
        if(!priceConnected){
            // isCintOk carries socketConnected at the moment of sending, so listeners can tell a
            // live socket from a dead one.
            breakIntent.putExtra("isCintOk",socketConnected);
            breakIntent.setAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
            breakIntent.setPackage(getPackageName());
            sendBroadcast(breakIntent);
            Mylog.myLog(" HomePriceService  报价连接断开，需重新连接");
        }

    }
    //查询价格并且保存
    PriceFetchTask priceTask;
    /**
     * Written by onMessage and taken by the task onMessage creates next, so each task saves its
     * own message even when a newer one arrives before it runs.
     */
    JSONObject pendingPrice;
    private void queryPrices(String message){
        dataStore.executeSql(message);
    }
    Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    class PriceFetchTask extends AsyncTask {
        final JSONObject price = pendingPrice;
        protected String fetchPrice(String... params) {
            // isWrite is checked again here, so a pause that arrives after the message was parsed
            // still stops the save.
            if (isWrite) {
                onPriceReceived(price);
            }
            return null;
        }
        protected void handlePostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPrice((String[])objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            handlePostExecute((String) o);
        }
    }

    String pendingQuery=null;
     //线程执行保存，查询语句
    Thread priceThread=new Thread(new Runnable() {
        @Override
        public void run() {
            queryPrices(pendingQuery);
        }
    });
    boolean isBusy=false;;
    //报价数据需要保存的地方
    public void onPriceReceived(JSONObject prices) {
        // Runs on the task's background thread. A missing PriceTime or a failed save is printed,
        // and the broadcast still follows.
        try {
            new StringBuilder().append("getPrice: >>>>>  价格 ").append(prices.toString());
            try {
                dataStore.open();
                dataStore.savePrices(prices);
                dataStore.savePriceTime(prices.getString("PriceTime"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            broadcastPriceChange(prices.toString());
        } catch (Exception e) {
        }
    }
    private boolean alive = true;
    private boolean isWrite = true;
    String[] placeholders = new String[3];
    int counter = 0;
    @Override
    public void onWriteStateChanged(int writeState) {
        //2：允许写入报价，3：暂停写入报价，其余状态不变
        switch (writeState) {
            case 2:
                isWrite=true;
                break;
            case 3:
                isWrite=false;
                break;
        }
    }
    //重新连接报价
    public void restartPriceService() {
        // stop() sets stopped and closes the current socket; connectPriceSocket then clears
        // stopped again for the new one.
        stop();
        connectPriceSocket();
    }
    //断开报价连接
    public void stop() {
       stopped = true;
        // Also closes an attempt that is still opening, which would otherwise connect later.
        if (priceSocket!=null) {
            priceSocket.disconnect();
        }
    }
    //报价
    public void connectPriceSocket(){
        // Any socket, open or still opening, is closed with stopped set first; a closed client
        // reports nothing more, so its listener neither reconnects nor marks the new one. Then
        // stopped is cleared and a new client is built on the server URL plus /PRICE plus the
        // price path, with no extra headers.
        retryCount=0;
        try {
            if (priceSocket!=null) {
                stopped = true;
                priceSocket.disconnect();
            }
            BaseActivity.enabled =false;
            stopped = false;
            new StringBuilder().append("priceConnect: >>>>>> ").append(AppUtils.getServerUrl()).append("/PRICE").append(AppUtils.getPricePath());
            priceSocket = new WebSocketClient(URI.create(AppUtils.getServerUrl() + "/PRICE" + AppUtils.getPricePath()),
                    new WebSocketClient.Listener() {
                        @Override
                        public void onConnect() {
                            socketConnected = true;
                            alive = true;
                            Mylog.myLog("  HomePriceService  onConnect   ---------链接成功---------");
                        }
                        @Override
                        public void onMessage(String message) {
                            // Once alive is false the socket is closed, but the current message is
                            // still handled below.
                            if (!alive) {
                               priceSocket.disconnect();
                            }
                            try {
                                if(isWrite){
                                    //Message -> JSONObject
                                    pendingPrice = new JSONObject(message);
                                    priceTask = new PriceFetchTask();
                                    priceTask.execute(new String[]{"changeprice"});
                                }else{
                                    new StringBuilder().append("onMessage: 否认    111  = ").append(message.startsWith("<x>PRICE_2")).append("   222   =  ").append(message.endsWith("PRICE_2</x>"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onMessage(byte[] data) {
                         }
                        @Override
                        public void onDisconnect(int code, String reason) {
                            socketConnected = false;
                            priceConnected = false;
                            // No account, or a deliberate stop, means no reconnect.
                            if (AppUtils.getAccount()==null || stopped) {
                                return;
                            }
                            if (reconnectTimer != null) {
                                reconnectTimer.cancel();
                            }
                            reconnectTimer=new Timer();
                            // One retry timer at a time: a new drop or failure replaces the last.
                            // The first tick comes after 2000 ms and then every 5000 ms, so a drop
                            // at 0 s gives retries at 2 s, 7 s, 12 s and so on. A tick does
                            // nothing while TimeService is stopped or the network is marked
                            // unavailable. An active tick broadcasts the break, cancels the timer
                            // once connected or no longer alive, and calls connect on the same
                            // client while not connected and alive; onConnect setting
                            // socketConnected ends the loop.
                            reconnectTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Mylog.myLog("  HomePriceService  onDisconnect  run方法");
                                    if(!TimeService.isStopped && BaseActivity.networkAvailable){
                                        broadcastConnectionBreak();
                                        if(socketConnected || !alive){
                                            reconnectTimer.cancel();
                                            Mylog.myLog("  HomePriceService  onDisconnect  timer.cancel();");
                                        }
                                        if (!socketConnected && alive) {
                                            Mylog.myLog("  HomePriceService  onDisconnect   priceClient.connect()");
                                            priceSocket.connect();
                                        }
                                    }
                                }
                            }, 2000L, 5000L);

                        }

                        @Override
                        public void onError(Exception error) {
                            // Closes a half-open socket first, then starts the same retry schedule
                            // as onDisconnect.
                            if(priceSocket.isConnected()){
                                priceSocket.disconnect();
                            }
                            socketConnected = false;
                            priceConnected = false;
                            if (AppUtils.getAccount()==null || stopped) {
                                return;
                            }
                            if (reconnectTimer != null) {
                                reconnectTimer.cancel();
                            }
                            reconnectTimer=new Timer();
                            reconnectTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (!TimeService.isStopped && BaseActivity.networkAvailable) {
                                        broadcastConnectionBreak();
                                        Mylog.myLog("  HomePriceService  onError  连接已经断开，正在重连中");
                                        if (socketConnected || !alive) {
                                            reconnectTimer.cancel();
                                        }
                                        if (!socketConnected && alive) {
                                            priceSocket.connect();
                                        }
                                    }
                                }
                            },2000L,5000L);
                        }
                    }, null);
            priceSocket.connect();
        } catch(Exception e ) {
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The retry timer is cancelled here; with alive false a tick already running connects
        // nothing, and stop() keeps new timers from being scheduled.
        alive = false;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        stop();
        dataStore.close();
        unregisterReceiver(initFailReceiver);
        try {
            // The service requests its own restart right after being destroyed, on Android 8 and
            // later through startForegroundService, which onCreate answers with startForeground.
            // Any exception from the start call is caught and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, HomePriceService.class));
            } else {
                startService(new Intent(this, HomePriceService.class));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Mylog.myLog( "  HomePriceService  onStartCommand   >>>>>>>>  ");
        // Every start command drops the current connection and opens a new one.
        if(priceSocket!=null && priceSocket.isConnected()){
            priceSocket.disconnect();
        }
        connectPriceSocket();
        return super.onStartCommand(intent, flags, startId);
    }

    class InitFailReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // A galrarel.androidtrade.initFaild broadcast from within the app restarts the price
            // connection.
            restartPriceService();
        }
    }
}
