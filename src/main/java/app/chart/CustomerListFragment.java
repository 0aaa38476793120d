/*
 * Shows a paged list of customer accounts fetched over a WebSocket and lets the user pick one as
 * the selected account. onCreate builds the page-1 request and shows a loading dialog. onCreateView inflates the
 * view, wires the search, settings and list listeners, and opens the socket, whose onConnect sends
 * whatever requestJson holds. Each text reply is posted to handler, parsed by handleCustomerList,
 * appended to the shared customers list, and then handler refreshes the adapter. Reaching the
 * list end rebuilds requestJson with pageIndex and sends it or reconnects; an empty page turns
 * load-more off.
 */
package app.chart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.SearchActivity;
import com.galrarel.androidtrade.bean.Customer;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.view.CustomListView;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import j1.CustomerAdapter;
import common.AppUtils;
import dialog.LoadingDialog;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerListFragment extends Fragment{
	
	private View rootView;
	private TextView notiBackView ;
	private LinearLayout searchLayout;
	private LinearLayout settingLayout;
	private PopupWindow popupWindow;
	private View popupContentView;
	private LayoutInflater layoutInflater;
	
	private DecimalFormat priceFormat;
	private CustomListView customerListView;
	private CustomerAdapter customerAdapter;
	private List<Customer> customers;
	private String requestJson;
	private WebSocketClient webSocket;
	/**
	 * Page number for the next load-more request. handleCustomerList increments it after every
	 * non-empty page, so it is 2 once the first page has arrived. onCreate's first request always asks
	 * for page 1 regardless of this value.
	 */
	private int pageIndex = 1;
	/**
	 * Set once the server returns an empty page.
	 */
	private boolean lastPageReached = false ;
	private LoadingDialog loadingDialog;
	private Timer refreshTimer;
	/**
	 * Read once in onCreate. It is sent as ACCOUNT in every request, and clicking the row whose account
	 * equals it does nothing.
	 */
	private String accountNo;
	
	private CheckBox notifyEnabledBox;
	private CheckBox notifySoundBox;
	private CheckBox notifyShakeBox;
	private TextView notiCancelView;
	private TextView notiOkView;
	private AlertDialog notifyDialog= null;
	/**
	 * Told which account was chosen. The click handler calls it directly, so it must be set before
	 * the user taps a row.
	 */
	private OnAccountSelectedListener listener;
	
/**
 * 	Fragment界面回调的接口
 * 
 */
	public  interface OnAccountSelectedListener {
		public void onAccountSelected(CustomerListFragment fragment, String accountNo);
	}
	public void setOnAccountSelectedListener(OnAccountSelectedListener listener) {
		this.listener = listener;
	}

    /**
     * Creates a new client for the CUSTOMERSUMMARY path and connects it, closing and replacing any
     * previous webSocket. onConnect sends requestJson as it is at connect time, which is either onCreate's page-1
     * request or the one onLoad built last. Exceptions during creation or connect are swallowed,
     * and the list is left unchanged.
     */
    private void connectWebSocket() {
    	try {
    		if (webSocket != null) {
    			webSocket.disconnect();
    		}
			webSocket = new WebSocketClient(URI.create(AppUtils.getSocketUrl() + "/CUSTOMERSUMMARY" + AppUtils.getSocketParams()),new WebSocketClient.Listener() {
                 @Override
                 public void onConnect() {
                 	webSocket.send(requestJson);
                 }
                 @Override
                 public void onMessage(String message) {
                 	// Every text reply is treated as the next page; nothing matches a reply to the
                 	// request it answers. It is parsed on the main thread, where the list reads customers.
                 	handler.post(() -> handleCustomerList(message));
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
             webSocket.connect();
		} catch (Exception e) {
		}
    }
	
	
	
	/**
	 * Shows the loading dialog and arms a timer whose first run is 10 seconds later. If a page has
	 * not already dismissed the dialog through handler, the timer dismisses it then.
	 */
	private void showLoadingDialog() {
		loadingDialog= new LoadingDialog(getActivity(),0,getResources().getString(R.string.loadding));
		loadingDialog.show();
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			
			public void run() {
				if(!BaseActivity.enabled){
					new Message().what = 4640;
					if(loadingDialog.isShowing())
						loadingDialog.dismiss();
				}
				if(loadingDialog.isShowing())
					loadingDialog.dismiss();
				// Cancelling inside run ends the 10-second repeat, so the task runs only once.
				refreshTimer.cancel();
			}
		}, 10000, 10000);
	}
	
	/**
	 * 	设置界面点击退出按钮弹出的对话框
	 * 
	 */
	private void showExitDialog() {
		Dialog exitDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_out)
    	.setPositiveButton(R.string.AppException03,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
					dialog.cancel();
				}
			})
			.setNegativeButton(R.string.AppException04,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
	    // Back and outside touches cannot close the dialog, so the user must choose one of its two
	    // buttons.
	    exitDialog.setCanceledOnTouchOutside(false);
	    exitDialog.setCancelable(false);
	    exitDialog.show();
	    AppUtils.setDialogWidth(exitDialog, 0.9);
	}

	/**
	 * Builds the notification settings dialog on first use and reuses it afterwards. Each opening
	 * loads the three boxes from AppUtils.getNotifySettings: index 0 is the master switch, 1 is
	 * sound and 2 is shake. Changes are saved only by OK; Cancel just dismisses, and the next
	 * opening restores the stored values.
	 */
	private void showNotifySettingsDialog() {
		boolean[] storedSettings = AppUtils.getNotifySettings() ;
		
		if(notifyDialog == null){
			notifyDialog = new AlertDialog.Builder(getActivity()).create();
			// show comes before setContentView so that the custom layout set on the window
			// replaces the dialog's default content before the views are looked up.
			notifyDialog.show() ;
			Window window = notifyDialog.getWindow() ;
			AppUtils.setDialogWidth(notifyDialog, 0.9) ;
			window.setContentView(R.layout.notifion_main);
			notifyEnabledBox = (CheckBox) window.findViewById(R.id.notifion_yn);
			notifySoundBox = (CheckBox) window.findViewById(R.id.noti_sound);
			notifyShakeBox = (CheckBox) window.findViewById(R.id.noti_shake);
			notiCancelView = (TextView) window.findViewById(R.id.noti_cancle);
			notiOkView = (TextView) window.findViewById(R.id.noti_ok);		
			notiBackView = (TextView) window.findViewById(R.id.noti_back) ;
			
			notifyEnabledBox.setChecked(storedSettings[0]);
			notifySoundBox.setChecked(storedSettings[1]);
			notifyShakeBox.setChecked(storedSettings[2]);
			
			// notiBackView is visible exactly when the master box is unchecked, the same rule the
			// change listener below keeps.
			if(!notifyEnabledBox.isChecked()){
				notiBackView.setVisibility(View.VISIBLE);
			}else{
				notiBackView.setVisibility(View.GONE);
			}
			notifyEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						notiBackView.setVisibility(View.GONE);
					}else{
						notiBackView.setVisibility(View.VISIBLE);
						notifySoundBox.setChecked(false) ;
						notifyShakeBox.setChecked(false) ;
					}
				}
			});
			
			notifySoundBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!notifyEnabledBox.isChecked()){
						notifySoundBox.setChecked(false) ;
					}
				}
			});
			notifyShakeBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!notifyEnabledBox.isChecked()){
						notifyShakeBox.setChecked(false) ;
					}
				}
			});
			notiCancelView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					notifyDialog.dismiss();
				}

			});

			notiOkView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The three current checked states are persisted only here.
					notifyDialog.dismiss();		
					AppUtils.saveNotifySettings(notifyEnabledBox.isChecked(), notifySoundBox.isChecked(), notifyShakeBox.isChecked());
				}
		
			});
		}else{
			// The change listener is attached now, so setting box 0 to false may first clear the
			// other two. The next two lines then set them from storedSettings anyway, so the dialog ends up
			// showing exactly the stored values.
			notifyEnabledBox.setChecked(storedSettings[0]);
			notifySoundBox.setChecked(storedSettings[1]);
			notifyShakeBox.setChecked(storedSettings[2]);
			notifyDialog.show() ;
		}
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		customers = new ArrayList();
		// "#0.00" keeps at least one integer digit and exactly two decimals, so a NetEquity of
		// "1234.5" is shown as "1234.50" and "0.127" as "0.13".
		priceFormat  = new DecimalFormat("#0.00");
		
		accountNo = AppUtils.getAccount();
		// ACCOUNTFROM and ACCOUNTTO cover the whole nine-digit range and PAGESIZE is 15. Only
		// PAGEINDEX differs from the requests onLoad builds.
		requestJson = "{\"PATH\":\"CUSTOMERSUMMARY\"," +
							"\"COMMAND\":\"GETACCOUNTLIST\"," +
							"\"ACCOUNT\":\""+accountNo+"\"," +
							"\"ACCOUNTFROM\":\"000000000\"," +
							"\"ACCOUNTTO\":\"999999999\"," +
							"\"PAGEINDEX\":\"1\"," +
							"\"PAGESIZE\":\"15\"" +
							"}";
					
		showLoadingDialog();	
	}


	/**
	 * Creates the popup on first use and reuses it, showing it below settingLayout. Both entries
	 * dismiss the popup before opening the notification dialog or the exit dialog. The click
	 * listeners are attached again on every call, replacing the previous ones.
	 */
	public void showSettingsPopup() {
		if(popupWindow==null){
			layoutInflater = LayoutInflater.from(getActivity());
			 popupContentView = layoutInflater.inflate(R.layout.cust_set_pop, null);
			
				    // The size is 125 by 91 dp, converted to pixels by AppUtils.dp2px.
				    popupWindow = new PopupWindow(
				    		popupContentView, AppUtils
							.dp2px(getActivity(), 125), AppUtils
							.dp2px(getActivity(), 91));
					popupWindow.setBackgroundDrawable(getActivity().getResources()
							.getDrawable(R.drawable.spn_chose_no));
					
					popupWindow.setAnimationStyle(R.style.popwin_anim_style);
			}
			
		
		TextView notiView =(TextView) popupContentView.findViewById(R.id.custset_noti);
		TextView outView =(TextView) popupContentView.findViewById(R.id.custset_out);
		
		popupWindow.showAsDropDown(settingLayout,0,0);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// update() applies the focus and outside-touch flags, which were set after showAsDropDown,
		// to the window that is already showing.
		popupWindow.update();
		
		notiView.setOnClickListener(new View.OnClickListener() {
			@Override
			 public void onClick(View v) {
				popupWindow.dismiss();	
				showNotifySettingsDialog();
			   }
			});
		outView.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
					 popupWindow.dismiss();
			    	 showExitDialog();
			 }
			});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.customer_list, null);
		ActivityBarUtils.showStatusBar(this, rootView, R.id.rl_title);
		
		settingLayout = (LinearLayout) rootView.findViewById(R.id.cust_set);
		searchLayout = (LinearLayout) rootView.findViewById(R.id.cust_serch);
		customerListView = (CustomListView) rootView.findViewById(R.id.customerList);
		
		// The adapter gets the customers list that handleCustomerList appends to; new rows appear
		// when handler calls notifyDataSetChanged.
		customerAdapter = new CustomerAdapter(getActivity(),customers);
		customerListView.setAdapter(customerAdapter);
		
		searchLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent =new Intent(getActivity(),SearchActivity.class);
				    startActivity(intent);
				}
		});
		
		settingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettingsPopup();
			}
	    });
		
		customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// A click is ignored when it lands on the header or on the footer one past the last
			// customer, e.g. position 16 with 15 customers, or when the row's account equals
			// accountNo. Otherwise the account is stored, its IsGroup value copied to
			// TradeStatic.isgroup and the listener told.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// position 0 is the list header, so items are offset by one
				if(position==0||(position-1==customers.size())||(customers.get(position-1).getAccount().equals(accountNo))){
					
				}else{
		           AppUtils.setSelectedAccount(customers.get(position-1).getAccount()); 
		           
		           TradeStatic.isgroup = customers.get(position-1).getIsGroup();
		           listener.onAccountSelected(CustomerListFragment.this, customers.get(position-1).getAccount());	
				}
			}
		});
		// Rebuilds requestJson for the current pageIndex. It sends the request over an open
		// socket, or creates a new one whose onConnect sends the same request. For example, after
		// two pages have arrived pageIndex is 3, so PAGEINDEX "3" is requested.
		customerListView.setOnLoadListener(new CustomListView.OnLoadListener() {

			@Override
			public void onLoad() {
				
				requestJson = "{\"PATH\":\"CUSTOMERSUMMARY\"," +
						"\"COMMAND\":\"GETACCOUNTLIST\"," +
						"\"ACCOUNT\":\""+accountNo+"\"," +
						"\"ACCOUNTFROM\":\"000000000\"," +
						"\"ACCOUNTTO\":\"999999999\"," +
						"\"PAGEINDEX\":\""+String.valueOf(pageIndex)+"\"," +
						"\"PAGESIZE\":\"15\"" +
						"}";
				
				if(webSocket!=null&&webSocket.isConnected()){
					webSocket.send(requestJson);
				}else{
					connectWebSocket();
				}
				
			}
		});
		connectWebSocket();
		
 		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the socket that onCreateView opened; a new view opens a new one.
		if (webSocket != null) {
			webSocket.disconnect();
		}
	}
	
	
	/**
	 * Applies a parsed page to the list. arg1 2 means an empty page: it turns off load-more and
	 * sets lastPageReached. Every message dismisses the loading dialog, refreshes the adapter and ends the
	 * list's loading state.
	 */
	public Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.arg1 == 2){
				customerListView.setCanLoadMore(false);
				lastPageReached = true;
			}

			loadingDialog.dismiss();
			customerAdapter.notifyDataSetChanged();
			customerListView.onLoadComplete() ;
		};
	};

	/**
	 * Parses the reply's "message" array and appends one Customer per element. ProductType "1"
	 * gets the foreign_exchange string and any other value the metal string, and NetEquity is
	 * reformatted to two decimals. A non-empty page posts arg1 1 and advances pageIndex; an empty
	 * page posts arg1 2. On malformed JSON or a missing field the error is printed, rows parsed
	 * before it stay in the list, and no message is posted.
	 */
	private void handleCustomerList(String message) {
		try {
			JSONObject jsonObject = new JSONObject(message);
			
			JSONArray jsonArray =jsonObject.getJSONArray("message");
			if (jsonArray.length() >0) {
				
				for (int i = 0; i < jsonArray.length(); i++) {
					Customer customer =new Customer();
					JSONObject obj = jsonArray.getJSONObject(i);
					customer.setAccount(obj.getString("ac_no"));
					customer.setUserName(obj.getString("Name"));
					String productType = obj.getString("ProductType");
					customer.setProduct(productType.equals("1")?getResources().getString(R.string.foreign_exchange):getResources().getString(R.string.metal));
					customer.setMarketPL(obj.getString("MarketPL"));
					
					String netEquity = obj.getString("NetEquity");
					
					customer.setAssetValue(String.valueOf(priceFormat.format(Double.parseDouble(netEquity))));
					customer.setIsGroup(obj.getString("IsGroup"));
					customers.add(customer);
				}
				
				Message handleMessage = handler.obtainMessage();
				handleMessage.arg1 = 1;
				handler.sendMessage(handleMessage);
				// pageIndex advances only for a non-empty page, so an empty page leaves the next
				// request unchanged.
				pageIndex++;
			}else {
				
				Message handleMessage = handler.obtainMessage();
				handleMessage.arg1 =2;
				handler.sendMessage(handleMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
