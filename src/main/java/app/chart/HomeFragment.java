/*
 * Shows a trading account's price list on the home screen, fed by a price WebSocket and by
 * broadcast updates, and hosts a settings popup for notifications, lot presets, closed trades and
 * logout. The view is inflated in onCreate and wired in onCreateView. When the "isStart" argument
 * is set, a socket connects and receives an initial item payload, which is cached before prices
 * are requested; PriceLoadTask then stores the prices and posts PRICE_MESSAGE to the main-thread
 * handler. Later PRICE_CHANGED broadcasts run PriceListTask, which copies fresh quotes into the
 * shared priceLists that the adapter displays, while a polling thread holds refreshes back during
 * scrolling. A second socket loads and saves per-product lot presets, and background threads reach
 * the UI only through the handler.
 */
package app.chart;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.db.DataRepository;
import app.db.PriceHandDatabase;
import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.ClosedTradeActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.bean.LotSettingsBean;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.bean.ProductSelect;
import com.galrarel.androidtrade.fragment.ProductFragmentActivity;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.view.HomeScrollView;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import adapter.LotSettingsAdapter;
import adapter.PriceListAdapter;
import common.AppUtils;
import dialog.LoadingDialog;
import com.galrarel.androidtrade.util.Mylog;

import java.math.BigDecimal;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
	/**
	 * Comes from the "isDialog" argument; when true, the first list load is skipped, the price
	 * timer starts in onCreateView, and PRICE_LOW broadcasts trigger a full PriceRefreshTask
	 * reload.
	 */
	private boolean dialogMode;
	
	/**
	 * Rebuilt from the repository each time lot settings is opened; its index order matches
	 * productNames and therefore the spinner positions.
	 */
	List productList;
	private Spinner productSpinner;
	private List lotList = new ArrayList();
	LotSettingsAdapter lotAdapter;
	/**
	 * Product whose lots are requested and saved over lotSocket; set to the first product when the
	 * lot dialog opens and changed by the spinner.
	 */
	private String productId = "";
	/**
	 * Divisor read from priceStore.getChange; in the cached-lot path each stored amount is divided
	 * by it.
	 */
	private String defaultLot;
	private LoadingDialog loadingDialog;
	private Intent startIntent = null;
	static int reloadCount = 0;
	private List tempList = new ArrayList();
	private WebSocketClient priceSocket;
	/**
	 * Raw initial item payload from the price socket, cached by sendInitAfterDelay.
	 */
	private String priceMessage;
	private LoadingDialog updatingDialog;
	/**
	 * While true, broadcast refreshes, scroll-stop refreshes and PriceListTask results leave the
	 * adapter alone.
	 */
	boolean deleteMode = false;
	PriceListTask priceListTask;
	boolean priceLowFlag = false;
	private CustomerListener customerListener;
	/**
	 * From the "isStart" argument; when true, onCreateView marks prices invalid and opens the
	 * price socket.
	 */
	private boolean startFlag = false;
	View popupView;
	private PopupWindow popupWindow;
	private LinearLayout homeSetLayout;
	/**
	 * Initial spinner position in the lot dialog.
	 */
	private int selectedProduct = 0; 	
	private LinearLayout productSetLayout;
	private TextView accountText;
	private LayoutInflater inflater;
	private ListView priceListView;
	/**
	 * Result of dataRepository.checkPrice on the latest payload; it starts true and is forced
	 * false while the first socket prices are awaited, gating PRICE_CHANGED handling and the
	 * timer's reconnect prompt.
	 */
	private boolean priceValid;
	
	private String userType;
	/**
	 * From the "isShow" argument; together with a "SALES" user type it reveals the customer entry
	 * in the popup.
	 */
	private boolean showProducts;
	private PriceLoadTask priceLoadTask;
	
	private AlertDialog notifyDialog = null;
	private CheckBox notifyCheckBox;
	private CheckBox soundCheckBox;
	private CheckBox shakeCheckBox;
	private TextView cancelText;
	private TextView okText;
	private TextView backText;
	
	/**
	 * Shared buffer; submit clears it and builds an underscore-joined lot string in it.
	 */
	private StringBuilder lotBuilder = new StringBuilder();	
	private PriceListAdapter priceAdapter;
	private List priceLists;
    /**
     * Has no grouping and at most 11 fraction digits, and drops trailing zeros, so 2.0 prints as
     * "2" and 0.5 as "0.5", with a point in every locale, since the amounts are sent as DEFAULTLOT.
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("###################.###########", DecimalFormatSymbols.getInstance(Locale.US));
	
    PriceReceiver priceReceiver; // 价格变化
    DataRepository dataRepository;
    PriceHandDatabase priceStore;// 用于保存手数
    /**
     * Cleared on touch down and move, and set again by scrollThread once the scroll position stops
     * changing; while false, broadcast refreshes are skipped.
     */
    boolean havePrice = true; // scrollview 拖动是否有得到新的价格
	
	//滚动条的UI刷新布局
	private HomeScrollView scrollView;

	/**
	 * Callback the host supplies through setCustomerListener; the popup's customer entry calls it
	 * without a null check, so it must be set whenever that entry can be shown.
	 */
	public interface CustomerListener{
		public void onCustomerSelected(HomeFragment fragment);
	}
	
	/**
	 * True between onPause and onResume; PriceReceiver ignores both actions while it is set.
	 */
	private boolean paused = false;
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	/**
	 * Labels are built in productList order, so spinner position i maps to productList.get(i);
	 * productList must already be filled.
	 */
	public String[] productNames(){
		String[] productNames = new String[productList.size()];
		for (int i = 0; i < productList.size(); i ++){
			ProductSelect ps = (ProductSelect) productList.get(i);
			productNames[i] = ps.getProductName();
		}
		return productNames;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	public void onStart(){
		super.onStart();
	}
	
	public void setCustomerListener(CustomerListener customerListener){
		this.customerListener = customerListener;
	}
	// 显示价格更新提示，10秒后仍未收到价格则提示重新连接
	private void startPriceTimer() {
		updatingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.updata_price));
		updatingDialog.show();
		// The first run comes after 10 s, and run cancels the timer at its end, so despite the
		// period it executes once per call; if priceValid is still false it dismisses the updating
		// dialog and posts PRICE_ONLINE_AGAIN. A call within those 10 s replaces the earlier timer.
		if (priceTimer != null) {
			priceTimer.cancel();
		}
		priceTimer = new Timer();
		priceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!priceValid) {
					Message message = new Message();
					message.what = PRICE_ONLINE_AGAIN;
					if (updatingDialog != null && updatingDialog.isShowing()) {
						updatingDialog.dismiss();
					}
					// Goes through the handler because showReconnectDialog builds a dialog, which
					// needs the main thread rather than the timer thread.
					handler.sendMessage(message);
				}
				priceTimer.cancel();
			}
		
		}, 10 * 1000, 10 * 1000); // 10秒后执行一次
	}
	//退出登录的确实Dialog
	private void showExitDialog(){
		// Back presses and outside touches are disabled below, so only the two buttons can close
		// this dialog.
		final AlertDialog exitDialog = new AlertDialog.Builder(this.getActivity())
	    .setTitle(R.string.app_out)
	    .setPositiveButton(R.string.AppException03, ( dialog,  which) ->
					onExitConfirm(dialog, which)
		)
	    .setNegativeButton(R.string.AppException04,  (dialog,  which) ->
					onExitCancel(dialog, which)
		).create();
		exitDialog.setCanceledOnTouchOutside(false);
		exitDialog.setCancelable(false);
		exitDialog.show();
		AppUtils.setDialogWidth(exitDialog, 0.9);
	}
	//连接价格websocket
	private void connectPriceSocket() {
		// One connection per call, addressed from AppUtils host plus path; onConnect identifies
		// the account with an INIT command before any price traffic.
		priceSocket = new WebSocketClient(URI.create(AppUtils.getHost() + AppUtils.getPath()), new WebSocketClient.Listener() {

			@Override
			public void onConnect() {
				priceSocket.send("{\"PATH\":\"INIT\",\"COMMAND\":\"INIT\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\"}");
			}

			@Override
			public void onMessage(String message) {
				try {
					JSONObject jsonObject = new JSONObject(message);
					String messageStr = jsonObject.getString("message");
					Mylog.myLog("logactivysdnaaaaad"+messageStr);
					// The first eight characters separate payload kinds: an item-array prefix
					// marks the initial list, which is stored and followed by a delayed PRICE
					// request; otherwise a "PRICE" type hands its nested object to PriceLoadTask
					// off the socket thread.
					if (messageStr.subSequence(0, 8).equals("[{\"ItemN")) {
						priceMessage = messageStr;
						sendInitAfterDelay();
					} else if (jsonObject.getString("type").equals("PRICE")) {
						// Stored in a field because loadPrices reads it later on the task's worker
						// thread.
						priceJson = jsonObject
								.getJSONObject("message");
						priceLoadTask = new PriceLoadTask();
						priceLoadTask.execute("as3");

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
			}

			@Override
			public void onError(Exception error) {
			}
		}, null);

		priceSocket.connect();
	}
	
	private static void onExitConfirm(DialogInterface dialog,  int which) {
		com.blankj.utilcode.util.AppUtils.exitApp();
		dialog.cancel();
	}
	
	private static void onExitCancel(DialogInterface dialog,  int which) {
		dialog.cancel();
	}

	/***************************************************** 手数 *********************************************/
	private WebSocketClient lotSocket;
							
	/**
	 * 查看已平仓交易
	 */
	private void openClosedTrades(View view) {
		// Closes the popup before launching ClosedTradeActivity; bound as a method reference on
		// the popup's close-trade entry.
		popupWindow.dismiss();
		startActivity(new Intent(getActivity(),
				ClosedTradeActivity.class));
	}
/*******************************************手数设置***********************************************/
	/**
	 * 连接手数的websocket
	 */
	private void connectLotSocket() {
		// onConnect asks for GETDEFAULTLOT for the current productId, so the caller must set
		// productId before connecting; each reply is passed to the handler with its message body
		// as obj. The socket of an earlier opening is closed first.
		if (lotSocket != null) {
			lotSocket.disconnect();
		}
		lotSocket = new WebSocketClient(URI.create(AppUtils.getHost() + AppUtils.getPath()), new WebSocketClient.Listener() {
			@Override
			public void onConnect() {
				lotSocket.send("{\"PATH\":\"SETTING\",\"COMMAND\":\"GETDEFAULTLOT\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\",\"CCYPAIRID\":\"" + productId + "\"}");
			}

			@Override
			public void onMessage(String message) {
				try {
					JSONObject jsonObject = new JSONObject(message);
					String type = jsonObject.getString("type");
					String bodyMessage = jsonObject.getString("message");
					Mylog.myLog("lotsettingsClient onMessage "
							+ bodyMessage);
					// A reply of any other type keeps what at 0, which matches no handler case and
					// is dropped.
					Message msg = new Message();
					if(type.equals("GETDEFAULTLOT")) {
						msg.what = NOTIFY_LOT_MESSAGE;

					} else if(type.equals("UPDATEDEFAULTLOT")) {
						msg.what = SET_LOT_MESSAGE;
					}
					msg.obj = bodyMessage;
					handler.sendMessage(msg);
					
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
		}, null);

		lotSocket.connect();
	}
	
	private AlertDialog lotDialog = null;
	/**
	 * 手数设置dialog
	 */
	private void showLotDialog() {
		// The dialog is shown before its content is set so that getWindow has a window to
		// configure; clearing the two focus flags lets views in the custom layout take focus and
		// raise the soft keyboard.
		lotDialog = new AlertDialog.Builder(getActivity()).create();
		lotDialog.show();
		lotDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		lotDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = lotDialog.getWindow();
		AppUtils.setDialogWidth(lotDialog, 0.9);
		window.setContentView(R.layout.lot_settings_listview);
		productSpinner = window.findViewById(R.id.product_spinner);
		ListView lotlistview = window.findViewById(R.id.lot_listView);
		TextView titleText = window.findViewById(R.id.tv_title);
		Button cancleButton = window.findViewById(R.id.btn_cancel);
		Button submitButton = window.findViewById(R.id.btn_submit);
		ImageView closeButton = window.findViewById(R.id.iv_close);
		// The title starts on the first product, matching the productId that the caller set before
		// opening.
		ProductSelect firstProduct = (ProductSelect) productList.get(0);
		titleText.setText(firstProduct.getProductName());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				R.layout.layout_spn_login, productNames());
		productSpinner.setAdapter(adapter);
		productSpinner.setSelection(selectedProduct);
		// Android also calls onItemSelected on first layout, so the selected product's lots are
		// requested again as the dialog opens; the loading dialog shows even when the socket is
		// down and is only dismissed by a NOTIFY_LOT_MESSAGE.
		productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View view,
					int pos, long id) {
				ProductSelect productSelect = (ProductSelect) productList
						.get(pos);
				productId = productSelect.getProductId();
				titleText.setText(productSelect.getProductName());
				if(lotSocket != null && lotSocket.isConnected())
					lotSocket.send("{\"PATH\":\"SETTING\",\"COMMAND\":\"GETDEFAULTLOT\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\",\"CCYPAIRID\":\"" + productId + "\"}");
				showLoading();
			}
			public void onNothingSelected(AdapterView parent) {
			}
		});
		
			
		// The adapter shares lotList, so when the handler rebuilds the list and notifies, the open
		// dialog updates.
		lotAdapter = new LotSettingsAdapter(getActivity(), lotList);
		lotlistview.setAdapter(lotAdapter);
		
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lotDialog.dismiss();
			}
		});
		
		cancleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lotDialog.dismiss();
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds "k_a1_a2_..._an_", where k is the 1-based index of the first chosen row;
				// for rows 1, 5 and 10 with the second chosen this gives "2_1_5_10_". If no row is
				// chosen, k is left out.
				lotBuilder.delete(0, lotBuilder.length());
				for(int i = 0; i < lotList.size(); i++ ) {
					LotSettingsBean lotSettingsBean = (LotSettingsBean) lotList.get(i);
					if(lotSettingsBean.isChoose()) {
						lotBuilder.append(i+1).append("_");
						break;
					}
				}
				for(int i = 0; i < lotList.size(); i++ ) {
					LotSettingsBean lotSettingsBean = (LotSettingsBean) lotList.get(i);
					lotBuilder.append(lotSettingsBean.getAmount()).append("_");
				}
		
				if(lotSocket != null && lotSocket.isConnected()) {
					// The substring removes the trailing underscore before the string is sent as
					// DEFAULTLOT.
					lotSocket.send("{\"PATH\":\"SETTING\",\"COMMAND\":\"UPDATEDEFAULTLOT\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\",\"CCYPAIRID\":\"" + productId + "\",\"DEFAULTLOT\":\"" + lotBuilder.toString().substring(0, lotBuilder.length() - 1) + "\"}");
					
				}
			}
		});
		
	}
	
	/**
	 * A new dialog is created on each call and the field keeps the latest one, which
	 * NOTIFY_LOT_MESSAGE dismisses.
	 */
	private void showLoading() {
		loadingDialog = new LoadingDialog(getActivity(), 0, getResources().getString(R.string.loadding));
		loadingDialog.show();
	}

	/**
	 * The dialog is built once and reused; each later call reloads the saved notify, sound and
	 * shake flags, in that array order, so edits that were cancelled are discarded.
	 */
	private void showNotifyDialog() {
		boolean[] stateArray = AppUtils.getNotifySettings();
		if(notifyDialog == null) {
			notifyDialog = new AlertDialog.Builder(getActivity()).create();
			notifyDialog.show();
			Window notifyDialogWindow = notifyDialog.getWindow();
			AppUtils.setDialogWidth(notifyDialog, 0.9);
			notifyDialogWindow.setContentView(R.layout.notifion_main);
			notifyCheckBox = (CheckBox) notifyDialogWindow.findViewById(R.id.notifion_yn);
			soundCheckBox = (CheckBox) notifyDialogWindow.findViewById(R.id.noti_sound);
			shakeCheckBox = (CheckBox) notifyDialogWindow.findViewById(R.id.noti_shake);
			cancelText = (TextView) notifyDialogWindow.findViewById(R.id.noti_cancle);
			okText = (TextView) notifyDialogWindow.findViewById(R.id.noti_ok);
			backText = (TextView)notifyDialogWindow.findViewById(R.id.noti_back);	
			
			notifyCheckBox.setChecked(stateArray[0]);
			soundCheckBox.setChecked(stateArray[1]);
			shakeCheckBox.setChecked(stateArray[2]);
			if (!notifyCheckBox.isChecked())
				backText.setVisibility(View.VISIBLE);
			else
				backText.setVisibility(View.GONE);		
			
			// Turning notifications off also unchecks sound and shake, and their click handlers
			// undo any check while notify is off, so neither can be on without it.
			notifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						backText.setVisibility(View.GONE);
					} else {
						backText.setVisibility(View.VISIBLE);
						soundCheckBox.setChecked(false);
						shakeCheckBox.setChecked(false);
					}
				}
			});

			soundCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!notifyCheckBox.isChecked())
						soundCheckBox.setChecked(false);

				}
			});

			shakeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!notifyCheckBox.isChecked()) {
						shakeCheckBox.setChecked(false);
					}
				}
			});
			cancelText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyDialog.dismiss();

				}
			});
			okText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only OK saves the three flags; cancel just dismisses.
					AppUtils.saveNotifySettings(notifyCheckBox.isChecked(), soundCheckBox.isChecked(), shakeCheckBox.isChecked());
					notifyDialog.dismiss();
				}
			});
		} else {
			notifyCheckBox.setChecked(stateArray[0]);
			soundCheckBox.setChecked(stateArray[1]);
			shakeCheckBox.setChecked(stateArray[2]);
			notifyDialog.show();
		}
	}
