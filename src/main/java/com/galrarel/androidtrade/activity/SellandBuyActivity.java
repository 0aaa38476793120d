/*
 * Shows one currency pair on two pages of a ViewPager: page 0 is the buy/sell order fragment and
 * page 1 is the chart, with live quote views in the header read from DataRepository. On create it
 * opens a WebSocket and asks for the default lot and the order-page data, allowing ten seconds
 * before offering a retry. Replies come back through messageHandler, which builds the pager on the
 * first reply and forwards later ones to the order fragment. Price, time and connection broadcasts
 * refresh the quotes, show or hide the offline and reconnect dialogs, or close the screen. A buy
 * or sell tap sets buySellFlag and either opens a confirmation popup or, in one-tap mode, sends an
 * OPENDEALORDER JSON string at once; the reply opens PriceMsgActivity.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.AppManager;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.view.Chart_Viewpager;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.chart.ChartFragment2;
import app.chart.PositionOrderFragment;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import common.AppUtils;
import dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这里是把 SellBuyFragment+ ChartFragment  放入一个activity
 */

public class SellandBuyActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener {
    private TextView accountView, titleView;// accountNumber
    private Button backButton;
    private RelativeLayout buyLayout, sellLayout;
    private ImageView selectView, unselectView;// 两个viewpager guideview
    private Chart_Viewpager chartPager; // 交易界面
    private WebSocketClient webSocket;// websoket连接
    public Intent pendingIntent = null, lastIntent = null;
    private LoadingDialog connectDialog, submitDialog;
    private TextView buyPrice1View, buyPrice2View, buyPrice3View,

    sellPrice1View, sellPrice2View, sellPrice3View,

    buyHighView, //最高价
            sellLowView; // 最低价

    private DataRepository priceManager;
    private PriceHandDatabase dataManager;
    private PriceList priceList;
    /**
     * nameEn is the key for every DataRepository lookup, and priceId is sent as CCYPAIRID.
     * buySellFlag is "1" after a buy tap and "2" after a sell tap; every branch below that is not
     * "2" is treated as buy.
     */
    private String nameEn = "", priceId, //货币名称  货币ID  。。。
            priceValue, buySellFlag;
    /**
     * When true, buy and sell taps skip the confirmation popup and call submitOrder directly;
     * showToggleDialog flips it.
     */
    boolean oneTradeOn = false;
    private LinearLayout sellOkLayout;
    private ImageView sellOkImage;
    private PriceChangeReceiver priceChangeReceiver; // 报价变化的广播
    WebBreakReceiver webBreakReceiver; // 网络断开的广播
    private TimeChangeReceiver timeChangeReceiver;
    private ProgressDialog submitProgressDialog;

    /**
     * Holds the most recent order request; onConnect resends it after the first connection, so an
     * order built while offline goes out once the socket connects.
     */
    private String orderJson;
    /** The lots of the side a mode "3" order closes, as sent in its AMOUNT. */
    private String closeAllLots;
    private Timer timeoutTimer;
    private Dialog outlineDialog;
    private boolean outlineShown = false;

    private List fragments;
    ChartFragment2 chartFragment = new ChartFragment2();
    /**
     * onCreate appends the account and the CCYPAIRID key; accountPayload supplies the closing
     * part. With account A1 and priceId 5 the full request is
     * {"PATH":"ORDER","COMMAND":"NEWDEALORDER","ACCOUNT":"A1","CCYPAIRID":"5"}.
     */
    private String newDealPrefix = "{\"PATH\":\"ORDER\",\"COMMAND\":\"NEWDEALORDER\",\"ACCOUNT\":\"";
    private Thread heartbeatThread;
    /**
     * Built in onConnect as "\"<priceId>\"}", so it is null until the socket has connected at
     * least once.
     */
    private String accountPayload;
    /**
     * Stays true until the first 4612 message has built the pager. While true, onConnect sends the
     * initial requests instead of orderJson, and onResume does not re-request data.
     */
    private boolean isFirst = true;
    private boolean connected = false;

    private PopupWindow orderPopup;

    private View popupView;// 提交订单 在弹出的popuwindow中 显示数据
    private TextView popupTextOne, popupTextTwo, popupProductName, popupPriceText, popupChangeText, popupAmountText, popupLotsText;
    private Button popupCancelButton, popupOkButton;
    int pageIndex = 0;
    /**
     * Makes onPageSelected load the chart only on the first visit to page 1.
     */
    private boolean firstPageShown = true;

