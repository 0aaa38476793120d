/*
 * Shows a one-minute candlestick chart for one product, fed by a WebSocket and by broadcasts.
 * setProductCode must run before the view is created, because onCreateView calls loadSettings,
 * which builds the table name and subscription key from the product code and starts
 * ChartRefreshService. loadChart connects the socket, which asks for INITCHART as soon as it
 * connects. Socket replies are handed to messageHandler, which builds the candle list, draws the
 * chart and registers two receivers once. After that, refresh broadcasts ask for ONECHART updates,
 * which add new candles at the front. Price broadcasts move the chart's live price line.
 */
package app.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import common.AppUtils;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import dialog.LoadingDialog;
import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.util.NewOneOHLCEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.util.TimeUtils;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.view.Chart_Viewpager;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment2 extends Fragment {
    WebSocketClient socketClient;
    private String productCode = null;
    String tableName;
    /**
     * Appended to the chart name from PriceHandDatabase to form tableName, which is also used as
     * subscribeKey.
     */
    String periodSuffix = "_ONE_MIN";

    int decimalPlaces = 3;
    /**
     * Requests are built as prefix + subscribeKey + "\"}". For a chart name ABC this gives
     * {"PATH":"CHART","COMMAND":"ONECHART","TABLENAME":"ABC_ONE_MIN"}.
     */
    String oneChartPrefix = "{\"PATH\":\"CHART\",\"COMMAND\":\"ONECHART\",\"TABLENAME\":\"";
    String initChartPrefix = "{\"PATH\":\"CHART\",\"COMMAND\":\"INITCHART\",\"TABLENAME\":\"";
    String subscribeKey;
    DataRepository priceStore;
    ChartReceiver refreshReceiver;
    ChartReceiver priceReceiver;
    List socketHeaders;
    /**
     * Raw list of OHLCEntity that is handed to the chart. updateLatestCandle treats index 0 as the
     * most recent candle.
     */
    List candles;
    List pendingCandles = null;

    View rootView;
    Chart_Viewpager viewPager;
    CandleStickChart candleChart;
    private int visibleCandleCount = 70;
    private LoadingDialog loadingDialog ;
    public final Handler handler = new Handler();
     LayoutInflater inflater = null;
    NewOneOHLCEntity latestCandle;
    /**
     * Set on the first INITCHART reply and cleared in onDestroyView, so reconnects don't register
     * the receivers twice and unregistering only happens after registering.
     */
    private boolean receiversRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything here depends on productCode already being set. If it is null, loadSettings
        // does nothing, and tableName and subscribeKey stay null.
        priceStore = new DataRepository(getActivity());
        this.inflater = LayoutInflater.from(getActivity());
        rootView = inflater.inflate(R.layout.chart_onemin, null);
        viewPager = (Chart_Viewpager) rootView.findViewById(R.id.viewpager);

        loadSettings();
        Intent intent = new Intent(getActivity(), ChartRefreshService.class);
        getActivity().startService(intent);
        return rootView;
    }
    /**
     * Closes the socket that loadChart opened, together with the receivers that drive it; closing
     * reports nothing, so the listener does not reconnect it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiversRegistered) {
            getActivity().unregisterReceiver(refreshReceiver);
            getActivity().unregisterReceiver(priceReceiver);
            receiversRegistered = false;
        }
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    /**
     * Created with no explicit Looper, so it is bound to the thread that constructs the fragment.
     * Socket callbacks post here so that chart and dialog work runs on that thread rather than on
     * the socket's thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x1207) {
                updateLatestCandle(String.valueOf(msg.obj), tableName);
            }
            if (msg.what == 0x1209) {
                // Replaces the whole candle list, then dismisses the loading dialog and redraws.
                // The dialog is nulled so a later loadChart builds a new one.
                loadInitialCandles(String.valueOf(msg.obj));
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                refreshChart();

                // Each reconnect sends INITCHART again; register the receivers only once
                if (!receiversRegistered) {
                    try {
                        // The refresh receiver is registered first. If registering the price
                        // receiver throws, the flag stays false and both are attempted again on
                        // the next INITCHART.
                        registerRefreshReceiver();
                        registerPriceReceiver();
                        receiversRegistered = true;
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

    /**
     * Every connect and reconnect sends INITCHART from onConnect, so each reconnect reloads the
     * full history through the 0x1209 path.
     */
    private void connectWebSocket(){
        try {
            Mylog.myLog("图表**********************");
            Mylog.myLog("图表socket=="+AppUtils.getSocketUrl());
            Mylog.myLog("图表**********************");
            socketClient = new WebSocketClient(URI.create(AppUtils.getSocketUrl() + AppUtils.getSocketPath()), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    System.out.println("onOpen");
                    System.out.println("我连接了ma ?" + initChartPrefix);
                    socketClient.send(initChartPrefix + subscribeKey + "\"}");
                    System.out.println("data: " + initChartPrefix);
                }
                @Override
                public void onMessage(String msg) {
                    try {
                        JSONObject json = new JSONObject(msg);
                        // Replies of type Error are dropped before parsing. Any other reply must
                        // contain message.price_list, or a JSONException is printed and the reply
                        // is ignored.
                        if (json.getString("type").equals("Error")) {
                            return;
                        }

                        JSONArray jsonArray = json.getJSONObject("message").getJSONArray("price_list");
                        // Only the price_list array is forwarded, as a JSON string. The type
                        // decides which handler branch parses it.
                        if (json.getString("type").equals("ONECHART")) {
                            Message m_one = new Message();
                            m_one.what = 0x1207;
                            m_one.obj = jsonArray.toString();
                            messageHandler.sendMessage(m_one);

                        } else if (json.getString("type").equals("INITCHART")) {
                            Message m_init = new Message();
                            m_init.what = 0x1209;
                            m_init.obj = jsonArray.toString();
                            messageHandler.sendMessage(m_init);
                        } else
                            return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onMessage(byte[] data) {
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    System.out.println("onDisconnect");
                    socketClient.connect();
                }
                @Override
                public void onError(Exception error) {
                    System.out.println("onError");
                    socketClient.connect();

                }
            }, socketHeaders);

            socketClient.connect();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * One class serves both registered receivers and dispatches on the intent action. Each
     * instance only sees the action its filter allows.
     */
    class ChartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart".equals(action)) {
                // Reconnects if needed, then asks for the latest candle. The reply comes back
                // through onMessage as ONECHART.
                if (!socketClient.isConnected()) {
                    socketClient.connect();
                }
                socketClient.send(oneChartPrefix + subscribeKey + "\"}");
            }
            if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
                // The stored price is read as comma-separated text, and the live line is placed at
                // the mean of its first two values, truncated. For example, "2.5,3.5" gives 3.0. A
                // null or empty string leaves the line unchanged.
                String newPrice = priceStore.getPrices(productCode);
                if (newPrice != null && !newPrice.equals("")) {
                    String[] splits = newPrice.split(",");
                    candleChart.setRefreshPrice(truncatePrice((Double.parseDouble(splits[0]) + Double.parseDouble(splits[1])) / 2));
                    candleChart.postInvalidate();
                }
            }
        }
    }
    private void registerPriceReceiver() {
        priceReceiver = new ChartReceiver();
        IntentFilter intentFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
        // Both receivers are registered as not exported: only the app's own services send these
        // actions.
        ContextCompat.registerReceiver(getActivity(), priceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    private void registerRefreshReceiver() {
        refreshReceiver = new ChartReceiver();
        IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart");

        ContextCompat.registerReceiver(getActivity(), refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /**
     * Shows the loading dialog, then connects. The background thread cancels the dialog after 10
     * seconds if no INITCHART reply has dismissed it by then.
     */
    public void loadChart(){
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(getActivity(),R.style.CustomProgressDialog, getResources().getString(R.string.chart_load));
        }
        loadingDialog.show();
        connectWebSocket();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10000);
                    if(loadingDialog!=null && loadingDialog.isShowing()){
                        loadingDialog.cancel();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The tableName parameter shadows the field. messageHandler passes the field, so ID is always
     * this.tableName. Only a one-element array is handled. candles must exist from an earlier
     * INITCHART; when that reply was empty, the new candle becomes the only one.
     */
    public void updateLatestCandle(String newData, String tableName) {
        System.out.println("newData: " + newData);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(newData);
            if (jsonArray.length() == 1) {
                JSONObject data_one = jsonArray.getJSONObject(0);
                latestCandle = new NewOneOHLCEntity();
                // These assignments go to static fields of NewOneOHLCEntity, not to latestCandle.
                // The values are therefore shared by every user of that class.
                NewOneOHLCEntity.ID = tableName;

                NewOneOHLCEntity.data = TimeUtils.interceptionTime(data_one.getString("p_date"));
                NewOneOHLCEntity.open = data_one.getString("p_open");
                NewOneOHLCEntity.high = data_one.getString("p_high");
                NewOneOHLCEntity.low = data_one.getString("p_low");
                NewOneOHLCEntity.close = data_one.getString("p_close");

                List<OHLCEntity> newCandles = new ArrayList<>();
                List<OHLCEntity> oldList = candles;

                // A candle is added only when there is no head candle or its date differs from the
                // head candle's date. It is also checked against olddata, which the loop below sets
                // to the date just added. A reply repeating the head's date changes nothing.
                if (NewOneOHLCEntity.ID == this.tableName && (oldList.isEmpty() || !NewOneOHLCEntity.data.equals(oldList.get(0).getDate())) && NewOneOHLCEntity.data != NewOneOHLCEntity.olddata) {
                    // New candle goes first, followed by the previous ones
                    newCandles = new ArrayList<>();
                    // Builds a list one longer than the old one. The new candle goes at index 0,
                    // and old elements 0..n-1 follow at indexes 1..n. For example, old [A,B]
                    // becomes [new,A,B].
                    for (int i = 0; i < oldList.size() + 1; i++) {
                        if (i == 0) {
                            newCandles.add(new OHLCEntity(Double.parseDouble(NewOneOHLCEntity.open), Double.parseDouble(NewOneOHLCEntity.high), Double.parseDouble(NewOneOHLCEntity.low), Double.parseDouble(NewOneOHLCEntity.close), NewOneOHLCEntity.data, productName));
                            System.out.println("新添数据```````````````chartFragment");
                        } else if (i < oldList.size()) {
                            newCandles.add(oldList.get(i - 1));
                        } else if (i == oldList.size()) {
                            newCandles.add(oldList.get(i - 1));
                        }
                        NewOneOHLCEntity.olddata = NewOneOHLCEntity.data;
                    }
                    // The list grows on every new candle. refreshChart then resets the start index
                    // to 0, so the view jumps back to the newest data.
                    candles = newCandles;
                    refreshChart();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the chart name, decimal places and product name for productCode. decimalPlaces keeps
     * its default of 3 if productCode is null.
     */
    public void loadSettings() {
        if (productCode != null) {
            String chartName = new PriceHandDatabase(getContext()).getChartName(productCode);
            tableName = chartName + periodSuffix;
            subscribeKey = tableName;
            decimalPlaces = priceStore.getDecimalPlaces(productCode);
            productName = priceStore.getProductName(productCode);
        }
    }
    private String productName = "";
    public void loadInitialCandles(String message) {
        // A fresh list is made before parsing. If parsing fails partway, the candles read up to
        // that point stay as the chart data.
        candles = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(message);
            if(jsonArray.length() > 0){
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.getJSONObject(i);
                    System.out.println("data: " + jo.getString("p_open") + " " + jo.getString("p_high") + " " + jo.getString("p_low") + " " + jo.getString("p_close") + " " + TimeUtils.interceptionTime(jo.getString("p_date")));
                    // Each price is parsed from a string and truncated to decimalPlaces. The date
                    // is trimmed by TimeUtils.interceptionTime.
                    candles.add(new OHLCEntity(truncatePrice(Double.parseDouble(jo.getString("p_open"))), truncatePrice(Double.parseDouble(jo.getString("p_high"))), truncatePrice(Double.parseDouble(jo.getString("p_low"))), truncatePrice(Double.parseDouble(jo.getString("p_close"))), TimeUtils.interceptionTime(jo.getString("p_date")), productName));
                }
                System.out.println("---------------1");
            }else{
                Toast.makeText(getActivity(),getResources().getString(R.string.nodata),Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void refreshChart() {
        // The chart view is looked up again on every call and also saved in candleChart, which the
        // price receiver uses.
        candleChart = (CandleStickChart) rootView.findViewById(R.id.candlestickchart);
        candleChart.getParent().requestDisallowInterceptTouchEvent(false);
        // Three size tiers by pixel width: up to 480, 481 to 720, and 721 or more. Fonts and axis
        // margins grow with each tier. A width of 0, before layout, falls into the smallest tier.
        if (candleChart.getWidth() <= 480) {
            candleChart.setLatitudeFontSize(13);
            candleChart.setLongtitudeFontSize(13);
            candleChart.setAxisMarginBottom(45);
            candleChart.setAxisMarginTop(20);
            candleChart.setAxisMarginRight(70);
        } else if ((candleChart.getWidth() > 480) && (candleChart.getWidth() < 721)) {
            candleChart.setLatitudeFontSize(20);
            candleChart.setLongtitudeFontSize(20);
            candleChart.setAxisMarginBottom(50);
            candleChart.setAxisMarginTop(30);
            candleChart.setAxisMarginRight(100);
        } else {
            candleChart.setLatitudeFontSize(30);
            candleChart.setLongtitudeFontSize(30);
            candleChart.setAxisMarginBottom(100);
            candleChart.setAxisMarginTop(50);
            candleChart.setAxisMarginRight(150);
        }

        // Shows up to 70 candles, starting at index 0, the newest candle.
        candleChart.setmShowCandleSticksNum(visibleCandleCount);
        candleChart.setDisMove(false);
        candleChart.setmDataStartIndext(0);
        // This is a static setter, so it affects every CandleStickChart, not just this one.
        CandleStickChart.setDisLineChart(false);
        candleChart.setOHLCData(candles);
        candleChart.setAxisXColor(Color.LTGRAY);
        candleChart.setAxisYColor(Color.GRAY);
        candleChart.setLatitudeColor(0xff494949);
        candleChart.setLongitudeColor(0xff494949);
        candleChart.setLongtitudeFontColor(0xffbbbbbb);
        candleChart.setMpriceMantissa(decimalPlaces);
        candleChart.setLatitudeFontColor(Color.GRAY);
        candleChart.setDisplayAxisXTitle(true);
        candleChart.setDisplayAxisYTitle(true);
        candleChart.setDisplayLatitude(true);
        candleChart.setDisplayLongitude(true);
        candleChart.setBackgroudColor(Color.BLACK);
        candleChart.setShowXLine(false);
        candleChart.setShowYLine(false);
        candleChart.postInvalidate();
    }

    public double truncatePrice(double price) {
        // Rounds toward negative infinity at decimalPlaces digits. For example, with 3 places,
        // 1.23456 becomes floor(1234.56) = 1234, which is 1.234. A negative price such as -1.2345
        // becomes -1.235. The product is taken on the price's decimal text, so 1.005 stays 1.005
        // although 1.005 * 1000 in binary doubles is slightly below 1005.
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(Math.pow(10, decimalPlaces))).setScale(0, RoundingMode.FLOOR).doubleValue() / Math.pow(10, decimalPlaces);
    }
    /**
     * Has to be called before onCreateView, because loadSettings reads productCode only there.
     */
    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

}
