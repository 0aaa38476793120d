/*
 * Screen for placing or editing a limit order: the user picks a product, direction, lots, validity
 * and optional stop-loss and stop-profit prices, and the order is sent as JSON over a fresh
 * WebSocket. Product names, lot lists and price parameters come from the two local databases.
 * Picking a product or a direction recomputes default prices from the current quote, and a
 * broadcast receiver keeps the clock and quote labels current. Submitting shows a loading dialog
 * with an eight-second timeout, and the server's reply comes back through messageHandler to a
 * result dialog. When the launching intent marks an edit, restoreEditState chains posted tasks
 * that refill the form from the intent's extras.
 */
package com.galrarel.androidtrade.activity;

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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.db.DataRepository;
import app.db.PriceHandDatabase;

import common.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dialog.LoadingDialog;

import http.HttpHeader;

public class LimitedAddActivity extends TimeActivity {
	private TextView tvProductId;
	Spinner spProduct;
	String[] handsArray;
	private Button btnLotsLeft, btnLotsRight;
	EditText etLots;
	String[] lotAmounts;
	private TextView tvTime, tvUserId, tvMultiple, tvNowPrice;
	Spinner spAmount;
	Spinner spValidity;
	private Button btnOrderLeft, btnOrderRight, btnLimitedLeft,
			btnLimitedRight, btnStopLeft, btnStopRight, btnBack, btnPresent;
	EditText etOrderPrice, etStopLoss, etStopProfit;
	CheckBox profitCheck, lossCheck;

	String[] validityNames;

	/**
	 * Working prices behind the three price fields; the step buttons parse the field text and
	 * write both back, so typed text wins over these values.
	 */
	private double stopProfitValue;
	private double stopLossValue;
	private double orderPriceValue;
	private DecimalFormat priceFormat;
	ArrayAdapter validityAdapter;
	private String[] priceParams;
	private String duration = "1";
	private String ccypairId;
	/**
	 * Default stop band around the order price, set by applyProductPrice and the order-price step
	 * buttons; ticking a stop box copies upperLimitPrice into stop-profit and lowerLimitPrice into
	 * stop-loss. For sells the lower value lies above the order price.
	 */
	private double lowerLimitPrice;
	private double upperLimitPrice;
	/**
	 * Decimals shown in price fields and the step size exponent: with 5, prices show five decimals
	 * and the step buttons move by 0.0001. Replaced by priceParams[2] for each product.
	 */
	private int decimalPlaces = 5;
	private boolean stopLossChecked;
	private boolean stopProfitChecked;
	RadioGroup rgBuySell, rgDealType;
	private RadioGroup rgOrderType;
	private LinearLayout llPriceRange, llPursuitPriceRange, llLimitPriceRange, llOrderType;
	private TextView tvStopPriceRange, tvLimitPriceRange, tvOrderPrice, tvStopLossPrice, tvStopProfitPrice;
	private TextView tvBuyPrice, tvSellPrice, tvGroupType;
	/**
	 * Deal type sent as OrderType: 1 or 2 from rgDealType, 0 until one is chosen.
	 */
	int orderType;
	/**
	 * Set once a direction radio is checked; submission and the range texts wait for it.
	 */
	private boolean priceChosen = false;
	/**
	 * 1 for buy, 2 for sell, 0 before any choice, which every buy/sell branch in this class treats
	 * as sell.
	 */
	int buySellDirection;
	/**
	 * 1 for a stop order, 2 (default) for an entry order; it only changes which bound
	 * updateOrderPriceLabel shows.
	 */
	private int limitOrderType = 2;
	private String stopPriceRangeText, limitPriceRangeText;
	private double nowPriceBuy;
	private double nowPriceSell;
	private boolean isEdit = false;
	String editOrderNo;

	public int accountType = 0;

	private ArrayAdapter productAdapter;
	ArrayAdapter amountAdapter;
	private ArrayAdapter sellBuyAdapter;
	String productName;
	String[] productNames;

	WebSocketClient webSocket;
	String orderRequest;
	/**
	 * Handshake headers for the WebSocket, carrying the session cookie built in onCreate.
	 */
	List headers;
	DataRepository priceDataManager;
	PriceHandDatabase quoteManager;
	private LoadingDialog loadingDialog;
	/**
	 * Shows up to eleven decimals without trailing zeros, so 5.0 becomes "5" and 0.5 stays "0.5".
	 */
	private static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("###################.###########");
	/**
	 * Raw entry of handsArray at the amount spinner's position, not the divided value the spinner
	 * shows; sent as AMOUNT.
	 */
	private String selectedAmount;

	TimeAndPriceReceiver timeReceiver;

	/**
	 * Created with the activity, so WebSocket callbacks post here to touch views; only messages
	 * tagged 4624 carry an order reply.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 4624) {
				System.out.println("msg.obj.toString()" + msg.obj.toString());
				handleOrderResponse(msg.obj.toString());
			}
		}
	};

	/**
	 * Product rows from the repository; its index matches productNames and the product spinner
	 * position.
	 */
	List priceLists;
	/**
	 * Dialog kind last shown by showErrorDialog, read when that dialog's button is pressed.
	 */
	int errorCode = 0;