/**********************************************重连提示******************************************************/
	private void showReconnectDialog() {
		// The single button clears the list, sets status 3, drops any live price socket, then
		// opens a new one and restarts the 10 s timer, so the prompt can come back until valid
		// prices arrive.
		final AlertDialog reconnectDialog = new AlertDialog.Builder(this.getActivity())
		.setTitle(R.string.MyApplication02)
		.setMessage(R.string.onlineAgain)
		.setPositiveButton(R.string.AppException03, new  DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,  int which) {
				priceLists.clear();
				priceAdapter.notifyDataSetChanged();
				dialog.cancel();
				AppUtils.setStatus(3);
				if(priceSocket != null && priceSocket.isConnected()) {
					priceSocket.disconnect();
				}
				connectPriceSocket();
				startPriceTimer();
			}
		})
		.create();
		reconnectDialog.setCancelable(false);
		reconnectDialog.setCanceledOnTouchOutside(false);
		reconnectDialog.show();
		AppUtils.setDialogWidth(reconnectDialog, 0.9);
	}

	/**
	 * Created without a Looper, it binds to the thread that builds the fragment, which is the main
	 * thread; the socket, timer and worker threads post here so that UI changes run on that
	 * thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PRICE_ONLINE_AGAIN: // 重新连接
				showReconnectDialog();
				break;
			// Posted by loadPrices after priceLists has been refilled with valid prices.
			case PRICE_MESSAGE: // 产品信息update
				if(updatingDialog != null && updatingDialog.isShowing()) {
					updatingDialog.dismiss();
				}
				priceAdapter.notifyDataSetChanged();
				AppUtils.setStatus(2);
				break;
			case NOTIFY_LOT_MESSAGE: // 通知手数
				String lotMessage = (String) msg.obj;
				
				// An empty reply falls back to the locally stored presets: every underscore
				// segment except the last is divided by defaultLot, so segments 100 and 500 with
				// defaultLot "100" become rows "1" and "5", and the first row is chosen.
				if (lotMessage.isEmpty()) {
					String storedLots = priceStore.getHandsById(productId);
					lotBuilder.append(storedLots);
					defaultLot = priceStore.getChange(productId);
					String[] lotArray = storedLots.split("_");
					lotList.clear();
					for (int i = 0; i < lotArray.length - 1; i++) {
						LotSettingsBean lotSettingsBean = new LotSettingsBean();
						// The float result passes through String.valueOf, so BigDecimal gets the
						// float's short decimal text; 0.1f becomes "0.1" rather than its binary
						// expansion.
						lotSettingsBean.setAmount(amountFormat.format(new BigDecimal(String.valueOf(Float.parseFloat(lotArray[i]) / Integer.parseInt(defaultLot)))));
						lotSettingsBean.setChoose(false);
						lotSettingsBean.setLot(defaultLot);
						lotList.add(lotSettingsBean);
					}
					((LotSettingsBean) lotList.get(0)).setChoose(true);
				} else {
					// The reply uses the same layout as submit: the first segment is the 1-based
					// chosen index and the rest are amounts, so "2_1_5_10" gives rows 1, 5 and 10
					// with the second chosen.
					lotBuilder.append(lotMessage);
					defaultLot = priceStore.getChange(productId);
					String[] lotArray = lotMessage.split("_");
					lotList.clear();
					for (int i = 1; i < lotArray.length; i++) {
						LotSettingsBean lotSettingsBean = new LotSettingsBean();
						lotSettingsBean.setAmount(lotArray[i]);
						lotSettingsBean.setChoose(false);
						lotSettingsBean.setLot(defaultLot);
						lotList.add(lotSettingsBean);
					}
					// 第一段为默认选中的序号（从1开始）
					try {
						int chooseIndex = Integer.parseInt(lotArray[0]);
						// A non-numeric or out-of-range index throws and is caught below, which
						// leaves every row unchosen.
						if (lotList.get(chooseIndex - 1) != null)
							((LotSettingsBean)lotList.get(chooseIndex - 1)).setChoose(true);
						
					} catch(Exception e) {
						if (loadingDialog.isShowing())
							loadingDialog.dismiss();
					}
					
				}
				if (lotAdapter != null) {
					lotAdapter.notifyDataSetChanged();
				}
				if (loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case SET_LOT_MESSAGE: // 通知修改成功或者失败
				String setLotMessage = (String) msg.obj;
				// "1" means saved, so the dialog closes; "0" keeps it open for another try; any
				// other reply shows nothing.
				if (setLotMessage.equals("1")) {
					lotDialog.dismiss();
					Toast.makeText(getActivity(), getResources().getText(R.string.succeed), Toast.LENGTH_LONG).show();
				} else if (setLotMessage.equals("0")){
					Toast.makeText(getActivity(), getResources().getText(R.string.fail), Toast.LENGTH_LONG).show();
				}
				
				break;
				
			case PRICE_LIST_MESSAGE: // 刷新UI
		
				// Posted by scrollThread once scrolling has stopped, so the list refreshes a
				// single time after the drag.
				priceListTask = new PriceListTask();
				priceListTask.execute("s");
				break;
			   default:
				break;
			}
		}
	};

	/**
	 * Reloads the whole list from the repository instead of patching rows, and starts the 10 s
	 * timer first, so a reconnect prompt follows if priceValid stays false.
	 */
	class PriceRefreshTask extends AsyncTask<String, String,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startPriceTimer();
		}

		@Override
		protected String doInBackground(String... params) {

			// Only the reading runs here: the shown list changes on the main thread, before
			// onPostExecute tells the adapter, and not while refreshPriceLists walks it.
			List freshPrices = dataRepository.getPriceLists();
			handler.post(() -> {
				synchronized (HomeFragment.this) {
					tempList.clear();
					priceLists.clear();
					priceLists.addAll(freshPrices);
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			priceAdapter.notifyDataSetChanged();
			if(updatingDialog != null && updatingDialog.isShowing()) {
				updatingDialog.dismiss();
			}
		
		}
	}
	
	/**
	 * Runs refreshPriceLists on a worker thread and only notifies the adapter if no touch began in
	 * the meantime and delete mode is off.
	 */
	class PriceListTask extends AsyncTask<String, String,String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
	
			refreshPriceLists();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (havePrice && !deleteMode)
				priceAdapter.notifyDataSetChanged();
		}
	}

	// 滚动停止后再刷新价格列表
	Thread scrollThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// Samples the scroll position every 120 ms; two equal consecutive samples mean
			// scrolling has stopped, which restores havePrice and, if a move is pending, posts one
			// PRICE_LIST_MESSAGE. For samples 300, 420, 420 the refresh fires on the third.
			while (running) {
				scrollY = scrollView.getScrollY();
				if (scrollY == lastScrollY) {
					havePrice = true;
				}
				if (scrollY == lastScrollY && scrollPending && !deleteMode) {
					Message msg = new Message();
					msg.what = PRICE_LIST_MESSAGE;
					handler.sendMessage(msg);
					scrollPending = false;
				}
				lastScrollY = scrollY;
				try {
					Thread.sleep(120);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		priceLists = new ArrayList();
		priceUpdated = false;
		dataRepository = new DataRepository(getActivity());
		priceStore = new PriceHandDatabase(getActivity());
		tempList.clear();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_main, null);
		homeView = view;
		ActivityBarUtils.showStatusBar(this, homeView, R.id.rl_title);
		homeSetLayout = (LinearLayout) view.findViewById(R.id.home_set);
		productSetLayout = (LinearLayout) view.findViewById(R.id.product_set);
		accountText = (TextView) view.findViewById(R.id.home_acount);
		priceListView = (ListView) view.findViewById(R.id.home_listview);
		scrollView = (HomeScrollView) view.findViewById(R.id.home_scroll);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Reads three booleans from getArguments, so the fragment must be created with an
		// arguments bundle.
		userType = AppUtils.getUserType();
		startFlag = getArguments().getBoolean("isStart");
		showProducts = getArguments().getBoolean("isShow");
		dialogMode = getArguments().getBoolean("isDialog");
		priceValid = true;
		accountText.setText(AppUtils.getAccount());
		priceAdapter = new PriceListAdapter(getActivity(), priceLists);
		priceListView.setAdapter(priceAdapter);
		// Outside dialog mode, stored prices are shown at once, before any socket data arrives.
		if(!dialogMode) {
			priceLists.clear();
			priceLists.addAll(dataRepository.getPriceLists());
			if (priceLists.size() > 0) {
				if (priceAdapter != null) {
					priceAdapter.notifyDataSetChanged();
				}
			}
		}
		
		priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// position indexes priceLists directly, because that same list backs the
					// adapter.
					Intent intent = new Intent(getActivity(), SellandBuyActivity.class);
					intent.putExtra("nameid", ((PriceList) priceLists.get(position)).getPricelistId());
					intent.putExtra("nameen", ((PriceList) priceLists.get(position)).getPricelistName());
					startActivity(intent);
					
			}
		});

		// Returns false so the scroll view still handles the touch; the first move starts the
		// polling thread, and isAlive keeps later moves from starting it again while it runs.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					havePrice = false;
					break;
				case MotionEvent.ACTION_MOVE:
					havePrice = false;
					scrollPending = true;
					if (!scrollThread.isAlive())
						scrollThread.start();
					break;
				}
				return false;
			}
		});
		
		if (dialogMode) {
			startPriceTimer();
		}
		homeSetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHomeSettings();
				
			}
		});
		productSetLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ProductFragmentActivity.class);
				// Request code 909 is matched in onActivityResult.
				startActivityForResult(intent, 909);
			}
		});
	
		// Prices count as invalid until the socket delivers a payload that passes checkPrice.
		if (startFlag) {
			priceValid = false;
			connectPriceSocket();
		}
		// Registered on every onCreateView and unregistered in onDestroyView, which keeps the two
		// calls paired.
		registerPriceReceiver();
		return homeView;
	}
	/**
	 * The popup is built once and reused, and both size branches give the same size; click
	 * listeners are reattached on every show, and the customer entry appears only for a "SALES"
	 * user with showProducts.
	 */
	public void showHomeSettings() {
		if (null == popupWindow) {
			inflater = LayoutInflater.from(getActivity());
			popupView = inflater.inflate(R.layout.home_set_pop, null);
			if (showProducts && "SALES".equals(userType)) {
				popupWindow = new PopupWindow(popupView, AppUtils.dpToPx(getActivity(), 125.0f), AppUtils.dpToPx(getActivity(), 183.0f));
			} else {
				popupWindow = new PopupWindow(popupView, AppUtils.dpToPx(getActivity(), 125.0f), AppUtils.dpToPx(getActivity(), 183.0f));
			}
			popupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.spn_chose_no));
			popupWindow.setAnimationStyle(R.style.popwin_anim_style);
		}
		if (showProducts && "SALES".equals(userType)) {
			LinearLayout customerSet = (LinearLayout) popupView.findViewById(R.id.homeset_cust);
			customerSet.setVisibility(View.VISIBLE);
			customerSet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					customerListener.onCustomerSelected(HomeFragment.this);
				}
			});
		}
		TextView notiText = (TextView) popupView.findViewById(R.id.homeset_noti);
		TextView outText = (TextView) popupView.findViewById(R.id.homeset_out);
		TextView lotSettingsText = (TextView) popupView.findViewById(R.id.tv_lot_settings);
		TextView closeTradeText = (TextView) popupView.findViewById(R.id.tv_close_trade);
		// Focusable and outside-touchable are set after showing, and update() applies them to the
		// window already on screen.
		popupWindow.showAsDropDown(homeSetLayout, 0, 0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		notiText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showNotifyDialog();

			}
		});
		outText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showExitDialog();
			}
		});
		lotSettingsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				// The product list is rebuilt on each open, and the first product is selected
				// before connecting because the socket's onConnect requests lots for productId.
				productList = new ArrayList();
				productList.clear();
				
				productList.addAll(dataRepository.getProducts());
				
				if(productList.size() > 0) {
					productId = ((ProductSelect)productList.get(0)).getProductId();
					showLotDialog();
					connectLotSocket();
				} else {
					Toast.makeText(getActivity(), getResources().getText(R.string.Nodata), Toast.LENGTH_LONG).show();
				}
			}
		});

		closeTradeText.setOnClickListener(this::openClosedTrades);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when the product screen returns 808 for request 909.
		if (resultCode == 808 && requestCode == 909) {
			// 修改交易商品
			priceLists.clear();
			priceLists.addAll(dataRepository.getPriceLists());
			if (priceLists.size() > 0) {
				if (priceAdapter != null) {
					priceAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(priceReceiver);
	}

	/**
	 * Ends the scroll polling thread; it lives as long as the fragment, as the view built in
	 * onCreate does.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		running = false;
	}

	/**
	 * Moves loadPrices off the socket callback thread; results reach the UI through the handler.
	 */
	class PriceLoadTask extends AsyncTask<String, String,String>{
		
		@Override
		protected String doInBackground(String... params) {
			loadPrices();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}

	}
	
	/**
	 * Validates, stores and timestamps the payload, then disconnects the price socket, so each
	 * connection yields one snapshot and later updates come from broadcasts. Only valid data
	 * refills priceLists and posts PRICE_MESSAGE; otherwise the list is emptied and the timer's
	 * prompt follows.
	 */
	public void loadPrices(){
		priceValid = dataRepository.checkPrice(priceJson);
		new StringBuilder().append("getPrice: >>>>>=HomeFragment   截断后的价格 ").append(priceJson.toString());
		dataRepository.storePrices(priceJson);
		try {
			// A payload without PriceTime is logged and skipped here, after the prices have
			// already been stored.
			dataRepository.savePriceTime(priceJson.getString("PriceTime"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(priceSocket != null && priceSocket.isConnected()) {
			priceSocket.disconnect();
		}
		// The shown list changes on the main thread, not while refreshPriceLists walks it, and the
		// adapter is told even when invalid prices leave it empty.
		List freshPrices = priceValid ? dataRepository.getPriceLists() : new ArrayList();
		handler.post(() -> {
			synchronized (HomeFragment.this) {
				priceLists.clear();
				priceLists.addAll(freshPrices);
			}
			priceAdapter.notifyDataSetChanged();
		});
		if(priceValid){
			priceUpdated = true;
			Message message = new Message();
			message.what = PRICE_MESSAGE;
			handler.sendMessage(message);
		}
	}
	
	/**
	 * Registered as not exported: only the app's own services send these actions.
	 */
	private void registerPriceReceiver(){
		priceReceiver=new PriceReceiver();
		IntentFilter intentFilter = new IntentFilter();  
	    intentFilter.addAction("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION");
	    intentFilter.addAction("com.galrarel.androidtrade.action.PRICE_LOW_ACTION");
		ContextCompat.registerReceiver(getActivity(), priceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}


	// 刷新ListView的价格
	private synchronized void refreshPriceLists() {
		for (int i = 0; i < priceLists.size(); i++) {
			PriceList data = dataRepository.getPriceList(((PriceList) priceLists.get(i)).getPricelistName());
			((PriceList) priceLists.get(i)).setPricelistBuy1(data.getPricelistBuy1());
			((PriceList) priceLists.get(i)).setPricelistBuy2(data.getPricelistBuy2());
			((PriceList) priceLists.get(i)).setPricelistBuy3(data.getPricelistBuy3());
			((PriceList) priceLists.get(i)).setPriceBuyColor(data.getPriceBuyColor());
			((PriceList) priceLists.get(i)).setPricelistSell1(data.getPricelistSell1());
			((PriceList) priceLists.get(i)).setPricelistSell2(data.getPricelistSell2());
			((PriceList) priceLists.get(i)).setPricelistSell3(data.getPricelistSell3());
			((PriceList) priceLists.get(i)).setPriceSellColor(data.getPriceSellColor());
			((PriceList) priceLists.get(i)).setActive(data.getActive());
		}
	}
	
	/**
	 * PRICE_CHANGED is handled only while prices are valid, the fragment is resumed and not being
	 * removed; priceUpdated is still set when a refresh is skipped for touch or delete mode.
	 * PRICE_LOW only reloads in dialog mode.
	 */
	class PriceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(priceValid && !paused && !isRemoving() && intent.getAction().equals("com.galrarel.androidtrade.action.PRICE_CHANGED_ACTION")) { //价格更新
				if (havePrice && !deleteMode) {
					priceListTask = new PriceListTask();
					priceListTask.execute("s");
				}
				priceUpdated = true;
				if(updatingDialog != null && updatingDialog.isShowing()) {
					updatingDialog.dismiss();
				}
			} else if (!paused && !isRemoving() && intent.getAction().equals("com.galrarel.androidtrade.action.PRICE_LOW_ACTION")) {             // 价格跟不上
				priceLowFlag = true;
				if(dialogMode) {
					new PriceRefreshTask().execute("homeDialog");
				}
			}
		}
	}
	
	/**
	 * Saves the raw item payload through priceStore and then closes its database.
	 */
	private void cachePrice(String priceStr){
		priceStore.replacePriceHands(priceStr);
		priceStore.closeDatabase();
	}
	
	volatile boolean running = true;
	int scrollY = 0;
	int lastScrollY = 0;
	boolean scrollPending = false;
	
	

	/**
	 * A worker thread waits 600 ms, caches the item payload, then requests prices only if the
	 * socket is still connected; any exception is swallowed.
	 */
	private void sendInitAfterDelay(){
		new Thread(new Runnable() {
			public void run() {
				try {
			
					Thread.sleep(600);
					cachePrice(priceMessage);
					if (priceSocket != null && priceSocket.isConnected()) {
						// 请求价格
						priceSocket.send("{\"PATH\":\"INIT\",\"COMMAND\":\"PRICE\",\"ACCOUNT\":\"" + AppUtils.getAccount() + "\"}");
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	private Timer priceTimer;
	View homeView;
	private boolean priceUpdated;	
	
	
	
	
	/**
	 * Distinct what codes for the handler's switch; they only need to differ from each other and
	 * from 0.
	 */
	private static final int PRICE_MESSAGE = 0x106;
	private static final int PRICE_ONLINE_AGAIN = 0x1220;
	private static final int PRICE_LIST_MESSAGE = 0x105;
	private static final int SET_LOT_MESSAGE = 0x200;
	private static final int NOTIFY_LOT_MESSAGE = 0x201;
	/**
	 * Latest PRICE object, written on the socket thread and read by PriceLoadTask.
	 */
	JSONObject priceJson;
}
