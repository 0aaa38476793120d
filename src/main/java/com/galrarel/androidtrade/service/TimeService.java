/*
 * Session watchdog running as a foreground service. Every second it broadcasts the clock and the
 * network state (TIME_CHANGED), every 5 seconds it asks the server whether this login is still
 * the current one (CHECKONLINE) and whether prices are still arriving (PRICE_LOW). It starts
 * ProtectService, which restarts it by name while it runs, and stops ProtectService when it ends.
 */
package com.galrarel.androidtrade.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.RequestReplyListener;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.db.DataRepository;
import channel.NotificationChannelFactory;
import common.AppUtils;
import notification.NotificationHelper;

import org.json.JSONObject;

public class TimeService extends Service {
    public static final String ACTION_TIME_CHANGED = "com.galrarel.androidtrade.action.TIME_CHANGED_ACTION";
    public static final String ACTION_PRICE_LOW = "com.galrarel.androidtrade.action.PRICE_LOW_ACTION";
    public static final String ACTION_OUTLINES = "com.hui.androidtrade.outlines";
    public static final String ACTION_RELOGIN = "com.hui.androidtrade.relogin";

    /**
     * True while the device has no active network; HomePriceService reads it when it starts.
     */
    public static boolean isDisconnected = false;
    /**
     * Set once the service ended after a logout; HomePriceService's reconnect ticks do nothing
     * while it is true. BaseActivity clears it when a new session starts.
     */
    public static boolean isStopped = false;
    /**
     * Set by BaseActivity when the server ended the session; onDestroy then also sets isStopped.
     */
    public static boolean loggedOut = false;

    private static final String CHANNEL_ID = "TimeService";
    private static final int NOTIFICATION_ID = 2;
    private static final long TICK_MS = 1000L;
    /** CHECKONLINE and the price age check run on every fifth tick. */
    private static final int CHECK_EVERY_TICKS = 5;
    private static final long PRICE_LOW_AFTER_MS = 30000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private Notification notification;
    private DataRepository priceStore;
    private WebSocketClient onlineSocket;
    /** The CHECKONLINE request that onConnect sends; rebuilt before every check. */
    private String checkRequest;
    /** Set after an "outlines" or "relogin" broadcast, so that each is sent only once. */
    private boolean sessionEnded = false;
    private int tickCount = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tickCount++;
            broadcastTime();
            if (tickCount % CHECK_EVERY_TICKS == 0) {
                checkOnline();
                checkPriceAge();
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        loggedOut = false;
        isStopped = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(NotificationChannelFactory.create(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            notification = NotificationHelper.createBuilder(getApplicationContext(), CHANNEL_ID).build();
            startForeground(NOTIFICATION_ID, notification);
        }
        priceStore = new DataRepository(this);
        startService(new Intent(this, ProtectService.class));
        handler.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startForegroundService call has to be answered with startForeground.
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        // Also closes an attempt that is still opening, which would otherwise connect later.
        if (onlineSocket != null) {
            onlineSocket.disconnect();
        }
        priceStore.close();
        // Stopping the guard too keeps this service from being brought back.
        stopService(new Intent(this, ProtectService.class));
        if (loggedOut) {
            isStopped = true;
        }
        super.onDestroy();
    }

    /**
     * Sends the clock text and the network state; also keeps isDisconnected in step.
     */
    private void broadcastTime() {
        boolean online = isNetworkUp();
        isDisconnected = !online;
        Intent intent = new Intent(ACTION_TIME_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("time", timeFormat.format(new Date()));
        intent.putExtra("internet", online ? "true" : "false");
        sendBroadcast(intent);
    }

    @SuppressWarnings("deprecation")
    private boolean isNetworkUp() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Asks the server whether this login is still valid. The request goes out at once on an open
     * socket, otherwise the socket (re)connects and sends it from onConnect.
     */
    private void checkOnline() {
        if (sessionEnded || loggedOut || isDisconnected) {
            return;
        }
        String account = AppUtils.getAccount();
        String[] loginInfo = AppUtils.getLoginInfo();
        if (account == null || loginInfo == null || loginInfo.length < 3) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("PATH", "LOGIN");
            request.put("COMMAND", "CHECKONLINE");
            request.put("ACCOUNT", account);
            request.put("LOGINID", loginInfo[2] == null ? "" : loginInfo[2]);
            checkRequest = request.toString();
            if (onlineSocket == null) {
                createSocket();
                onlineSocket.connect();
            } else if (onlineSocket.isConnected()) {
                onlineSocket.send(checkRequest);
            } else {
                onlineSocket.connect();
            }
        } catch (Exception e) {
            Mylog.myLog("TimeService checkOnline: " + e.getMessage());
        }
    }

    private void createSocket() {
        onlineSocket = new WebSocketClient(URI.create(AppUtils.getServerUrl() + "/LOGIN"), new RequestReplyListener(handler, "TimeService") {
            @Override
            protected WebSocketClient socket() {
                return onlineSocket;
            }

            @Override
            protected String request() {
                return checkRequest;
            }

            @Override
            protected void onReply(String message) {
                handleOnlineReply(message);
            }
        }, null);
    }

    /**
     * "0": another login took over; "2": the server does not know this login id. Both end the
     * session through BaseActivity's receivers; "1" means all is well.
     */
    private void handleOnlineReply(String message) {
        if (sessionEnded || loggedOut) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(message);
            if (!"CHECKONLINE".equals(reply.optString("type"))) {
                return;
            }
            String online = reply.getJSONObject("message").getString("Online");
            String action = null;
            if ("0".equals(online)) {
                action = ACTION_OUTLINES;
            } else if ("2".equals(online)) {
                action = ACTION_RELOGIN;
            }
            if (action != null) {
                sessionEnded = true;
                Intent intent = new Intent(action);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Mylog.myLog("TimeService CHECKONLINE reply: " + e.getMessage());
        }
    }

    /**
     * Broadcasts PRICE_LOW when the newest stored price time is more than 30 seconds old. Nothing
     * is sent while no price time is stored yet.
     */
    private void checkPriceAge() {
        try {
            // An empty id asks DataRepository for the newest time stored for any product.
            String newestText = priceStore.getPriceTime("");
            if (newestText == null || newestText.trim().isEmpty()) {
                return;
            }
            long newest = timeFormat.parse(newestText.trim()).getTime();
            if (System.currentTimeMillis() - newest > PRICE_LOW_AFTER_MS) {
                Intent intent = new Intent(ACTION_PRICE_LOW);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            Mylog.myLog("TimeService price age: " + e.getMessage());
        }
    }
}