	/**
	 * Must run before the adapters in onCreate, which wrap these arrays. Each product shows its
	 * Chinese name for CN and its HK name for TW or HK, falling back to the base name when that
	 * column is null; every other country uses the base name.
	 */
	public void initData() {
		validityNames = getResources().getStringArray(R.array.validity);
		sellBuyNames = getResources().getStringArray(R.array.sellbuy);
		priceLists = new ArrayList();
		priceDataManager = new DataRepository(LimitedAddActivity.this);
		quoteManager = new PriceHandDatabase(LimitedAddActivity.this);
		priceLists = priceDataManager.getPriceLists();
		productNames = new String[priceLists.size()];
		for (int i = 0; i < priceLists.size(); i++) {
			if (BaseActivity.countryCode.equals("CN")) {
				if (((PriceList) priceLists.get(i)).getPricelistNameCH() != null) {
					productNames[i] = ((PriceList) priceLists.get(i)).getPricelistNameCH();
				} else {
					productNames[i] = ((PriceList) priceLists.get(i)).getPricelistName();
				}
			}
			else if (BaseActivity.countryCode.equals("TW")||BaseActivity.countryCode.equals("HK")){
				if (((PriceList) priceLists.get(i)).getPricelistNameHK() != null) {
					productNames[i] = ((PriceList) priceLists.get(i)).getPricelistNameHK();
				} else {
					productNames[i] = ((PriceList) priceLists.get(i)).getPricelistName();
				}
			}else  {
				productNames[i] = ((PriceList) priceLists.get(i)).getPricelistName();
			}
		}
	}

	String[] sellBuyNames;

	/**
	 * Sets decimalPlaces and priceParams for productName, shows both quotes and derives defaults.
	 * For a buy at 1.10000 with priceParams[1]=4, [3]=20 and [0]=50, the order price is
	 * 1.10000-0.0020=1.09800, stop-loss 1.09800-0.0050=1.09300 and stop-profit 1.10300; a sell
	 * mirrors the signs around the sell quote. Whatever token is passed, it is replaced by a fresh
	 * lookup for productName.
	 */
	public void applyProductPrice(String token) {
		String[] price = priceDataManager.getPriceString(productName).split(",");// sell,buy
		token = quoteManager.getPriceFullInfo(productName);
		// Fields used: [1] is a power-of-ten exponent, [2] the display decimals, [0] and [3]
		// offsets counted in units of 10^-[1].
		priceParams = token.split("_");
		decimalPlaces = Integer.parseInt(priceParams[2]);
		System.out.println("mantisssa : " + decimalPlaces);
		tvBuyPrice.setText(price[1]);
		tvSellPrice.setText(price[0]);
		if (buySellDirection == 1) {
			tvNowPrice.setText(price[1]);
			nowPriceBuy = Double.parseDouble(price[1]);
			orderPriceValue = nowPriceBuy
					- Double.parseDouble(priceParams[3])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			stopLossValue = orderPriceValue
					- Double.parseDouble(priceParams[0])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			stopProfitValue = orderPriceValue
					+ Double.parseDouble(priceParams[0])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			// These become the stop defaults that the checkboxes copy in.
			upperLimitPrice = stopProfitValue;
			lowerLimitPrice = stopLossValue;
		} else {
			tvNowPrice.setText(price[0]);
			nowPriceSell = Double.parseDouble(price[0]);
			orderPriceValue = nowPriceSell
					+ Double.parseDouble(priceParams[3])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			stopLossValue = orderPriceValue
					+ Double.parseDouble(priceParams[0])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			stopProfitValue = orderPriceValue
					- Double.parseDouble(priceParams[0])
							/ (Math.pow(10, Integer.parseInt(priceParams[1])));
			upperLimitPrice = stopProfitValue;
			lowerLimitPrice = stopLossValue;
		}
		System.out.println("morderPrice" + orderPriceValue);
		etOrderPrice.setText(formatWithDecimals(orderPriceValue, decimalPlaces));
	}

	/**
	 * Steps by one unit of the second-to-last shown digit rather than rounding: with decimalPlaces
	 * 5, 1.23456 gives (12345.6-1)/10^4 = 1.23446. The result is a double that may carry float
	 * error, so callers re-format it.
	 */
	public double roundDown(double getValue) {// 获取后位数，并且下浮一位
		double valueNow;
		valueNow = (getValue * Math.pow(10, decimalPlaces - 1) - 1)
				/ (Math.pow(10, (decimalPlaces - 1)));
		System.out.println(valueNow);
		return valueNow;
	}

	/**
	 * Mirror of roundDown: with decimalPlaces 5, 1.23456 becomes 1.23466.
	 */
	public double roundUp(double getValue) {// 获取后位数，并且上浮一位
		double valueNow;
		valueNow = (getValue * Math.pow(10, decimalPlaces - 1) + 1)
				/ (Math.pow(10, (decimalPlaces - 1)));
		System.out.println(valueNow);
		return valueNow;
	}