    // 处理订单页面数据、连接超时和默认手数的消息
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // All socket replies reach the UI through this handler. 4612 carries the NEWDEALORDER
            // JSON, 4662 is posted by the timeout timer in sendOrderWithTimeout, and 513 carries
            // the default lot string.
            if (msg.what == 4612) {
                // On the first reply the order fragment, filled with the reply JSON, becomes page
                // 0 and the chart becomes page 1. The adapter is set only here, so the pager stays
                // empty until this reply arrives.
                if (isFirst) { // 订单返回成功   添加在订单界面上  更新第一个 ，和第二个界面
                    fragments.add(createOrderFragment(msg.obj.toString()));
                    fragments.add(chartFragment);
                    TradePagerAdapter adapter = new TradePagerAdapter(
                            getSupportFragmentManager(), fragments);
                    chartPager.setAdapter(adapter);
                    // Wires the fragment's chart button to switch to page 1. If the fragment or
                    // its view is not available yet, the button is left unwired.
                    PositionOrderFragment p = (PositionOrderFragment) ((FragmentPagerAdapter) chartPager
                            .getAdapter()).instantiateItem(chartPager, 0);
                    if (p != null && p.getView() != null) {
                        final Button chart = p.getView().findViewById(
                                R.id.chart);
                        chart.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                chartPager.setCurrentItem(1);
                            }
                        });
                    }
                    // Clears the loading dialog, so the timeout timer finds it hidden and does not
                    // post 4662. Later replies then take the else branch, and the 15-second
                    // refresh starts.
                    submitDialog.dismiss();
                    isFirst = false;
                    startHeartbeat();
                } else {
                    // Later page-data replies, from the heartbeat or from onResume, are passed to
                    // the existing order fragment as 4628 rather than rebuilding the pager.
                    Message msg1 = new Message();
                    msg1.what = 4628;
                    msg1.obj = msg.obj.toString();
                    if (sellBuyFragment != null) {
                        sellBuyFragment.messageHandler.sendMessage(msg1);
                    }
                    if (submitDialog != null && submitDialog.isShowing()) {
                        submitDialog.dismiss();
                    }
                }

            } else if (msg.what == 4662) {
                showNoClientDialog();
            } else if (msg.what == 513) {//    get default.lot

                // The value is read only when createOrderFragment runs. onConnect asks for it
                // before the page data, but a lot that arrives after the first 4612 is not in the
                // fragment's bundle.
                handsText = msg.obj.toString();
            }

        }
    };
    /**
     * Empty until a GETDEFAULTLOT reply arrives; passed to the order fragment as sbHands.
     */
    private String handsText = new String();

    /**
     * 显示掉线后重连的弹框
     */
    private void showReconnectDialog() {
        // Hides any pending submit progress so it is not left behind the reconnect dialog.
        connected = false;
        if (submitProgressDialog != null && submitProgressDialog.isShowing()) {
            submitProgressDialog.dismiss();
        }
        // Built once and reused; WebBreakReceiver cancels it when a reconnect succeeds.
        if (connectDialog == null) {
            connectDialog = new LoadingDialog(this, 0, getResources().getString(R.string.conagain));
        }
        // Back is always consumed, so the user cannot leave the dialog with Back. It closes only
        // while HomePriceService.priceConnected is true.
        connectDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (HomePriceService.priceConnected) {
                            connectDialog.dismiss();
                        }
                        return true;
                }
                return false;
            }
        });
        connectDialog.show();
    }

    /**
     * 隐藏pop
     */
    private void hidePopupWindow() {
        // Restores full window opacity after showPopup dimmed it to 0.5. The dismiss listener set
        // in showPopup also calls this method, so closing by an outside touch restores it too.
        WindowManager.LayoutParams params = SellandBuyActivity.this.getWindow()
                .getAttributes();
        params.alpha = 1f;
        SellandBuyActivity.this.getWindow()
                .setAttributes(params);
        orderPopup.dismiss();
    }

    private void initViews() {
        backButton = findViewById(R.id.pricesell_back);
        sellOkLayout = findViewById(R.id.sellok_faslt);
        sellOkImage = findViewById(R.id.sellok_img);
        titleView = findViewById(R.id.home_title);
        buyLayout = findViewById(R.id.buy_relayout);
        sellLayout = findViewById(R.id.sell_relayout);

        accountView = findViewById(R.id.sb_account);
        sellPrice1View = findViewById(R.id.price1_sellnum1);
        sellPrice2View = findViewById(R.id.price1_sellnum2);
        sellPrice3View = findViewById(R.id.price1_sellnum3);
        buyPrice1View = findViewById(R.id.price1_buynum1);
        buyPrice2View = findViewById(R.id.price1_buynum2);
        buyPrice3View = findViewById(R.id.price1_buynum3);
        buyHighView = findViewById(R.id.price_buyhigh_num);// 最高价格
        sellLowView = findViewById(R.id.price_selllow_num);
        selectView = findViewById(R.id.select);
        unselectView = findViewById(R.id.unselect);
        // The one-tap icon reflects oneTradeOn, which is false when the screen opens.
        accountView.setText(AppUtils.getAccount());
        sellOkImage.setImageResource(oneTradeOn ? R.drawable.makedeal_true : R.drawable.makedeal_false);
    }

    /**
     * 初始化 pop
     */
    private void initPopup() {
        // The popup and its views are inflated once and reused; showPopup refills their values on
        // each call. Its width is 5/7 of the screen in integer pixels, for example 1080 * 5 / 7 =
        // 771.
        if (orderPopup == null) {
            popupView = getLayoutInflater().inflate(R.layout.sellbuypopwin, null);
            popupTextOne = popupView.findViewById(R.id.sb_poptext1);
            popupTextTwo = popupView.findViewById(R.id.sb_poptext2);
            popupProductName = popupView.findViewById(R.id.products_name);
            popupPriceText = popupView.findViewById(R.id.prices_nums);
            popupChangeText = popupView.findViewById(R.id.change_sb);
            popupAmountText = popupView.findViewById(R.id.amouny_nums);
            popupLotsText = popupView.findViewById(R.id.amouny_lots);
            popupCancelButton = popupView.findViewById(R.id.sb_popcanle);
            popupOkButton = popupView.findViewById(R.id.sb_popok);
            orderPopup = new PopupWindow(popupView, AppUtils.getScreenWidth(SellandBuyActivity.this) * 5 / 7, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        showPopup();
    }


    /**
     * 显示速成模式是否打开  提示弹框
     */
    private void showToggleDialog() {
        AlertDialog.Builder builder;
        // The dialog offers the opposite of the current mode. Confirming flips oneTradeOn and the
        // icon together; the negative button changes nothing.
        if (oneTradeOn) {
            builder = new AlertDialog.Builder(SellandBuyActivity.this)
                    .setMessage(R.string.close_onetrade)
                    .setPositiveButton(
                            R.string.MyApplication04,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sellOkImage
                                            .setImageResource(R.drawable.makedeal_false);
                                    oneTradeOn = false;
                                    dialog.cancel();
                                }
                            });
            builder.setNegativeButton(R.string.AppException04,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        } else {
            builder = new AlertDialog.Builder(SellandBuyActivity.this)
                    .setMessage(R.string.open_onetrade)
                    .setPositiveButton(R.string.AppException03,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    sellOkImage
                                            .setImageResource(R.drawable.makedeal_true);
                                    oneTradeOn = true;
                                    dialog.cancel();
                                }
                            });
            builder.setNegativeButton(R.string.AppException04,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        AppUtils.setDialogWidth(dialog, 0.9);
    }


    /**
     * 处理下单返回结果，成功或失败都跳转到 PriceMsgActivity 显示
     */
    private void handleOpenOrderResult(String result) {
        // Both "OPENDEALORDER" and "OrderNo" must be present, even on failure. If either is
        // missing or the text is not JSON, the exception is swallowed and no result screen opens;
        // the progress dialog then closes only when the 10-second thread in showSubmitProgress
        // ends. Unlike the other replies, this one is handled directly in the socket listener
        // rather than through messageHandler.
        try {
            JSONObject object = new JSONObject(result);
            int code = object.getInt("OPENDEALORDER");
            String orderNo = object.getString("OrderNo");
            // Codes 0 and 141 are both treated as success; any other code leads to the failure
            // branch.
            if (code == 0 || code == 141) {
                Bundle bundle = new Bundle();
                bundle.putString("priceOdd", orderNo);
                // Picks the pair name by BaseActivity.countryCode: the CH name for CN, the HK name
                // for HK or TW, otherwise the default name.
                bundle.putString(
                        "priceName",
                        BaseActivity.countryCode.equals("CN") ? priceList.getPricelistNameCH()
                                : (BaseActivity.countryCode.equals("HK") || BaseActivity.countryCode.equals("TW")) ? priceList.getPricelistNameHK() : priceList.getPricelistName());
                bundle.putString("priceReason", "");
                bundle.putString("priceNum", priceValue);
                bundle.putString(
                        "priceSB",
                        buySellFlag.equals("1") ? getResources().getString(
                                R.string.buy) : getResources()
                                .getString(R.string.sell));
                // In mode "3", closeAllLots holds the side's lots that submitOrder sent. Other
                // modes report the computed selectedAmount.
                bundle.putString("priceNums", PositionOrderFragment.storeMode.equals("3") ? closeAllLots : PositionOrderFragment.selectedAmount);
                submitProgressDialog.dismiss();
                Intent intent = new Intent(SellandBuyActivity.this,
                        PriceMsgActivity.class);
                intent.putExtra("price", bundle);
                startActivity(intent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("priceOdd", "");
                bundle.putString(
                        "priceName",
                        BaseActivity.countryCode.equals("CN") ? priceList.getPricelistNameCH()
                                : (BaseActivity.countryCode.equals("HK") || BaseActivity.countryCode.equals("TW")) ? priceList.getPricelistNameHK() : priceList.getPricelistName());
                // The failure text is looked up by "5" followed by the code, so code 12 reads
                // reason key "512".
                bundle.putString("priceReason",
                        dataManager.getResultReason("5" + code));
                bundle.putString("priceNum", "");
                bundle.putString("priceSB", "");
                bundle.putString("priceNums", "");
                submitProgressDialog.dismiss();
                Intent intent = new Intent(SellandBuyActivity.this,
                        PriceMsgActivity.class);
                intent.putExtra("price", bundle);
                startActivity(intent);
            }
        } catch (Exception e) {
            // 返回数据无法解析时忽略
        }
    }


    /**
     * 点击买卖后：未开启速成模式时弹出确认框，否则直接下单
     */
    private void onTradeClicked() {
        // A tap either opens the confirmation popup, whose OK button calls submitOrder, or submits
        // at once in one-tap mode.
        if (!oneTradeOn) {
            initPopup();
        } else {
            submitOrder();
        }
    }

    /**
     * 提示 不能下单  弹框
     */
    private void showNoTradeDialog() {
        // Shown by submitOrder in mode "3" when the chosen side's lot count in lotsSummary is "0";
        // no order is sent.
        AlertDialog dialog = new AlertDialog.Builder(
                SellandBuyActivity.this)
                .setMessage(R.string.no_cleae_Allorder)
                .setPositiveButton(R.string.AppException03,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).create();
        dialog.show();
        AppUtils.setDialogWidth(dialog, 0.9);
    }

    /**
     * 显示 不能连接 弹框
     */
    private void showNoClientDialog() {
        // Shown after the page-data request times out. Retry runs sendOrderWithTimeout again, with
        // a new timer; the negative button closes the activity.
        AlertDialog dialog = new AlertDialog.Builder(
                SellandBuyActivity.this)
                .setMessage(R.string.no_client)
                .setPositiveButton(R.string.AppException03,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                sendOrderWithTimeout();
                            }
                        })
                .setNegativeButton(R.string.goback,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                                finish();
                            }
                        }).create();
        dialog.show();
        AppUtils.setDialogWidth(dialog, 0.9);
    }


    /**
     * 每15秒重新请求一次下单页面数据
     */
    private void startHeartbeat() {
        // Only one thread is ever started, guarded by the null check; it is first called from the
        // first 4612 reply. Every 15 000 ms it resends the page-data request while the socket is
        // connected. Any exception ends the loop without notice; onDestroy interrupts it.
        if (heartbeatThread == null) {
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (; ; ) {
                            Thread.sleep(15 * 1000);
                            if (!isFirst) {
                                if (webSocket.isConnected()) {
                                    webSocket.send(newDealPrefix + accountPayload);
                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            heartbeatThread.start();
        }
    }


    /**
     * 报价变化的广播 注册
     */
    private void registerPriceReceiver() {
        priceChangeReceiver = new PriceChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
        // The three-argument overload with RECEIVER_NOT_EXPORTED is used from API 33; this flag
        // limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(priceChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(priceChangeReceiver, intentFilter);
        }
    }

    /**
     * 时间变化的广播 注册
     */
    private void registerTimeReceiver() {
        timeChangeReceiver = new TimeChangeReceiver();
        IntentFilter intentFilter = new IntentFilter(
                "com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(timeChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timeChangeReceiver, intentFilter);
        }
    }


    /**
     * 连接websoket
     */
    private void connectWebSocket() {
        try {
            // The endpoint is the socket URL from AppUtils followed by the socket path; a
            // malformed value throws and is swallowed by the outer catch.
            URI uri = URI.create(AppUtils.getSocketUrl()
                    + AppUtils.getSocketPath());
            webSocket = new WebSocketClient(uri, new WebSocketClient.Listener() {
                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject jobj = new JSONObject(message);
                        // Each frame is dispatched on its "type" field. Error frames and unknown
                        // types are dropped, and a frame without "type" only prints the
                        // JSONException.
                        String type = jobj.getString("type");
                        if (type.equals("Error")) {
                            // 错误消息忽略
                        } else if (type.equals("NEWDEALORDER")) {
                            // The nested "message" object is passed to the UI as a string under
                            // 4612.
                            JSONObject jmessage = jobj.getJSONObject("message");//
                            Message msg = new Message();
                            msg.obj = jmessage.toString();
                            msg.what = 4612;
                            messageHandler.sendMessage(msg);
                        } else if (type.equals("OPENDEALORDER")) {  // 下单结果的消息返回
                            JSONObject jmessage = jobj.getJSONObject("message");//
                            String result = jmessage.toString();
                            // The order result is processed here directly, without going through
                            // the handler.
                            handleOpenOrderResult(result);
                        } else if (type.equals("GETDEFAULTLOT")) {
                            Message msg = new Message();
                            // Here "message" is read as a plain string rather than an object.
                            msg.obj = jobj.getString("message");
                            msg.what = 513;
                            messageHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onMessage(byte[] data) {
                }

                @Override
                public void onConnect() {
                    // accountPayload must be set before either send below, because both requests
                    // end with it.
                    connected = true; // 标记已连接
                    accountPayload = "\"" + priceId + "\"}";
                    // On the first connection it asks for the default lot and then the page data.
                    // On later connections, including those started by submitOrder while offline,
                    // it resends the last order.
                    if (isFirst) {//  第一次应该发的
                        webSocket.send("{\"PATH\":\"SETTING\",\"COMMAND\":\"GETDEFAULTLOT\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\",\"CCYPAIRID\":\"" + priceId + "\"}");
                        webSocket.send(newDealPrefix + accountPayload);
                    } else {
                        webSocket.send(orderJson);
                    }
                }

                // No action is taken on disconnect or error here; the reconnect UI is driven by
                // the WEB_BREAK broadcast instead.
                @Override
                public void onDisconnect(int code, String reason) {
                }

                @Override
                public void onError(Exception error) {
                }
            }, null);
            // Connection failures are swallowed. Only the 10-second timer in sendOrderWithTimeout
            // reports that nothing came back.
            webSocket.connect();
        } catch (Exception e) {
        }
    }

    /**
     * 这里是一个正在提交的弹框  ，10秒后消失
     */
    private void showSubmitProgress() {
        // The dialog is created on the first call and reshown afterward, at 90% width.
        if (submitProgressDialog == null) {
            submitProgressDialog = ProgressDialog
                    .show(SellandBuyActivity.this,
                            "",
                            getResources().getString(
                                    R.string.submit_order));
        } else {
            submitProgressDialog.show();
        }
        AppUtils.setDialogWidth(submitProgressDialog,0.9);

        // Each call starts its own thread that hides the dialog after 10 000 ms. The dialog
        // therefore closes even when no OPENDEALORDER reply arrives; a reply closes it sooner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    if (submitProgressDialog.isShowing()) {
                        submitProgressDialog.dismiss();
                    }
                } catch (Exception p) {
                }
            }
        }).start();
    }

    /**
     * 提交订单
     */
    private void submitOrder() {

        // Re-reads the pair just before sending, so PRICE uses the latest quote: the sell price
        // when buySellFlag is "2", otherwise the buy price. The original ask, bid and quote time
        // are sent alongside it. The screen's own priceList is left to the price receiver, which
        // passes a new quote on to the order fragment only when it differs from that one.
        PriceList priceList = priceManager.getPriceList(nameEn);
        priceValue = buySellFlag.equals("2") ? priceList
                .getPricelistSell() : priceList.getPricelistBuy();
        String originalAskPrice = priceList
                .getOAskPrice(); // 原始买价Origina
        String originalBidPrice = priceList
                .getOBidPrice();// 原始卖价Origina
        String ccyPair = priceId;
        String pricetime = priceManager.getPriceTime(ccyPair);
        orderJson = "";
        // 根据storeMode判断做单方式，3 为速成模式
        if (PositionOrderFragment.storeMode.equals("3")) {
            // 速成模式下
            String[] sideLots = PositionOrderFragment.lotsSummary.split("_");

            if (buySellFlag.equals("1")) { //买
                if (sideLots[0].equals("0")) { // 可买手数为0
                    showNoTradeDialog();
                } else {
                    showSubmitProgress();
                    // Keeps the chosen side's lots for handleOpenOrderResult to report, leaving
                    // lotsSummary whole for the next tap. DEALTYPE is fixed at "2" in this mode.
                    closeAllLots = sideLots[0];
                    orderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\""
                            + AppUtils.getAccount()
                            + "\",\"CCYPAIRID\":\""
                            + ccyPair
                            + "\",\"PRICE\":\""
                            + priceValue
                            + "\",\"AMOUNT\":\""
                            + closeAllLots
                            + "\",\"BUYSELL\":\""
                            + buySellFlag
                            + "\",\"DEALTYPE\":\"2\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
                            + pricetime
                            + "\",\"INPUTUSER\":\""
                            + AppUtils.getInputUser()
                            + "\",\"LOGINID\":\""
                            + AppUtils.getLoginInfo()[2]
                            + "\",\"ORIGINALASKPRICE\":\""
                            + originalAskPrice
                            + "\",\"ORIGINALBIDPRICE\":\""
                            + originalBidPrice + "\"}";
                    // When the socket is down it reconnects instead of sending. onConnect then
                    // sends orderJson, as long as isFirst is already false.
                    if (webSocket != null && webSocket.isConnected()) {
                        webSocket.send(orderJson);
                    } else {
                        webSocket.connect();
                    }
                }
            } else { // 卖
                // Sell uses the second field of the split lotsSummary; a "0" there blocks the
                // order.
                if (sideLots[1].equals("0")) {
                    showNoTradeDialog();
                } else {
                    showSubmitProgress();
                    closeAllLots = sideLots[1];
                    orderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\""
                            + AppUtils.getAccount()
                            + "\",\"CCYPAIRID\":\""
                            + ccyPair
                            + "\",\"PRICE\":\""
                            + priceValue
                            + "\",\"AMOUNT\":\""
                            + closeAllLots
                            + "\",\"BUYSELL\":\""
                            + buySellFlag
                            + "\",\"DEALTYPE\":\"2\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
                            + pricetime
                            + "\",\"INPUTUSER\":\""
                            + AppUtils.getInputUser()
                            + "\",\"LOGINID\":\""
                            + AppUtils.getLoginInfo()[2]
                            + "\",\"ORIGINALASKPRICE\":\""
                            + originalAskPrice
                            + "\",\"ORIGINALBIDPRICE\":\""
                            + originalBidPrice + "\"}";
                    if (webSocket != null && webSocket.isConnected()) {
                        webSocket.send(orderJson);
                    } else {
                        webSocket.connect();
                    }
                }
            }
        } else {// 其他做单方式：按手数乘每手张数计算数量
            // Other modes compute the amount as lots typed in the fragment times the per-lot
            // number it shows. For 0.5 * 1000 = 500.0 it sends "500". For 2 * 0.1 = 0.2 it keeps
            // "0.2", because values below 1 keep their decimals. For 2.5 * 3 = 7.5 it sends "7",
            // because intValue truncates.
            Double amount = 0.0;
            try {
                TextView perLotText = sellBuyFragment.getActivity().findViewById(R.id.choice_number);
                EditText numET = sellBuyFragment.getActivity().findViewById(R.id.et_number);
                // An empty lot field is set to "0", which gives an amount of 0. A parse failure
                // leaves selectedAmount at its previous value.
                if (TextUtils.isEmpty(numET.getText().toString())) {
                    numET.setText("0");
                }
                amount = Double.parseDouble(numET.getText().toString().trim()) * Double.parseDouble(perLotText.getText().toString());
                PositionOrderFragment.selectedAmount = (amount < 1) ? String.valueOf(amount) : String.valueOf(amount.intValue());
            } catch (Exception e) {
            }

            showSubmitProgress();
            // DEALTYPE carries the fragment's storeMode here, not the fixed "2" used in mode "3".
            orderJson = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\""
                    + AppUtils.getAccount()
                    + "\",\"CCYPAIRID\":\""
                    + ccyPair
                    + "\",\"PRICE\":\""
                    + priceValue
                    + "\",\"AMOUNT\":\""
                    + PositionOrderFragment.selectedAmount
                    + "\",\"BUYSELL\":\""
                    + buySellFlag
                    + "\",\"DEALTYPE\":\""
                    + PositionOrderFragment.storeMode
                    + "\",\"LIQUIDATEORDER\":\"\",\"PRICETIME\":\""
                    + pricetime
                    + "\",\"INPUTUSER\":\""
                    + AppUtils.getInputUser()
                    + "\",\"LOGINID\":\""
                    + AppUtils.getLoginInfo()[2]
                    + "\",\"ORIGINALASKPRICE\":\""
                    + originalAskPrice
                    + "\",\"ORIGINALBIDPRICE\":\""
                    + originalBidPrice
                    + "\"}";
            if (webSocket != null && webSocket.isConnected()) {
                webSocket.send(orderJson);
            } else {
                webSocket.connect();
            }
        }
    }

    /**
     * 显示掉线提示弹框，只显示一次
     */
    private void showOutlineDialog() {

        // Built once. outlineShown is set when the dialog is shown, acknowledged or dismissed, and
        // cleared only by a successful reconnect in WebBreakReceiver, so the dialog appears at
        // most once per offline period.
        if (outlineDialog == null) {
        outlineDialog = new AlertDialog.Builder(SellandBuyActivity.this)
                .setMessage(R.string.MyApplication05)
                .setPositiveButton(R.string.out_line_know,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                outlineShown = true;
                                dialog.cancel();
                            }
                        }).create();
        }
        if (!outlineShown) {
    if (!outlineDialog.isShowing()) {
        outlineDialog.show();
        AppUtils.setDialogWidth(outlineDialog, 0.9);
        outlineShown = true;
    }
}
    }

    /**
     * 请求下单页面数据，10秒内无返回则提示无法连接
     */
    private void sendOrderWithTimeout() {
        // 显示进度对话框
        if (submitDialog == null) {
            // This loading dialog is the timeout signal: the first 4612 reply dismisses it, and
            // the timer checks whether it is still showing.
            submitDialog = new LoadingDialog(SellandBuyActivity.this, R.style.CustomProgressDialog);
        }
        submitDialog.show();

        // 发送请求
        if (webSocket != null && webSocket.isConnected()) {
            // If the socket is already connected, the request goes out now. Otherwise
            // connectWebSocket runs, and its onConnect sends the same request.
            webSocket.send(newDealPrefix + accountPayload); // 发送消息
        } else {
            connectWebSocket();//连接web
        }

        // 启动 Timer 超时监听
        timeoutTimer = new Timer();
        // The first run is after 10 000 ms. If no reply has hidden the dialog, it hides it and
        // posts 4662, which opens showNoClientDialog. The timer then cancels itself, so the 10 000
        // ms period never repeats. Each call replaces timeoutTimer with a new Timer.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (submitDialog.isShowing()) {
                    Message errorMsg = new Message();
                    errorMsg.what = 4662;
                    submitDialog.dismiss(); // 隐藏加载框
                    messageHandler.sendMessage(errorMsg);
                }
                timeoutTimer.cancel();
            }
        }, 10000, 10000);
    }

    /**
     * 注册 网络断开、掉线、重新登录 的广播
     */
    private void registerBreakReceiver() {
        // One receiver covers three actions: socket break or recovery, going offline, and relogin.
        webBreakReceiver = new WebBreakReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
        intentFilter.addAction("com.hui.androidtrade.outlines");
        intentFilter.addAction("com.hui.androidtrade.relogin");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(webBreakReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(webBreakReceiver, intentFilter);
        }
    }

    /**
     * On each time broadcast, shows the offline dialog while BaseActivity.networkAvailable is
     * false and hides it once the network is back.
     */
    class TimeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BaseActivity.networkAvailable) {
                showOutlineDialog();
            } else {
                dismissOutlineDialog();
            }
        }
    }

    boolean connectOk = true;
    private int retryCount = 0;

    /**
     * 注册 网络断开│断开后连接成功   的广播接收者
     */
    class WebBreakReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Mylog.myLog("  SellandBuyActivity    WebBreakReceiver =>>>>");

            // When the socket breaks while the network is up, the offline dialog gives way to the
            // reconnect dialog. Without network, the offline dialog from TimeChangeReceiver
            // remains instead.
            if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
                connectOk = false;
                if (BaseActivity.networkAvailable) {
                    dismissOutlineDialog();
                    showReconnectDialog();
                }
                // A break broadcast can also report recovery through isCintOk. connectDialog is
                // non-null at this point because both branches require networkAvailable, so
                // showReconnectDialog ran just above. Clearing outlineShown lets the offline
                // dialog appear again next time.
                boolean isCintOk = intent.getBooleanExtra("isCintOk", false);
                if (isCintOk && BaseActivity.networkAvailable) {
                    outlineShown = false;
                    connectDialog.cancel();
                    connectOk = true;
                    HomePriceService.priceConnected = true;
                }
            } else if (intent.getAction().equals("com.hui.androidtrade.outlines")
                    || intent.getAction().equals("com.hui.androidtrade.relogin")) {
                // The offline and relogin broadcasts close this screen.
                finish();
            }
        }
    }

    /**
     * 报价变化的广播接收者
     */
    class PriceChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("------------有价变动-------------");
            // Keeps the previous buy price, reloads the pair and refreshes the header. Only a
            // change in the buy price is forwarded to the order fragment, as 291 with "sell_buy",
            // for example "1.2345_1.2347"; a change in the sell price alone is not sent.
            String preBuyPrice = priceList.getPricelistBuy();
            priceList = priceManager.getPriceList(nameEn);
            refreshPriceViews();
            if (!preBuyPrice.equals(priceList.getPricelistBuy())) {
                Message msg = new Message();
                msg.obj = priceList.getPricelistSell() + "_"
                        + priceList.getPricelistBuy();
                msg.what = 291;
                if (sellBuyFragment != null) {
                    sellBuyFragment.messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Marks the dialog as shown so showOutlineDialog does not reopen it until a reconnect clears
     * the flag.
     */
    private void dismissOutlineDialog() {
        if (outlineDialog!=null){
            if (outlineDialog.isShowing()) {
                outlineDialog.cancel();
                outlineShown = true;
            }
        }
    }

    /**
     * 刷新 买卖界面上的相关数据
     */
    private void refreshPriceViews() {

        // While the confirmation popup is open, its price follows the live quote for the chosen
        // side.
        if (orderPopup!=null){
            if (orderPopup.isShowing()) {
                popupPriceText.setText(buySellFlag.equals("2") ? priceList
                        .getPricelistSell() : priceList.getPricelistBuy());
            }
        }

        // The middle part of each price gets one of three fixed colors: one for code 0, one for
        // code 1 and one for any other code.
        if (priceList.getPriceSellColor() == 0) {
            sellPrice2View.setTextColor(0xFF46ED00);
        } else if (priceList.getPriceSellColor() == 1) {
            sellPrice2View.setTextColor(Color.WHITE);
        } else {
            sellPrice2View.setTextColor(0xFFFF0200);
        }
        // Each price is shown in three separate views, and the day high and low below them.
        sellPrice1View.setText(priceList.getPricelistSell1());
        sellPrice2View.setText(priceList.getPricelistSell2());
        sellPrice3View.setText(priceList.getPricelistSell3());
        if (priceList.getPriceBuyColor() == 0) {
            buyPrice2View.setTextColor(0xFF46ED00);
        } else if (priceList.getPriceBuyColor() == 1) {
            buyPrice2View.setTextColor(Color.WHITE);
        } else {
            buyPrice2View.setTextColor(0xFFFF0200);
        }
        buyPrice1View.setText(priceList.getPricelistBuy1());
        buyPrice2View.setText(priceList.getPricelistBuy2());
        buyPrice3View.setText(priceList.getPricelistBuy3());
        buyHighView.setText(priceList.getPricelistBuyHigh());
        sellLowView.setText(priceList.getPricelistSellLow());
    }


    /**
     * 向特定页面传值
     */
    public PositionOrderFragment createOrderFragment(String dataMsg) {
        // Does not create a fragment; it fills the arguments of the single sellBuyFragment. The
        // bundle carries the reply JSON, the pair name and id, the default lot and the "sell_buy"
        // price string.
        PositionOrderFragment orderFragment = sellBuyFragment; // 买卖界面
        Bundle args = new Bundle();
        args.putString("sbData", dataMsg);
        args.putString("sbName", nameEn);
        args.putString("sbId", priceId);
        args.putString("sbHands", handsText);
        args.putString("sbPrice", priceList.getPricelistSell() + "_" + priceList.getPricelistBuy());
        orderFragment.setArguments(args);
        return orderFragment;
    }

    /**
     * This single instance is page 0, receives the 4628 and 291 messages, and supplies the lot
     * fields that submitOrder and showPopup read.
     */
    PositionOrderFragment sellBuyFragment = new PositionOrderFragment();
    boolean firstRun = true;

    /**
     * 显示提示弹框
     */
    public void showPopup() {
        // Does nothing until initPopup has built the popup.
        if (orderPopup == null)
            return;
        //设置背景半透明
        WindowManager.LayoutParams params = SellandBuyActivity.this.
                getWindow().getAttributes();
        // Dims the activity window behind the popup; hidePopupWindow sets it back to 1.
        params.alpha = 0.5f;
        SellandBuyActivity.this.getWindow().setAttributes(params);
        orderPopup.showAtLocation(titleView, Gravity.CENTER, 0, 0);
        orderPopup.setFocusable(true); // 设置pop获得获得焦点
        orderPopup.setOutsideTouchable(true);// 设置pop外面可点击

        // Sell shows the three sell parts joined together, and anything else shows the buy parts.
        // refreshPriceViews later replaces this with the whole price while the popup is open.
        if (buySellFlag.equals("2")) { // 1 是买
            popupChangeText.setText(R.string.sell);
            popupPriceText.setText(priceList.getPricelistSell1()
                    + priceList.getPricelistSell2() + priceList.getPricelistSell3());
        } else {
            popupChangeText.setText(R.string.buy);
            popupPriceText.setText(priceList.getPricelistBuy1()
                    + priceList.getPricelistBuy2() + priceList.getPricelistBuy3());
        }

         // Uses the same lots times per-lot formula as submitOrder, so the confirmed amount
         // matches what is sent. A parse failure leaves the previous amount text in place.
         Double amount = 0.0;
        TextView perLotText = sellBuyFragment.getActivity().findViewById(R.id.choice_number);
        EditText numET = sellBuyFragment.getActivity().findViewById(R.id.et_number);
        if (TextUtils.isEmpty(numET.getText().toString())) {
            numET.setText("0");
        }
        try {
            amount = Double.parseDouble(numET.getText().toString().trim()) * Double.parseDouble(perLotText.getText().toString());
            popupAmountText.setText((amount < 1) ? String.valueOf(amount) : String.valueOf(amount.intValue()));
        } catch (Exception e) {
        }
        popupLotsText.setText(numET.getText().toString().trim());

        // The product name follows the same country rule as the title and the result screen.
        if (BaseActivity.countryCode.equals("CN")) {
            popupProductName.setText(priceList
                    .getPricelistNameCH());
        } else {
            if (BaseActivity.countryCode.equals("TW") || BaseActivity.countryCode.equals("HK")) {
                popupProductName.setText(priceList
                        .getPricelistNameHK());
            } else {
                popupProductName.setText(priceList
                        .getPricelistName());
            }
        }

        orderPopup.update();
        // Listeners are reassigned on every show. OK submits the order and then closes the popup;
        // any close restores the window alpha.
        popupCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hidePopupWindow();
            }
        });
        popupOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitOrder();
                hidePopupWindow();
            }
        });
        orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hidePopupWindow();
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // 页面切换：第二页为图表页
    @Override
    public void onPageSelected(int pageIndex) {
        System.out.println("------------:" + pageIndex);
        // Page 1 is the chart. Each visit sets the product and reloads the settings, but loadChart
        // runs only on the first visit. The two indicator images swap to mark the current page.
        if (pageIndex == 1) {
            chartFragment.setProductCode(priceList.getPricelistName());
            chartFragment.loadSettings();
            if (firstPageShown) {
                chartFragment.loadChart();
                firstPageShown = false;
            }
            unselectView.setImageResource(R.drawable.selected);
            selectView.setImageResource(R.drawable.unselected);
        } else {
            unselectView.setImageResource(R.drawable.unselected);
            selectView.setImageResource(R.drawable.selected);
        }
    }

    /**
     * 修改语言，设置语言 需要用到
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved app language before any resources are loaded.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase,
                AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sellandbuy_viewpager);
        ActivityBarUtils.showStatusBar(SellandBuyActivity.this,R.id.rl_title);

        // Must run before any socket send, because every NEWDEALORDER request starts with this
        // prefix.
        newDealPrefix = newDealPrefix + AppUtils.getAccount() + "\",\"CCYPAIRID\":";

        Intent intent = getIntent();
        // The pair key and id come from the launching intent; every lookup and request below
        // depends on them.
        nameEn = intent.getStringExtra("nameen");
        priceId = intent.getStringExtra("nameid");

        registerBreakReceiver();//监听websoket 断掉的广播
        registerTimeReceiver();//监听时间广播

        initViews();//初始化

        chartPager = findViewById(R.id.viewpager);
        priceList = new PriceList();
        priceManager = new DataRepository(SellandBuyActivity.this);
        dataManager = new PriceHandDatabase(SellandBuyActivity.this);
        fragments = new ArrayList<>();
        chartPager.setOnPageChangeListener(SellandBuyActivity.this);
        // Loads the pair before the title, refreshPriceViews and the price receiver, all of which
        // read priceList.
        priceList = priceManager.getPriceList(nameEn);
        if (BaseActivity.countryCode.equals("CN")) {  // 当前的页面标题
            titleView.setText(priceList.getPricelistNameCH());
        } else if (BaseActivity.countryCode.equals("TW")
                || BaseActivity.countryCode.equals("HK")) {
            titleView.setText(priceList.getPricelistNameHK());
        } else {
            titleView.setText(priceList.getPricelistName());
        }

        // A color value of "0" or "1" picks the title color; any other value keeps the layout
        // default.
        String colorValue = priceManager.getPriceColor(nameEn);
        if (!TextUtils.isEmpty(colorValue)) {
            if (colorValue.equals("0")) {
                titleView.setTextColor(getResources().getColor(R.color.price_color3));
            } else if (colorValue.equals("1")) {
                titleView.setTextColor(getResources().getColor(R.color.white));
            }
        }

        refreshPriceViews();
        // Starts the connection and the 10-second timeout; the pager fills once the first reply
        // arrives.
        sendOrderWithTimeout();
        registerPriceReceiver(); // 监听价格变化通知的广播


        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sellOkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showToggleDialog();
            }
        });
        // Sell sets flag "2" and buy sets "1" before the shared tap path runs.
        sellLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buySellFlag = "2";
                onTradeClicked();
            }
        });
        buyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                buySellFlag = "1";
                onTradeClicked();
            }
        });
        // Registers the activity with AppManager.
        AppManager.getAppManager().addActivity(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("onDestroy  SellandBuyActivity 被关闭了--");

        // Unregisters the three receivers registered in onCreate, closes both databases,
        // disconnects the socket if it is connected and ends the page-data refresh thread.
        unregisterReceiver(priceChangeReceiver);
        unregisterReceiver(webBreakReceiver);
        unregisterReceiver(timeChangeReceiver);

        priceManager.close();    //关闭两个数据库
        dataManager.closeDatabase();
        if (webSocket != null && webSocket.isConnected()) {
            webSocket.disconnect();
        }
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        fragments.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause  SellandBuyActivity --");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume, while isFirst is true. On returning later, for example from
        // PriceMsgActivity, it re-requests page data and shows the loading dialog, which the next
        // 4612 reply dismisses.
        if (!isFirst && webSocket != null && webSocket.isConnected()) {
            submitDialog.show();
            webSocket.send(newDealPrefix + accountPayload);

        }
        System.out.println("onResume  SellandBuyActivity --");
    }

    /**
     * 订单页面和图表页面的适配器
     */
    class TradePagerAdapter extends FragmentPagerAdapter {
        /**
         * The page count and pages come from the activity's fragments list. The constructor's list
         * argument is not stored.
         */
        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        public TradePagerAdapter(FragmentManager fm, List list) {
            super(fm);
        }
    }

}
