/*
 * Shows a price chart for one instrument and keeps it live over a WebSocket. onCreateView picks
 * the instrument and period, builds the chart id with loadChart, and connects. onConnect sends an
 * INITCHART request; its reply replaces ohlcList, is drawn by setupCandleChart, and only then are
 * the two broadcast receivers registered. After that, refresh broadcasts trigger ONECHART requests
 * whose single-bar replies handleNewData prepends, and price broadcasts move the last bar through
 * setRefreshPrice. Every socket reply passes through messageHandler, and instrument, period and
 * precision live in shared fields that must be set before a request is sent.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.adapter.PopupAdapter;
import app.db.DataRepository;
import app.db.PriceHandDatabase;
import http.HttpHeader;
import common.AppUtils;
import dialog.LoadingDialog;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.horizontal_chart;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.service.ChartBroadcastReceiver;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.util.NewOHLCEntity;
import com.galrarel.androidtrade.util.OHLCEntity;
import com.galrarel.androidtrade.util.TimeUtils;
import com.galrarel.androidtrade.view.CandleStickChart;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated in onCreateView; initViews and setupCandleChart look their views up from it, so
     * they must run after it is set.
     */
    View rootView;
    /**
     * Reloaded from priceStore on each visibility change; index 0 is treated as the default
     * instrument.
     */
    List<PriceList> priceLists;
    /**
     * Instrument key passed to PriceHandDatabase and priceStore; keeps this starting value when
     * priceStore has no price lists.
     */
    String currentPriceName ="LLGUSD";
    /**
     * Appended to the chart name in loadChart; each period button overwrites it, e.g. with
     * "_FIVE_MIN".
     */
    String periodSuffix="_ONE_MIN";
    /**
     * Chart name plus periodSuffix, e.g. name "ABC" with "_ONE_HR" gives "ABC_ONE_HR". fullChartId
     * always receives the same value in loadChart and is the one written into socket commands.
     */
    String chartId;
    String fullChartId;
    WebSocketClient socketClient;
    /**
     * Digits kept by roundPrice and shown in the chart's price labels. It must be updated before
     * an INITCHART reply arrives, because parsing rounds with whatever value is current at that
     * moment.
     */
    int decimalPlaces=3;
    /**
     * Bars are ordered newest first: handleNewData inserts at index 0 and treats index 0 as the
     * latest date.
     */
    List ohlcList;
    NewOHLCEntity latestEntity;
    /**
     * Stays null when priceStore has no price lists, because onCreate only fills it in the non-empty
     * branch.
     */
    List socketHeaders;
    CandleStickChart candleChart;
    private PopupWindow chartPopup;
    private TextView titleView;
    private ImageButton candleButton, lineButton;
    private Button oneMinButton,fiveMinButton,tenMinButton,thirtyMinButton,oneHourButton,fourHourButton, oneDayButton, chartSelectorButton;
    /**
     * Both receivers are ChartReceiver instances, each registered with a filter for a single
     * action, and onReceive branches on that action.
     */
    ChartReceiver refreshReceiver;
    ChartReceiver priceReceiver;
    ChartBroadcastReceiver breakReceiver;
    ArrayList popupItems;
    private ListView popupList;
    DataRepository priceStore;
    List priceCache =null;
    private LoadingDialog progressDialog=null;
    /**
     * Both command prefixes end inside the TABLENAME string. Callers append fullChartId and "\"}"
     * to close it, giving {"PATH":"CHART","COMMAND":"INITCHART","TABLENAME":"ABC_ONE_MIN"}.
     */
    String initChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"INITCHART\",\"TABLENAME\":\"";
    String oneChartCommand = "{\"PATH\":\"CHART\",\"COMMAND\":\"ONECHART\",\"TABLENAME\":\"";
    LayoutInflater layoutInflater = null;
    private Button horizontalButton;  // 切换横屏的按钮
    /**
     * Set by onActivityResult and read by onResume; once set, it overrides the first list entry on every
     * later reload.
     */
    private String returnedChartId;  // 从activity返回的chartID
    /**
     * Guards against registering twice, since every INITCHART reply tries to register; cleared
     * again whenever the receivers are unregistered.
     */
    private boolean refreshReceiverRegistered = false;
    private boolean priceReceiverRegistered = false;
    private boolean resumed =false;
    /**
     * Static, so it outlives this fragment instance while the landscape activity runs. onClick
     * sets it before leaving, and onResume reloads only while it is true.
     */
    public static boolean needsReload = false;  // false 表示不需要重新加载图表
    private String priceTitle="";

    //连接Socket,传输数据
    private void connectSocket() {
        // Opens the socket to the server and path from AppUtils, sending socketHeaders. On every
        // connect the listener sends INITCHART for the current fullChartId, so any reconnect
        // reloads the whole chart. Disconnects and errors call connect again straight away.
        try {
            Mylog.myLog("图表**********************");
            Mylog.myLog("图表socket=="+ AppUtils.getSocketServer()+AppUtils.getSocketPath());
            Mylog.myLog("图表**********************");
            socketClient = new WebSocketClient(URI.create(AppUtils.getSocketServer()+AppUtils.getSocketPath()), new WebSocketClient.Listener() {
                @Override
                public void onConnect() {
                    // Reads fullChartId at connect time, so loadChart must have run before connect
                    // is called.
                    socketClient.send(initChartCommand+fullChartId+"\"}");
                }

                @Override
                public void onMessage(String message) {
                    System.out.println("onMessage: 图表数据 >>>>>  "+message);

                    JSONObject messageObj = null;
                    JSONArray dataArr = null;
                    try {
                        messageObj = new JSONObject(message);

                        // Expected shape is {"type":..., "message":{"price_list":[...]}}; error
                        // replies are dropped without touching the chart.
                        if (messageObj.getString("type").equals("Error")) {
                            return;
                        }
                        // Parsed before the type is checked, so a reply without message.price_list
                        // throws JSONException, is caught below, and nothing is posted.
                        dataArr = messageObj.getJSONObject("message").getJSONArray("price_list");
                        // Only the JSON text of the price list is posted, and parsing into bars
                        // happens later in the Handler. Types other than ONECHART and INITCHART
                        // are parsed but never posted.
                        Message messageReceive = new Message();

                        if (messageObj.getString("type").equals("ONECHART")) {
                            messageReceive.what = 4615;
                            messageReceive.obj = dataArr.toString();
                            messageHandler.sendMessage(messageReceive);
                        } else if (messageObj.getString("type").equals("INITCHART")) {
                            messageReceive.what = 4617;
                            messageReceive.obj = dataArr.toString();
                            messageHandler.sendMessage(messageReceive);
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

                    socketClient.connect();

                }

                @Override
                public void onError(Exception error) {

                    socketClient.connect();
                }
            }, socketHeaders);

            socketClient.connect();
        } catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Builds the instrument picker popup at half the screen width and half the screen height. It
     * needs layoutInflater, so onCreateView sets that first; popupList is filled later by
     * showChartSelector.
     */
    private void initPopup() {
        View v = layoutInflater.inflate(R.layout.chart_pop,null);
        chartPopup = new PopupWindow(v, AppUtils.getScreenWidth(getActivity())/2, AppUtils.getScreenHeight(getActivity())/2);
        chartPopup.setBackgroundDrawable(getActivity().getResources().getDrawable(
                R.drawable.poplist_background_style));
        popupList = (ListView) v.findViewById(R.id.pop_list);
    }

    /**
     * Caches the header and chart buttons and the chart view, so the buttons can reset the chart
     * before the first INITCHART reply, and routes their clicks to onClick. The title uses the
     * first price list: the Chinese name for CN, the HK name for TW or HK, and the default name
     * otherwise. It is skipped when the list is null or empty.
     */
    private void initViews() {

        titleView = (TextView)rootView.findViewById(R.id.title);
        if(priceLists != null && ! priceLists.isEmpty()) {
            if(BaseActivity.countryCode.equals("CN")){
                titleView.setText(priceLists.get(0).getPricelistNameCH());
            }else if(BaseActivity.countryCode.equals("TW")||BaseActivity.countryCode.equals("HK")){
                titleView.setText(priceLists.get(0).getPricelistNameHK());
            }else{
                titleView.setText(priceLists.get(0).getPricelistName());
            }
        }

        candleButton = (ImageButton)rootView.findViewById(R.id.CandleChart);
        lineButton = (ImageButton)rootView.findViewById(R.id.LineChart);

        oneMinButton = (Button) rootView.findViewById(R.id.oneMinChart);
        fiveMinButton = (Button)rootView.findViewById(R.id.fiveMinChart);
        tenMinButton = (Button)rootView.findViewById(R.id.tenMinChart);
        thirtyMinButton = (Button)rootView.findViewById(R.id.thirtyMinChart);
        oneHourButton = (Button)rootView.findViewById(R.id.oneHourChart);
        fourHourButton = (Button)rootView.findViewById(R.id.fourHourChart);
        oneDayButton  = (Button)rootView.findViewById(R.id.oneDayChart);
        chartSelectorButton = (Button)rootView.findViewById(R.id.chart_selector);
        horizontalButton = (Button)rootView.findViewById(R.id.horizontal);
        candleChart = (CandleStickChart) rootView.findViewById(R.id.candlestickchart);

        horizontalButton.setOnClickListener(this);
        candleButton.setOnClickListener(this);
        lineButton.setOnClickListener(this);
        oneMinButton.setOnClickListener(this);
        fiveMinButton.setOnClickListener(this);
        tenMinButton.setOnClickListener(this);
        thirtyMinButton.setOnClickListener(this);
        oneHourButton.setOnClickListener(this);
        fourHourButton.setOnClickListener(this);
        oneDayButton.setOnClickListener(this);
        chartSelectorButton.setOnClickListener(this);
    }

    /**
     * Registers priceReceiver for price-change broadcasts and breakReceiver for network breaks,
     * not exported: only the app's own services send them. When getActivity() returns null it
     * does nothing and leaves the flag false.
     */
    private void registerPriceReceiver() {
        if (getActivity() != null) {
            priceReceiver = new ChartReceiver();
            IntentFilter receiverFilter = new IntentFilter("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");

            ContextCompat.registerReceiver(getActivity(), priceReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            breakReceiver = new ChartBroadcastReceiver(this);
            ContextCompat.registerReceiver(getActivity(), breakReceiver, new IntentFilter("com.galrarel.androidtrade.action.WEB_BREAK_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);
            priceReceiverRegistered = true;
        }
    }

    /**
     * Same as registerPriceReceiver, but for the refresh action; those broadcasts drive the
     * repeated ONECHART requests in ChartReceiver.
     */
    private void registerRefreshReceiver() {
        if (getActivity() != null) {
            refreshReceiver = new ChartReceiver();
            IntentFilter receiverFilter = new IntentFilter("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart");

            ContextCompat.registerReceiver(getActivity(), refreshReceiver, receiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            refreshReceiverRegistered = true;
        }
    }

    /**
     * When visible, switches back to the first instrument in priceStore, rebuilds the chart id,
     * reloads its precision and asks the socket for a full INITCHART. It expects a non-empty list
     * and an already created socketClient, candleChart and titleView. The title is replaced only
     * when priceStore returns a non-empty display name.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            priceLists  = priceStore.getPriceLists();
            if(priceLists.get(0).getPricelistName() != null) {
                currentPriceName = priceLists.get(0).getPricelistName();
            }
            // 重新加载图表数据和设置
            loadChart();
            decimalPlaces = priceStore.getDecimalPlaces(currentPriceName);
            socketClient.send(initChartCommand + fullChartId + "\"}");
            candleChart.postInvalidate();
            needsReload = false;  // 通知Fragment不需要重新加载图表
            //设置标题为列表选项的名字
            priceTitle = priceStore.getDisplayName(currentPriceName);
            if (!TextUtils.isEmpty(priceTitle)) {
                titleView.setText(priceTitle);
            }
        }
    }

    /**
     * On resume, reloads only while needsReload is set by the landscape switch. The instrument
     * comes from returnedChartId when the landscape activity returned one, otherwise from the
     * first list entry. Clearing needsReload afterwards keeps later resumes from reloading again.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (resumed && needsReload) {
            priceLists = priceStore.getPriceLists();  // 重新获取列表数据

            if (!TextUtils.isEmpty(returnedChartId)) {
                currentPriceName = returnedChartId;  // 横屏转化ID
            } else {
                if (priceLists.get(0).getPricelistName() != null) {
                    currentPriceName = priceLists.get(0).getPricelistName();  // 默认ID
                }
            }
            loadChart();
            decimalPlaces = priceStore.getDecimalPlaces(currentPriceName);
            socketClient.send(initChartCommand + fullChartId + "\"}");
            candleChart.postInvalidate();
            needsReload = false;  // 通知Fragment不需要重新加载图表
            //设置标题为列表选项的名字
            priceTitle = priceStore.getDisplayName(currentPriceName);
            if (!TextUtils.isEmpty(priceTitle)) {
                titleView.setText(priceTitle);
            }
        }
    }

    /**
     * A Handler built without an explicit Looper binds to the thread that constructs the fragment.
     * Socket callbacks post here so that list and view changes run there rather than inside the
     * callback. Code 4615 carries ONECHART bars and 4617 carries INITCHART bars.
     */
    Handler messageHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what ==4615) {
                handleNewData(String.valueOf(msg.obj),chartId);
            }

            // Full load: replace the list, close the loading dialog opened by loadChart, redraw,
            // then register the receivers. Registering only here means refresh and price updates
            // never run before a base list exists.
            if (msg.what ==4617) {
                loadInitialData(String.valueOf(msg.obj));
                if (progressDialog !=null){
                    progressDialog.dismiss();
                    progressDialog=null;
                }
                setupCandleChart();
                if (!refreshReceiverRegistered) {
                    registerRefreshReceiver();
                }
                if (!priceReceiverRegistered) {
                    registerPriceReceiver();
                }
            }
        }
    };

    /**突破行情数据重新布局
     * @param msg
     * @param chartId
     */
    public void handleNewData(String msg, String chartId) {
        // Prepends one new bar when the reply holds exactly one element; replies of any other size
        // are ignored. The bar is added only when its date differs from the newest stored bar, so
        // repeated refresh replies for the same bar add nothing. ohlcList must exist from an
        // earlier INITCHART; when that reply was empty, the new bar becomes the only one. Unlike
        // loadInitialData, these prices are not passed through roundPrice.
        System.out.println("newData: "+msg);
        try {
            JSONArray newdata= new JSONArray(msg);
            if (newdata.length() == 1) {
                JSONObject object =newdata.getJSONObject(0);
                latestEntity = new NewOHLCEntity();
                latestEntity.ID =chartId;
                latestEntity.data= TimeUtils.interceptionTime(object.getString("p_date"));
                latestEntity.open  = object.getString("p_open");
                latestEntity.high  = object.getString("p_high");
                latestEntity.low   = object.getString("p_low");
                latestEntity.close = object.getString("p_close");

                List<OHLCEntity> oldOhlcList = new ArrayList<>();
                oldOhlcList = this.ohlcList;

                if (latestEntity.ID == this.chartId && (oldOhlcList.isEmpty() || !latestEntity.data.equals(oldOhlcList.get(0).getDate()))) {
                    //必须做时间转换的判定
                    if (latestEntity.data != latestEntity.olddata) {
                        // A new list is built instead of inserting in place, so setupCandleChart
                        // hands the chart a fresh list reference.
                        this.ohlcList = new ArrayList<>();
                        // The loop runs size+1 times. With an old list [A,B,C], i=0 adds the new
                        // bar N and i=1..3 add A, B and C, giving [N,A,B,C]; the last two branches
                        // perform the same copy.
                        for (int i = 0; i < oldOhlcList.size()+1;i++){
                            if (i ==0) {
                                ohlcList.add(new OHLCEntity(Double.parseDouble(latestEntity.open), Double.parseDouble(latestEntity.high),
                                        Double.parseDouble(latestEntity.low), Double.parseDouble(latestEntity.close),
                                        latestEntity.data,priceTitle));
                                System.out.println("新添数据```````````````chartFragment");
                            } else if (i< oldOhlcList.size())
                            {
                                ohlcList.add(oldOhlcList.get(i-1));
                            }else if(i==oldOhlcList.size())
                            {
                                ohlcList.add(oldOhlcList.get(i-1));
                            }
                            latestEntity.olddata=latestEntity.data;
                        }
                        setupCandleChart();
                    }

                }

            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //重置所有Chart按钮的颜色
    public void resetChartButtons(){

        // Restores all seven period buttons to the unselected background and gray text; onClick
        // calls it before highlighting the chosen button.
        fourHourButton.setBackgroundResource(R.drawable.char_bg);
        fourHourButton.setTextColor(0xFF717171);

        tenMinButton.setBackgroundResource(R.drawable.char_bg);
        tenMinButton.setTextColor(0xFF717171);

        oneMinButton.setBackgroundResource(R.drawable.char_bg);
        oneMinButton.setTextColor(0xFF717171);

        oneDayButton.setBackgroundResource(R.drawable.char_bg);
        oneDayButton.setTextColor(0xFF717171);

        fiveMinButton.setBackgroundResource(R.drawable.char_bg);
        fiveMinButton.setTextColor(0xFF717171);

        oneHourButton.setBackgroundResource(R.drawable.char_bg);
        oneHourButton.setTextColor(0xFF717171);

        thirtyMinButton.setBackgroundResource(R.drawable.char_bg);
        thirtyMinButton.setTextColor(0xFF717171);
    }

    //获取图表的名称
    public void loadChart(){
        // Shows the loading dialog, reusing one that has not been dismissed yet. It recomputes
        // chartId from the chart name stored for currentPriceName plus periodSuffix. Nothing is
        // sent here, so callers follow it with a socket request, and the dialog is closed when the
        // INITCHART reply arrives.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getActivity(),R.style.CustomProgressDialog,getResources().getString(R.string.chart_load));
        }
        progressDialog.show();
        chartId = new PriceHandDatabase(getContext()).getChartName(currentPriceName) +periodSuffix;

        fullChartId = chartId;
    }

    /**
     * Replaces ohlcList with the reply's bars in the server's order, cutting each price with
     * roundPrice and passing the date through TimeUtils.interceptionTime. An empty array gives an
     * empty list and the no-data message. A JSONException partway through leaves only the bars
     * parsed before the bad element.
     */
    public void loadInitialData(String msg) {
        ohlcList = new ArrayList<>();
        try {

            JSONArray jsonArrayInit = new JSONArray(msg);

            if(jsonArrayInit.length() >0){
                for (int i =0;i < jsonArrayInit.length();i ++)
                {
                    JSONObject jsonobject = jsonArrayInit.getJSONObject(i);
                    System.out.println("data: "+jsonobject.getString("p_open")+ " "+jsonobject.getString("p_high") + " "+jsonobject.getString("p_low") + " "+jsonobject.getString("p_close") + " "+TimeUtils.interceptionTime(jsonobject.getString("p_date")));
                    ohlcList.add(new OHLCEntity(roundPrice(Double.parseDouble(jsonobject.getString("p_open"))), roundPrice(Double.parseDouble(jsonobject.getString("p_high") )),
                            roundPrice(Double.parseDouble(jsonobject.getString("p_low"))), roundPrice(Double.parseDouble(jsonobject.getString("p_close"))) ,TimeUtils.interceptionTime(jsonobject.getString("p_date")),priceTitle));
                }
                System.out.println("---------------1");
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the picker rows from priceStore on each call. Each row maps "pricename" to the
     * instrument key used for requests and "name_ch" to the label chosen by country code, so
     * "name_ch" does not always hold the Chinese name.
     */
    public  ArrayList buildPopupItems(){
        priceLists = priceStore.getPriceLists();
        String displayName;
        ArrayList items = new ArrayList();
        for (int i = 0;i< priceLists.size();i++){
            HashMap item = new HashMap();
            item.put("pricename",priceLists.get(i).getPricelistName());
            if(BaseActivity.countryCode.equals("CN")){
                displayName=priceLists.get(i).getPricelistNameCH();
            }else if(BaseActivity.countryCode.equals("TW")||BaseActivity.countryCode.equals("HK")){
                displayName=priceLists.get(i).getPricelistNameHK();
            }else{
                displayName=priceLists.get(i).getPricelistName();
            }

            item.put("name_ch",displayName);
            items.add(item);
        }
        return items;
    }

    /**
     * Looks the chart view up again and applies size-dependent fonts and margins, then the data
     * and colors, and requests a redraw. Widths up to 480 get 13/45/20/70, widths 481 to 720 get
     * 20/50/30/100, and wider views get 30/100/50/150. A view not yet laid out reports width 0 and
     * gets the smallest settings.
     */
    public void setupCandleChart() {
        candleChart = (CandleStickChart) rootView
                .findViewById(R.id.candlestickchart);

        //根据屏幕分辨率选择时间坐标与价格坐标文字大小及图表边距
        if (candleChart.getWidth() <= 480) {
            candleChart.setLatitudeFontSize(13);
            candleChart.setLongtitudeFontSize(13);
            candleChart.setAxisMarginBottom(45);
            candleChart.setAxisMarginTop(20);
            candleChart.setAxisMarginRight(70);
        } else if (candleChart.getWidth() > 480 && candleChart.getWidth() < 721) {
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

        // Hands the current ohlcList to the chart, so callers must replace the list before
        // calling.
        candleChart.setOHLCData(ohlcList);
        System.out.println("---------------2.6");
        candleChart.setAxisXColor(Color.LTGRAY);
        candleChart.setAxisYColor(Color.GRAY);
        candleChart.setLatitudeColor(0xFF494949);
        candleChart.setLongitudeColor(0xFF494949);
        candleChart.setLongtitudeFontColor(0xFFBBBBBB);
        // Passing decimalPlaces here makes the label digits match the digits roundPrice keeps.
        candleChart.setMpriceMantissa(decimalPlaces);
        candleChart.setLatitudeFontColor(Color.GRAY);
        candleChart.setDisplayAxisXTitle(true);
        candleChart.setDisplayAxisYTitle(true);
        candleChart.setDisplayLatitude(true);
        candleChart.setDisplayLongitude(true);
        candleChart.setBackgroudColor(Color.BLACK);
        candleChart.setShowXLine(false);// 不显示十字星
        candleChart.setShowYLine(false);
        candleChart.postInvalidate();

    }

    /**
     * Truncates toward negative infinity at decimalPlaces digits instead of rounding to nearest.
     * With 3 places, 13.1119 → 13111.9 → 13111 → 13.111, and -1.2341 → -1234.1 → -1235 → -1.235.
     * The product is taken on the price's decimal text, so 1.005 stays 1.005 although 1.005 * 1000
     * in binary doubles is slightly below 1005.
     */
    public double roundPrice(double price) {
        // 13->1000->13000->13==13
        //13.111->1000->13111->13.111==13.111
        double num = Math.pow(10, decimalPlaces);
        return BigDecimal.valueOf(price).multiply(BigDecimal.valueOf(num)).setScale(0, RoundingMode.FLOOR).doubleValue() / num;
    }


    /**
     * Picks up the chart id sent back by the landscape activity started with request code 1001.
     * Other codes, or a null intent, leave returnedChartId unchanged; onResume reads it on the next
     * resume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == horizontal_chart.RESULT_CHART && requestCode == 1001 && data != null) {
            // 处理Activity返回的结果
             returnedChartId = data.getStringExtra("Chart_ID");
        }
    }

    // 发送图表请求
    public void sendChartRequest(){
        // Reconnects when the socket reports it is not connected, then sends a full INITCHART for
        // fullChartId. Callers run loadChart first so the id matches the new selection.
        if ( ! socketClient.isConnected()) {
            socketClient.connect();
        }
        socketClient.send(initChartCommand + fullChartId + "\"}");
    }

    /**
     * Fills the picker and shows it below the title, offset by a quarter of the screen width and
     * an eighth of its height. The click listener is reattached on each call and reads popupItems,
     * which is rebuilt here so positions match the rows shown.
     */
    public void showChartSelector(View v) {
        popupItems = buildPopupItems();
        PopupAdapter adapter = new PopupAdapter(getActivity(), popupItems);
        popupList.setAdapter(adapter);
        //设置PopupWindow显示的位置
        chartPopup.showAsDropDown(titleView, AppUtils.getScreenWidth(getActivity())/4,AppUtils.getScreenHeight(getActivity())/8);
        chartPopup.setFocusable(true);
        chartPopup.setOutsideTouchable(true);
        chartPopup.update();

        popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position,
                                    long id) {
                titleView.setText((CharSequence) ((HashMap) popupItems.get(position)).get("name_ch"));
                currentPriceName = (String) ((HashMap) popupItems.get(position)).get("pricename");
                priceTitle = priceStore.getDisplayName((String) ((HashMap) popupItems.get(position)).get("pricename"));
                // loadChart and the new decimalPlaces are set before sendChartRequest, so the
                // request carries the new id and the reply is rounded with the new precision. The
                // chart's start index is then reset to 0.
                loadChart();
                chartPopup.dismiss();
                decimalPlaces=priceStore.getDecimalPlaces(currentPriceName);
                sendChartRequest();
                candleChart.setmDataStartIndext(0);
                candleChart.postInvalidate();
            }

        });

    }

    /**
     * The chart-type buttons flip the static CandleStickChart.isLineChart, which is shared by
     * every chart view, and then re-request data. The period buttons reset highlighting, swap
     * periodSuffix, rebuild the id with loadChart and reset the start index to 0 before the
     * request. The selector only opens the picker and sends nothing.
     */
    @Override
    public void onClick(View v) {
        boolean isSwitchChart = false;
        switch (v.getId()) {
            case R.id.CandleChart:
                CandleStickChart.isLineChart= false;
                isSwitchChart =true;
                candleButton.setBackgroundResource(R.drawable.candler_check);
                lineButton.setBackgroundResource(R.color.transparent);
                lineButton.setImageResource(R.drawable.line_chart);
                break;
            case R.id.LineChart:
                CandleStickChart.isLineChart= true;
                isSwitchChart =true;
                lineButton.setBackgroundResource(R.drawable.candler_check);
                candleButton.setBackgroundResource(R.color.transparent);
                lineButton.setImageResource(R.drawable.line_chart_press);
                break;
            case R.id.oneMinChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_ONE_MIN";
                loadChart();
                candleChart.setmDataStartIndext(0);
                oneMinButton.setBackgroundResource(R.drawable.candle_time);
                oneMinButton.setTextColor(Color.WHITE);
                break;
            case R.id.fiveMinChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_FIVE_MIN";
                loadChart();
                candleChart.setmDataStartIndext(0);
                fiveMinButton.setBackgroundResource(R.drawable.candle_time);
                fiveMinButton.setTextColor(Color.WHITE);
                break;
            case R.id.tenMinChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_TEN_MIN";
                loadChart();
                candleChart.setmDataStartIndext(0);
                tenMinButton.setBackgroundResource(R.drawable.candle_time);
                tenMinButton.setTextColor(Color.WHITE);
                break;
            case R.id.thirtyMinChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_THIRTY_MIN";
                loadChart();
                candleChart.setmDataStartIndext(0);
                thirtyMinButton.setBackgroundResource(R.drawable.candle_time);
                thirtyMinButton.setTextColor(Color.WHITE);
                break;
            case R.id.oneHourChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_ONE_HR";
                loadChart();
                candleChart.setmDataStartIndext(0);
                oneHourButton.setBackgroundResource(R.drawable.candle_time);
                oneHourButton.setTextColor(Color.WHITE);
                break;
            case R.id.fourHourChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_FOUR_HR";
                loadChart();
                candleChart.setmDataStartIndext(0);
                fourHourButton.setBackgroundResource(R.drawable.candle_time);
                fourHourButton.setTextColor(Color.WHITE);
                break;
            case R.id.oneDayChart:
                resetChartButtons();
                isSwitchChart =true;
                periodSuffix="_ONE_DAY";
                loadChart();
                candleChart.setmDataStartIndext(0);
                oneDayButton.setBackgroundResource(R.drawable.candle_time);
                oneDayButton.setTextColor(Color.WHITE);
                break;
            case R.id.chart_selector:
                showChartSelector(chartSelectorButton);
                break;
            // Passes currentPriceName to the landscape activity and expects result code 1002 for
            // request 1001. The receivers are unregistered only when both flags are set.
            // needsReload tells onResume to reload on return, and the receivers come back with the next
            // INITCHART reply.
            case R.id.horizontal:
                Intent intentHori = new Intent(getActivity(),horizontal_chart.class);
                intentHori.putExtra("Landscape_chartID",currentPriceName);
                startActivityForResult(intentHori,1001);

                if ( refreshReceiverRegistered && priceReceiverRegistered ) {
                    getActivity().unregisterReceiver(refreshReceiver);
                    getActivity().unregisterReceiver(priceReceiver);
                    getActivity().unregisterReceiver(breakReceiver);
                    refreshReceiverRegistered = false;
                    priceReceiverRegistered = false;
                }
                needsReload = true;
                break;
        }
        if (isSwitchChart) {
            sendChartRequest();
        }
    }

    /**
     * Creates priceStore and, when it has lists, selects the first instrument, its display title
     * and its chart id. With no lists, priceLists stays empty, socketHeaders stays null and
     * currentPriceName keeps its starting value.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        priceStore = new DataRepository(getActivity());
        priceLists = new ArrayList();
        if( priceStore.getPriceLists().isEmpty()) {
        } else {
            priceLists  = priceStore.getPriceLists();
            socketHeaders = Arrays.asList(new HttpHeader("Cookie", "session=" + AppUtils.getLoginInfo()[2]));
            //首次启动默认选取列表中第一个图的图表
            currentPriceName = priceLists.get(0).getPricelistName();
            //设置标题为列表选项的名字
            priceTitle = priceStore.getDisplayName(currentPriceName);
            loadChart();
        }
    }

    /**
     * Order matters here. loadChart sets fullChartId before connectSocket sends it, the inflater
     * must exist before initPopup, the views must exist before any reply reaches setupCandleChart,
     * and decimalPlaces is read before data can arrive. ChartRefreshService is started here and
     * stopped in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = LayoutInflater.from(getActivity());

        rootView = inflater.inflate(R.layout.chart_main, null);  // 使用 inflater
        ActivityBarUtils.showStatusBar(this,rootView, R.id.titleline);

        loadChart();
        initPopup();
        initViews();
        decimalPlaces=priceStore.getDecimalPlaces(currentPriceName);
        connectSocket();
        //开启service
        Intent startIntent = new Intent(getActivity(), ChartRefreshService.class);
        getActivity().startService(startIntent);
        return rootView;  // 返回 inflater 膨胀的视图
    }

    /**
     * Closes the socket that onCreateView opened; a new view opens a new one. Closing reports
     * nothing, so the listener does not reconnect it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

    /**
     * Stops ChartRefreshService, unregisters the receivers when both flags are set, and closes
     * any loading dialog still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        //关闭service
        Intent stopIntent = new Intent(getActivity(),ChartRefreshService.class);
        getActivity().stopService(stopIntent);
        if ( refreshReceiverRegistered && priceReceiverRegistered ) {
            getActivity().unregisterReceiver(refreshReceiver);
            getActivity().unregisterReceiver(priceReceiver);
            getActivity().unregisterReceiver(breakReceiver);
            refreshReceiverRegistered = false;
            priceReceiverRegistered = false;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * When the fragment is shown again, it reloads the first instrument like setUserVisibleHint does, but does
     * nothing when priceStore returns null or no lists.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            priceLists = priceStore.getPriceLists();
            if (priceLists != null && priceLists.size() > 0) {
                if (priceLists.get(0).getPricelistName() != null) {
                    currentPriceName = priceLists.get(0).getPricelistName();
                }
                // 重新加载图表数据和设置
                loadChart();
                decimalPlaces = priceStore.getDecimalPlaces(currentPriceName);
                socketClient.send(initChartCommand + fullChartId + "\"}");
                candleChart.postInvalidate();
                needsReload = false;  // 通知Fragment不需要重新加载图表
                //设置标题为列表选项的名字
                priceTitle = priceStore.getDisplayName(currentPriceName);
                if (!TextUtils.isEmpty(priceTitle)) {
                    titleView.setText(priceTitle);
                }
            }
        }
    }

    /**在Fragment中定义一个BroadcastReceiver类，用于接收广播
     * 广播是一种跨组件通信的机制，可以用来在不同的组件中传递消息
     */
    class ChartReceiver extends BroadcastReceiver {
        /**
         * Handles both broadcast actions by checking the action itself. A refresh reconnects the
         * socket if needed and asks for ONECHART, whose reply goes through handleNewData. A price
         * change reads priceStore's quote for currentPriceName as a comma-separated string with at
         * least two fields. The mean of the first two fields is cut by roundPrice and set as the
         * live price of the last bar: for "1.2000,1.2004" with 3 places, the mean 1.2002 becomes
         * 1.2. The button states are then reapplied from isLineChart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("com.galrarel.androidtrade.service.ChartRefreshService.Refresh.chart".equals(intent.getAction())) {
                //如果socket已经断开就重新连接，然后发送请求
                if (!socketClient.isConnected()) {
                    socketClient.connect();
                }
                socketClient.send(oneChartCommand + fullChartId + "\"}");
            }

            if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(intent.getAction())) {
                               //在这里更新图表最后一根K线的价格
               String   quote = priceStore.getQuote(currentPriceName);
                // null, an empty string and the literal text "null" all mean no quote is
                // available, and the chart is left unchanged.
                if (quote != null && !quote.equals("") && !quote.equals("null")) {
                    String[] quoteParts = quote.split(",");
                    if (!quoteParts[0].equals("null") && !quoteParts[1].equals("null")) {
                        //根据价格变动实时更新图表最后一根k线
                        candleChart.setRefreshPrice(roundPrice((Double.parseDouble(quoteParts[0]) + Double.parseDouble(quoteParts[1])) / 2));
                        if (!CandleStickChart.isLineChart) {
                            candleButton.setBackgroundResource(R.drawable.candler_check);
                            lineButton.setBackgroundResource(R.color.transparent);
                            lineButton.setImageResource(R.drawable.line_chart);
                        } else {
                            lineButton.setBackgroundResource(R.drawable.candler_check);
                            candleButton.setBackgroundResource(R.color.transparent);
                            lineButton.setImageResource(R.drawable.line_chart_press);
                        }
                        candleChart.postInvalidate();
                    }
                }
            }
        }
    }
}