	/**
	 * Builds a pattern with one zero per decimal, so decimal 5 gives "0.00000" and 1.098 prints as
	 * "1.09800"; DecimalFormat rounds extra digits half-even. priceFormat is rebuilt on every
	 * call.
	 */
	public String formatWithDecimals(double value, int decimal) {
		String healfWay = "";
		for (int i = 0; i < decimal; i++) {
			healfWay += "0";
		}
		// A point in every locale: the text is parsed back and sent as the order price.
		priceFormat = new DecimalFormat("0." + healfWay, DecimalFormatSymbols.getInstance(Locale.US));
		return priceFormat.format(value);
	}

	/**
	 * Position in lotAmounts shown in etLots; the arrow buttons clamp it to the list, and
	 * RestoreCheckStateTask sets it when editing.
	 */
	int lotIndex = 0;

	/**
	 * handString lists amounts separated by "_" with the lot size last; each amount divided by the
	 * lot size becomes a lot entry. For "1000_5000_10000_1000" the lots are "1", "5" and "10", and
	 * the label reads "×1000". Runs on each product selection, replacing the arrays, adapter and
	 * listeners.
	 */
	public void setLots(String handString) {
		handsArray = handString.split("_");
		lotAmounts = new String[handsArray.length - 1];

		for (int i = 0; i < handsArray.length - 1; i++) {
			float nf = Float.parseFloat(handsArray[i]);
			int lotSize = Integer.parseInt(handsArray[handsArray.length - 1]);
			float af = nf / lotSize;
			// Going through String.valueOf keeps the float's short decimal form, so 0.1f becomes
			// 0.1 rather than its full binary expansion.
			BigDecimal value = new BigDecimal(String.valueOf(af));
			lotAmounts[i] = QUANTITY_FORMAT.format(value);
		}
		tvMultiple.setText("×" + handsArray[handsArray.length - 1]);
		// A new product starts from its first lot size, since its list may be shorter.
		lotIndex = 0;
		if (lotAmounts.length > 0) {
			etLots.setText(lotAmounts[lotIndex]);
		}
		btnLotsLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left arrow stops at the first entry and the right arrow at the last.
				lotIndex--;
				if (lotIndex < 0) {
					lotIndex = 0;
					etLots.setText(lotAmounts[lotIndex]);
				} else {
					etLots.setText(lotAmounts[lotIndex]);
				}
			}
		});
		btnLotsRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lotIndex++;
				if (lotIndex > (lotAmounts.length - 1)) {
					lotIndex = lotAmounts.length - 1;
					etLots.setText(lotAmounts[lotIndex]);
				} else {
					etLots.setText(lotAmounts[lotIndex]);
				}
			}
		});
		// The spinner lists the same divided values; its selection picks the matching raw amount
		// below.
		amountAdapter = new ArrayAdapter(LimitedAddActivity.this, R.layout.limited_spinner,lotAmounts);
		spAmount.setAdapter(amountAdapter);
		spAmount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long l) {
				selectedAmount = handsArray[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Order matters: initData must fill productNames before the adapters wrap it, and the step and
	 * stop buttons are made unclickable only after their listeners are attached. restoreEditState
	 * runs last, so its posted tasks find every listener in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limitedadd_main);
		ActivityBarUtils.showStatusBar(LimitedAddActivity.this,R.id.rl_title);
		// Session cookie for the WebSocket handshake, taken from the third login field, which the
		// request also sends as LOGINID.
		headers = Arrays.asList(new HttpHeader("Cookie", "session=" + AppUtils.getLoginInfo()[2]));
		initData();
		tvMultiple = (TextView) findViewById(R.id.multiple);
		tvProductId = (TextView) findViewById(R.id.product_ID);
		tvNowPrice = (TextView) findViewById(R.id.now_Price);
		spProduct = (Spinner) findViewById(R.id.product_spinner);
		etOrderPrice = (EditText) findViewById(R.id.orderPrice);
		tvTime = (TextView) findViewById(R.id.app_time);
		tvUserId = (TextView) findViewById(R.id.user_id);
		spAmount = (Spinner) findViewById(R.id.amount_spinner);
		spValidity = (Spinner) findViewById(R.id.validity_spinner);
		btnOrderLeft = (Button) findViewById(R.id.order_left);
		btnOrderRight = (Button) findViewById(R.id.order_right);
		btnLimitedLeft = (Button) findViewById(R.id.limited_left);
		btnLimitedRight = (Button) findViewById(R.id.limited_right);
		btnStopLeft = (Button) findViewById(R.id.stop_left);
		btnStopRight = (Button) findViewById(R.id.stop_right);
		etStopLoss = (EditText) findViewById(R.id.stoplossprice);
		etStopProfit = (EditText) findViewById(R.id.stopProfitprice);
		btnBack = (Button) findViewById(R.id.news_backButton);
		btnPresent = (Button) findViewById(R.id.present);
		profitCheck = (CheckBox) findViewById(R.id.Profit_check);
		lossCheck = (CheckBox) findViewById(R.id.loss_check);
		tvStopPriceRange = (TextView) findViewById(R.id.tv_stop_price_range);
		tvLimitPriceRange = (TextView) findViewById(R.id.tv_limit_price_range);
		btnLotsLeft = (Button) findViewById(R.id.btn_lots_left);
		btnLotsRight = (Button) findViewById(R.id.btn_lots_right);
		etLots = (EditText) findViewById(R.id.et_lots);
		rgBuySell = (RadioGroup) findViewById(R.id.rg_buy_sell);
		rgDealType = (RadioGroup) findViewById(R.id.rg_deal_type);
		llPriceRange = (LinearLayout) findViewById(R.id.ll_price_range);
		llPursuitPriceRange = (LinearLayout) findViewById(R.id.ll_pursuit_price_range);
		llLimitPriceRange = (LinearLayout) findViewById(R.id.ll_limit_price_range);
		llOrderType = (LinearLayout) findViewById(R.id.ll_order_type);
		tvOrderPrice = (TextView) findViewById(R.id.tv_order_price);
		tvStopLossPrice = (TextView) findViewById(R.id.tv_stop_loss_price);
		tvStopProfitPrice = (TextView) findViewById(R.id.tv_stop_profit_price);
		tvBuyPrice = (TextView) findViewById(R.id.tv_buy_price);
		tvSellPrice = (TextView) findViewById(R.id.tv_sell_price);
		tvGroupType = (TextView) findViewById(R.id.tv_group_type);
		rgOrderType = (RadioGroup) findViewById(R.id.rg_order_type);
		tvGroupType.setText(getString(R.string.group_type) + ":");

		tvUserId.setText(AppUtils.getUserId());
		accountType = AppUtils.getAccountType();
		// Registered before any product is selected; refreshPriceDisplay returns early while
		// productName is empty.
		registerTimeReceiver();
		productAdapter = new ArrayAdapter(LimitedAddActivity.this,
				R.layout.limited_spinner, productNames);
		sellBuyAdapter = new ArrayAdapter(LimitedAddActivity.this,
				R.layout.limited_spinner, sellBuyNames);
		spProduct.setAdapter(productAdapter);
		// Uses the base product name for database lookups and the localized name only for display.
		// Unchecking the stop boxes clears both stop fields through their listeners before the new
		// product's prices are set.
		spProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				profitCheck.setChecked(false);
				lossCheck.setChecked(false);
				productName = ((PriceList) priceLists.get(position)).getPricelistName();
				System.out.println("产品名:"+productName);
				String handString = quoteManager.getHands(productName);
				setLots(handString);
				tvProductId.setText(productNames[position]);
				applyProductPrice(quoteManager.getPriceFullInfo(productName));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Account type 1 sees the pursuit range and the entry/stop order-type choice; other types
		// see only the limit range.
		if (accountType == 1) {
			llPursuitPriceRange.setVisibility(View.VISIBLE);
			llLimitPriceRange.setVisibility(View.VISIBLE);
			llOrderType.setVisibility(View.VISIBLE);
		}else{
			llPursuitPriceRange.setVisibility(View.GONE);
			llLimitPriceRange.setVisibility(View.VISIBLE);
			llOrderType.setVisibility(View.GONE);
		}

		// Any check marks a direction as chosen, clears both stops and recomputes the defaults for
		// the new side before refreshing the labels.
		rgBuySell.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                llPriceRange.setVisibility(View.VISIBLE);
				priceChosen = true;
				profitCheck.setChecked(false);
				lossCheck.setChecked(false);
				if (checkedId == R.id.buy_radio) {
					buySellDirection = 1;// buy
				}else {
					buySellDirection = 2;// sell
				}
				applyProductPrice(quoteManager.getPriceFullInfo(productName));
				refreshPriceDisplay();
			}
		});

		// An id other than the two deal types leaves orderType as it was.
		rgDealType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.store_add) {
					orderType = 1;
				} else if (checkedId == R.id.store_sub) {
					orderType = 2;
				} else {
					return;
				}
			}
		});

		rgOrderType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.entry_order) {
					limitOrderType = 2;
				} else if (checkedId == R.id.stop_order) {
					limitOrderType = 1;
				}
				refreshPriceDisplay();
			}
		});

		validityAdapter = new ArrayAdapter(LimitedAddActivity.this, R.layout.limited_spinner, validityNames);
		spValidity.setAdapter(validityAdapter);
		// Validity positions 0 to 2 map to DURATION "1" to "3"; any later position keeps the
		// previous value.
		spValidity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,int position, long l) {
				if (position == 0) {
					duration ="1";
				} else if (position == 1) {
					duration ="2";
				} else if (position == 2) {
					duration ="3";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Steps the order price down and re-centres the stop band on it, using price info fetched
		// fresh for productName. An empty field leaves orderPriceValue unchanged, and the band is
		// rebuilt around that value.
		btnOrderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println();
				if (!(etOrderPrice.getText().toString().equals(""))) {
					orderPriceValue = roundDown(Double.parseDouble(String.valueOf(etOrderPrice.getText())));
					etOrderPrice.setText(formatWithDecimals(orderPriceValue,decimalPlaces));
				}
				String token = quoteManager.getPriceFullInfo(productName);
				String[] pf = token.split("_");
				if (buySellDirection == 1) {
					// For a sell the band is mirrored, so lowerLimitPrice sits above the order
					// price, where a sell's stop-loss goes.
					lowerLimitPrice = orderPriceValue- Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
					upperLimitPrice = orderPriceValue+ Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
				} else {
					lowerLimitPrice = orderPriceValue+ Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
					upperLimitPrice = orderPriceValue- Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
				}
			}
		});
		// Same as the left button, stepping up.
		btnOrderRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(etOrderPrice.getText().toString().equals(""))) {
					orderPriceValue = roundUp(Double.parseDouble(String.valueOf(etOrderPrice.getText())));
					etOrderPrice.setText(formatWithDecimals(orderPriceValue,decimalPlaces));
				}
				String token = quoteManager.getPriceFullInfo(productName);
				String[] pf = token.split("_");
				if (buySellDirection == 1) {
					lowerLimitPrice = orderPriceValue- Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
					upperLimitPrice = orderPriceValue+ Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
				} else {
					lowerLimitPrice = orderPriceValue+ Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
					upperLimitPrice = orderPriceValue- Double.parseDouble(pf[0])/ (Math.pow(10,Integer.parseInt(pf[1])));
				}
			}
		});

		// Stop-profit step buttons; they start unclickable and are enabled only while profitCheck
		// is ticked.
		btnLimitedLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(etStopProfit.getText().toString().equals(""))) {
					stopProfitValue = roundDown(Double.parseDouble(String.valueOf(etStopProfit.getText())));
					etStopProfit.setText(formatWithDecimals(stopProfitValue,decimalPlaces));
				}
			}
		});

		btnLimitedRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(etStopProfit.getText().toString().equals(""))) {
					stopProfitValue = roundUp(Double.parseDouble(String.valueOf(etStopProfit.getText())));
					etStopProfit.setText(formatWithDecimals(stopProfitValue,decimalPlaces));
				}
			}
		});

		// Stop-loss step buttons, enabled only while lossCheck is ticked.
		btnStopLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!(etStopLoss.getText().toString().equals(""))) {
					stopLossValue = roundDown(Double.parseDouble(String.valueOf(etStopLoss.getText())));
					etStopLoss.setText(formatWithDecimals(stopLossValue,decimalPlaces));
				}
			}
		});
		btnStopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(etStopLoss.getText().toString().equals(""))) {
					stopLossValue = roundUp(Double.parseDouble(String.valueOf(etStopLoss.getText())));
					etStopLoss.setText(formatWithDecimals(stopLossValue,decimalPlaces));
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Builds the order request from the form and opens a new connection that sends it on
		// connect.
		btnPresent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a direction there are no derived prices, so the user is told to pick one
				// first.
				if (!priceChosen) {
					Toast.makeText(LimitedAddActivity.this, getString(R.string.limited_type_tip), Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(etLots.getText().toString()))
					etLots.setText("0");
				// Shown before the request is built, so a JSON failure below returns with the
				// dialog still up until its timeout.
				LimitedAddActivity.this.showLoading();
				ccypairId = priceDataManager.getCcypairId(productName);
				String stopLossPrice = String.valueOf(etStopLoss.getText());
				// An unticked box sends "0" even if its field still holds text.
				if (String.valueOf(etStopLoss.getText()).equals("")||!stopLossChecked)
					stopLossPrice = "0";
				String stopProfitPrice = String.valueOf(etStopProfit.getText());
				if (String.valueOf(etStopProfit.getText()).equals("")||!stopProfitChecked)
					stopProfitPrice = "0";
				String orderPriceLast = etOrderPrice.getText().toString();
				if (etOrderPrice.getText().toString().equals(""))
					orderPriceLast = "0";
				// Login fields used: [0] account, [1] input user, [2] login id.
				String[] accountInfo = AppUtils.getLoginInfo();
				try {
					JSONObject request = new JSONObject();
					request.put("PATH", "ORDER");
					request.put("COMMAND", "OPENLIMITORDER");
					request.put("ACCOUNT", String.valueOf(accountInfo[0]));
					request.put("CCYPAIRID", String.valueOf(ccypairId));
					request.put("PRICE", String.valueOf(orderPriceLast));
					request.put("AMOUNT", String.valueOf(selectedAmount));
					request.put("BUYSELL", String.valueOf(buySellDirection));
					request.put("STOP", String.valueOf(stopLossPrice));
					request.put("LIMIT", String.valueOf(stopProfitPrice));
					request.put("DURATION", String.valueOf(duration));
					request.put("INPUTUSER", String.valueOf(accountInfo[1]));
					request.put("LOGINID", String.valueOf(accountInfo[2]));
					request.put("OrderType", String.valueOf(orderType));// 成交类型
					// Only in edit mode is the order number from the intent sent with the request.
					if(isEdit){
						request.put("EditStopLimitOrderNo", String.valueOf(editOrderNo));
					}
					orderRequest = request.toString();
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				connectWebSocket();
			}
		});

		// setOnClickListener makes a view clickable, so disabling must follow the listener calls
		// above.
		btnLimitedLeft.setClickable(false);
		btnLimitedRight.setClickable(false);
		btnStopLeft.setClickable(false);
		btnStopRight.setClickable(false);

		// Each change first clears the field and disables its buttons; ticking then fills in
		// upperLimitPrice and enables them. An unticked box is thus left with an empty field and a
		// false flag.
		profitCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				etStopProfit.setText("");
				btnLimitedLeft.setClickable(false);
				btnLimitedRight.setClickable(false);
				stopProfitChecked = false;
				if (isChecked) {
					stopProfitValue = upperLimitPrice;
					etStopProfit.setText(formatWithDecimals(stopProfitValue,decimalPlaces));
					btnLimitedLeft.setClickable(true);
					btnLimitedRight.setClickable(true);
					stopProfitChecked = true;
				} 
			}
		});

		// Same pattern, with lowerLimitPrice as the stop-loss default.
		lossCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				etStopLoss.setText("");
				btnStopLeft.setClickable(false);
				btnStopRight.setClickable(false);
				stopLossChecked = false;
				if (isChecked) {
					stopLossValue = lowerLimitPrice;
					etStopLoss.setText(formatWithDecimals(stopLossValue,decimalPlaces));
					btnStopLeft.setClickable(true);
					btnStopRight.setClickable(true);
					stopLossChecked = true;
				} 
			}
		});
		restoreEditState();
	}

	/**
	 * Re-reads the stored quote for the current product and refreshes, in order, the quote labels,
	 * the order-price bound, the range texts and the stop bounds. Any parse or lookup error,
	 * including priceParams not yet being set, is printed and ends the refresh at that point.
	 */
	private void refreshPriceDisplay() {
		if (TextUtils.isEmpty(productName))
			return;
		try {
			String carrier = priceDataManager.getPriceString(productName);
			String[] pfinfo = carrier.split(",");// sell,buy
			String sellPrice = pfinfo[0];
			String buyPrice = pfinfo[1];
			tvBuyPrice.setText(buyPrice);
			tvSellPrice.setText(sellPrice);
			tvNowPrice.setText(buySellDirection == 1 ? buyPrice : sellPrice);
			updateOrderPriceLabel();
			updateRangeTexts(new BigDecimal(sellPrice),new BigDecimal(buyPrice));
			updatePriceLabels();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Edit mode starts a chain of posted tasks: select the product by name, then EditRestoreTask,
	 * which selects validity and runs RestoreCheckStateTask. The saved name is matched against the
	 * spinner's displayed, possibly localized, names.
	 */
	private void restoreEditState(){
		Bundle bundle = this.getIntent().getBundleExtra("limit");
		this.isEdit = bundle.getBoolean("isEdit", false);
		if (this.isEdit) {
			selectSpinnerItem(this.spProduct, this.productAdapter, bundle.getString("productName"), new EditRestoreTask(this,bundle));
		}
	}

	/**
	 * Posts to the spinner, so the work runs later on the UI thread, after onCreate has returned.
	 * adapter.getPosition returns -1 for a missing item, which leaves the selection unchanged, but
	 * the runnable still runs.
	 */
	final void selectSpinnerItem(final Spinner spinner, final ArrayAdapter adapter, final String item, final Runnable runnable) {
		spinner.post(new Runnable() {
			@Override
			public void run() {
				int position = adapter.getPosition(item);
				if (position >= 0) {
					// Lays the spinner out at once, so its selection callback (which resets the
					// form for the product) is queued before what the runnable posts next.
					spinner.setSelection(position, false);
				}
				if (runnable != null) {
					runnable.run();
				}
			}
		});
	}

	/**
	 * Listens for time and price broadcasts only; on API 33 and later the receiver is registered
	 * as not exported.
	 */
	private void registerTimeReceiver() {
		timeReceiver = new TimeAndPriceReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");
		intentFilter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(timeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(timeReceiver, intentFilter);
		}
	}

	/**
	 * Shows the bound each stop must respect, based on the order price in the field. With order
	 * 1.09800, up 0.0050 and down 0.0020, a buy shows stop-loss "≤ 1.093" and stop-profit "≥ 1.1",
	 * while a sell shows stop-loss "≥ 1.103" and stop-profit "≤ 1.096".
	 */
	private void updatePriceLabels() {
		String orderPriceText = etOrderPrice.getText().toString();
		if (TextUtils.isEmpty(orderPriceText)) {
			return;
		}
		try {
			BigDecimal orderPrice = new BigDecimal(orderPriceText);
			PriceOffset offset = getPriceOffsets();
			BigDecimal priceUp = orderPrice.add(offset.offsetUp);
			BigDecimal priceDown = orderPrice.subtract(offset.offsetDown);
			BigDecimal stopLossBase = orderPrice.add(offset.offsetDown);
			BigDecimal stopProfitBase = orderPrice.subtract(offset.offsetUp);
			if (buySellDirection == 1) {
				tvStopLossPrice.setText("≤ " + formatPrice(stopProfitBase));
				tvStopProfitPrice.setText("≥ " + formatPrice(stopLossBase));
			} else {
				tvStopLossPrice.setText("≥ " + formatPrice(priceUp));
				tvStopProfitPrice.setText("≤ " + formatPrice(priceDown));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound for the order price against the live quote. A buy stop order shows "≥ buy+up" and a
	 * buy entry order "≤ buy-down"; a sell stop order shows "≤ sell-up" and a sell entry order "≥
	 * sell+down". With buy 1.1000 and down 0.0020, a buy entry order shows "≤ 1.098".
	 */
	private void updateOrderPriceLabel() {
		if (TextUtils.isEmpty(productName)) {
			return;
		}
		try {
			String priceInfo = priceDataManager.getPriceString(productName);
			String[] pfinfo = priceInfo.split(",");
			BigDecimal buyPrice = new BigDecimal(pfinfo[1]);
			BigDecimal sellPrice = new BigDecimal(pfinfo[0]);
			PriceOffset offset = getPriceOffsets();
			BigDecimal buyUp = buyPrice.add(offset.offsetUp);
			BigDecimal buyDown = buyPrice.subtract(offset.offsetDown);
			BigDecimal sellUp = sellPrice.add(offset.offsetDown);
			BigDecimal sellDown = sellPrice.subtract(offset.offsetUp);

			String display;
			if (buySellDirection == 1) {
				display = limitOrderType == 1 ? "≥ " + formatPrice(buyUp) : "≤ " + formatPrice(buyDown);
			} else {
				display = limitOrderType == 1 ? "≤ " + formatPrice(sellDown) : "≥ " + formatPrice(sellUp);
			}
			tvOrderPrice.setText(display);
		    } catch (Exception e) {
		 	   e.printStackTrace();
		}
	}

	/**
	 * Builds two bands from the live quote, the offsets and fixed 15% caps. For a buy at 1.1000
	 * with up 0.0050 and down 0.0020, limitPriceRangeText is "1.105 ~ 1.265" and
	 * stopPriceRangeText is "0.935 ~ 1.098". tvLimitPriceRange shows the stopPriceRangeText band,
	 * and tvStopPriceRange shows the other.
	 */
	private void updateRangeTexts(BigDecimal sell, BigDecimal buy) {
		if (!priceChosen) {
			return;
		}
		PriceOffset offset = getPriceOffsets();
		if (buySellDirection == 1) {
			limitPriceRangeText = formatPrice(buy.add(offset.offsetUp)) + " ~ " + formatPrice(buy.multiply(BigDecimal.valueOf(1.15)));
			stopPriceRangeText = formatPrice(buy.multiply(BigDecimal.valueOf(0.85))) + " ~ " + formatPrice(buy.subtract(offset.offsetDown));
		} else {
			limitPriceRangeText = formatPrice(sell.multiply(BigDecimal.valueOf(0.85))) + " ~ " + formatPrice(sell.subtract(offset.offsetUp));
			stopPriceRangeText = formatPrice(sell.add(offset.offsetDown)) + " ~ " + formatPrice(sell.multiply(BigDecimal.valueOf(1.15)));
		}
		tvLimitPriceRange.setText(stopPriceRangeText);
		tvStopPriceRange.setText(limitPriceRangeText);
	}

	/**
	 * up is priceParams[0] and down is priceParams[3], each divided by 10^priceParams[1] and
	 * rounded half-up to that many places, so 50 with exponent 4 gives 0.0050. This needs
	 * priceParams from applyProductPrice, and every call happens inside a try that catches the
	 * failure before then.
	 */
	private PriceOffset getPriceOffsets() {
		int precision = Integer.parseInt(priceParams[1]);
		BigDecimal offsetBase = BigDecimal.valueOf(Math.pow(10, precision));
		BigDecimal up = new BigDecimal(priceParams[0]).divide(offsetBase, precision, RoundingMode.HALF_UP);
		BigDecimal down = new BigDecimal(priceParams[3]).divide(offsetBase, precision, RoundingMode.HALF_UP);
		return new PriceOffset(up, down);
	}

	/**
	 * toPlainString avoids the exponent form that stripTrailingZeros can yield: 100.00 strips to
	 * 1E+2 but prints as "100".
	 */
	private String formatPrice(BigDecimal value) {
		if (value == null) {
			return "0";
		}
		return value.stripTrailingZeros().toPlainString();
	}

	/**
	 * Reuses one dialog; removing the pending timeout first gives each submission a full 8 seconds
	 * before dismissLoadingTask cancels it.
	 */
	private void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(LimitedAddActivity.this,R.style.CustomProgressDialog);
		}
		messageHandler.removeCallbacks(dismissLoadingTask);
		loadingDialog.show();
		AppUtils.setDialogWidth(loadingDialog, 0.9);
		messageHandler.postDelayed(dismissLoadingTask, 8000);
	}

	/**
	 * Skips the cancel if the activity is closing or a reply has already closed the dialog.
	 */
	private final Runnable dismissLoadingTask = new Runnable() {
		@Override
		public void run() {
			if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
		}
	};

	/**
	 * Each submission drops any previous connection and opens a new one; orderRequest must be set
	 * before this call, since onConnect sends it. Replies and errors are passed through
	 * messageHandler, so dialogs are built on the thread that owns the views.
	 */
	private void connectWebSocket() {
		if (webSocket != null) {
			webSocket.disconnect();
		}
		try {
			webSocket = new WebSocketClient(URI.create(AppUtils.getWebSocketHost() + AppUtils.getWebSocketPath()),
					new WebSocketClient.Listener() {
						@Override
						public void onConnect() {
							System.out.println("onOpen");
							System.out.println("我连接了ma ?" + orderRequest);
							webSocket.send(orderRequest);
							System.out.println("发送保存信息");
						}

						@Override
						public void onMessage(String message) {
							System.out.println("onMessage: " + message);
							// The tag matches the check in messageHandler.
							Message msgg = new Message();
							msgg.obj = message;
							msgg.what = 4624;
							messageHandler.sendMessage(msgg);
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
							// The order never reached the server: say so instead of only
							// letting the loading dialog time out.
							messageHandler.post(new Runnable() {
								@Override
								public void run() {
									loadingDialog.dismiss();
									showErrorDialog(null, 1);
								}
							});
						}
					}, headers);
			webSocket.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the two databases, the receiver, the socket and the pending timeout, so the timeout
	 * cannot run against a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		priceDataManager.close();
		quoteManager.closeDatabase();
		unregisterReceiver(timeReceiver);
		if (webSocket != null) {
			webSocket.disconnect();
		}
		messageHandler.removeCallbacks(dismissLoadingTask);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.cancel();
			loadingDialog = null;
		}
	}

	/**
	 * Expects {"message":{"InsertResult":...}}. Result 100 is looked up as "100" and shown with
	 * kind 0, whose button closes the screen. Any other code is prefixed with "4" in live mode or
	 * "3" otherwise, so 12 in live mode looks up "412", and it is shown with kind 1.
	 */
	private void handleOrderResponse(String msg) {
		String reason = "";
		PriceHandDatabase qm = new PriceHandDatabase(LimitedAddActivity.this);
		try {
			JSONObject json = new JSONObject(msg);
			JSONObject logininfo = json.getJSONObject("message");
			if (Integer.parseInt(logininfo.getString("InsertResult"))== 100) {
				loadingDialog.dismiss();
				reason = qm.getResultReason("100");
				showErrorDialog(reason, 0);
			} else {
				if(AppUtils.isLiveMode())
					reason = qm.getResultReason("4" + logininfo.getString("InsertResult"));
				else
					reason = qm.getResultReason("3" + logininfo.getString("InsertResult"));
				showErrorDialog(reason, 1);
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			// A reply without a readable result still ends the wait, with the unknown-error text.
			loadingDialog.dismiss();
			showErrorDialog(null, 1);
		}
	}

	/**
	 * tit picks the title and the button's effect: 0 closes the socket and finishes the activity,
	 * while anything else just dismisses the dialog so the form can be sent again.
	 */
	protected void showErrorDialog(String msg, int tit) {
		errorCode = tit;
		if (msg == null || msg.equals("")) {// 如果在系统错误代码表无此错误代码提示
			msg = this.getResources().getString(R.string.otherError);
			System.out.println("message:" + msg);
		}
		System.out.println("添加限价单的错误信息： " + msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				LimitedAddActivity.this);
		builder.setTitle(tit == 0 ? R.string.MyApplication02 : R.string.AppException01);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.AppException03,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (errorCode == 0) {
					webSocket.disconnect();
					finish();
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		AppUtils.setDialogWidth(dialog, 0.9);
	}

	/**
	 * Updates the clock from the "time" extra and re-renders quotes on price broadcasts; onReceive
	 * runs on the main thread, so it touches views directly.
	 */
	class TimeAndPriceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(action)) {
				Bundle bundle = intent.getExtras();
				String fulltime = bundle.getString("time");
				tvTime.setText(fulltime);
			} else if ("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION".equals(action)) {
				refreshPriceDisplay();
			}
		}
	}

	/**
	 * Pair of offsets in price units from getPriceOffsets: offsetUp comes from priceParams[0] and
	 * offsetDown from priceParams[3].
	 */
	private static class PriceOffset {
		final BigDecimal offsetUp;
		final BigDecimal offsetDown;

		PriceOffset(BigDecimal offsetUp, BigDecimal offsetDown) {
			this.offsetUp = offsetUp;
			this.offsetDown = offsetDown;
		}
	}
}
