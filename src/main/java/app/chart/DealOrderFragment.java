/*
 * Shows today's deal orders for the user, fetched over a WebSocket into an expandable list. onCreate
 * completes the request with the user id and creates the client; onCreateView starts the timeout dialog,
 * connects and binds the adapter to the shared orders list. onConnect sends the request, and each
 * text reply is posted to handler with code 4610 and parsed by onDataReceived into
 * DealOrderStorage rows. A 10-second timer disconnects and posts 4640, which opens a retry dialog.
 * While timedOut is set, replies are dropped.
 */
package app.chart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.DealOrderStorage;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import j1.OrderAdapter;
import app.db.DataRepository;
import common.AppUtils;
import dialog.LoadingDialog;
import http.HttpHeader;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealOrderFragment extends Fragment {

	public TextView timeView = null;
	private LoadingDialog progressDialog;
	Timer timer;
	private ExpandableListView orderListView;
	List orders;
	private TextView emptyView;
	private TextView userIdView;
	private OrderAdapter orderAdapter;
	private Dialog errorDialog;
	WebSocketClient webSocket;
	/**
	 * Set by the timer when the dialog is still showing after 10 seconds. It is cleared in onCreate and
	 * by the retry button.
	 */
	private boolean timedOut = false;
	
	private DataRepository productNameResolver;

	/**
	 * Incomplete JSON until onCreate appends the user id and the closing brace; for user 1001 it ends
	 * with "ACCOUNT":"1001"}. It is only sent from onConnect.
	 */
	String requestPrefix = "{\"PATH\":\"ORDER\"," +
	 							"\"COMMAND\":\"TODAYDEALORDER\"," +
	 							"\"ACCOUNT\":\"";
	/**
	 * Dispatches on what: 4610 hands obj to onDataReceived, 4645 refreshes the adapter, and 4640
	 * shows the retry dialog.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		   if (msg.what==4610) {
				onDataReceived(msg.obj.toString());
			}
		   if(msg.what ==4645){
			   orderAdapter.notifyDataSetChanged();
		   }
		   if(msg.what ==4640){
			   showErrorDialog();
		   }
		}

	};
	private boolean paused=false;
	
	/**
	 * Reuses one LoadingDialog and starts a new Timer on every call, including each retry. If no
	 * reply has dismissed the dialog after 10 seconds, the timer disconnects, sets timedOut and
	 * posts 4640.
	 */
	private void showUpdatingDialog() {
		if(progressDialog ==null)
		progressDialog = new LoadingDialog(getActivity(),0,getResources().getString(R.string.updata_price));
	    progressDialog.show();
	    timer  =new Timer();
	    timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				if(progressDialog.isShowing()){
					
					if(webSocket!=null){
						webSocket.disconnect();
					}
					timedOut = true;
					Message message =new Message();
					message.what =4640;
				    progressDialog.dismiss();
					handler.sendMessage(message);
				}
				
				// Cancelling here makes the 10-second schedule run only once.
				timer.cancel();
			}
		}, 10000, 10000);
	}
	
	/**
	 * Takes JSON array text and appends one DealOrderStorage per element. ProductId is turned into
	 * a name by productNameResolver, and BuySell "1" maps to the buy string while anything else
	 * maps to sell. A JSON error stops the loop, and rows added before it are kept.
	 */
	private void parseOrders(String message) {
		try {

			JSONArray jsonArray = new JSONArray(message);

			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject obj = jsonArray.getJSONObject(j);
				
				DealOrderStorage storage = new DealOrderStorage();
				
				storage.setOrderNo(obj.getString("OrderNo"));
				
				String product = productNameResolver.getProductName(String.valueOf(obj.getInt("ProductId")));
				
				storage.setProduct(product.isEmpty()?"":product);
				storage.setSellbuy(obj.getString("BuySell"));
				storage.setSellbuyName(obj.getString("BuySell").equals("1")?getActivity().getResources().getString(R.string.buy):getActivity().getResources().getString(R.string.sell));
				storage.setDecimalFormat(obj.getInt("DecimalFormat"));
				storage.setDealPrice(obj.getString("DealPrice"));
				storage.setAmountOrigin(obj.getString("AmountOrigin"));
				storage.setLotsOrigin(obj.getString("LotsOrigin"));
				storage.setCommission(obj.getString("Commission"));
				storage.setInputDate(obj.getString("InputDate"));
				storage.setInputUser(obj.getString("InputUser"));

				orders.add(storage);
			}

		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the client and listener but does not connect; onCreateView and the retry button call connect.
	 * The request goes out on every connect, so each retry asks for the full list again.
	 */
	private void connectSocket() {

		try {

			List headerList = Arrays.asList(new HttpHeader("Cookie1", "session=" + AppUtils.getLoginInfo()[2]));

			webSocket = new WebSocketClient(URI.create(AppUtils.getSocketUrl()  + AppUtils.getSocketParams()),
					new WebSocketClient.Listener() {
						@Override
						public void onConnect() {
							webSocket.send(requestPrefix);
						}

						@Override
						public void onMessage(String message) {

							// replies arriving after the timeout are ignored
							if(!timedOut){
								
								Message mes = new Message();
								mes.obj =message;
								mes.what =4610;
								handler.sendMessage(mes);
							}
						}

						@Override
						public void onMessage(byte[] data) {
						}

						@Override
						public void onDisconnect(int code, String reason) {

						}

						@Override
						public void onError(Exception error) {}
					}, headerList);
		} catch (Exception e) {}
	}
	/**
	 * The positive button clears timedOut, reconnects the existing client and starts a new
	 * timeout. The negative button only closes the dialog and leaves the list as it is.
	 */
	private void showErrorDialog() {
		errorDialog = new AlertDialog.Builder(getActivity())
		.setMessage(R.string.no_client)
		.setPositiveButton(R.string.AppException03,
    	   new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
        	  dialog.cancel();
        	  timedOut = false;
        	   webSocket.connect();
        	  showUpdatingDialog();
           }
       })
       .setNegativeButton(R.string.AppException04,
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.cancel();
              }
          })
          .create();
			errorDialog.setCanceledOnTouchOutside(false); 
			errorDialog.show();
			AppUtils.setDialogWidth(errorDialog, 0.9);
	}
	@Override
	public void onPause() {
		super.onPause();
		paused =true;
		
	}
	@Override
	public void onResume() {
		super.onResume();
		paused =false;
		System.out.println("----message0000--------------->");
	}
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	/**
	 * Dismisses the dialog first, so the pending timer finds it hidden and does nothing. Each reply
	 * holds the whole list, so it replaces the rows shown. The message field may arrive as a string
	 * holding an array or as a real array; both are handed to parseOrders as array text. An empty
	 * string, or any other shape, adds nothing. emptyView is shown whenever orders is empty.
	 */
	public void onDataReceived(String message) {
		 if(progressDialog.isShowing())
	        	progressDialog.dismiss();

		System.out.println("getData()");
		try {
			JSONObject jsonObject = new JSONObject(message);
			orders.clear();
			// 判断页面是否是空
			if (!message.contains(",\"message\":\"\"")) {
				// These checks test the raw text, so they depend on no space around the comma and
				// colon: ,"message":"[{ selects the string branch and ,"message":[{ selects the
				// array branch.
				if (message.contains(",\"message\":\"[{")) {
					System.out.println("getData(1111111)");
					parseOrders(jsonObject.getString("message"));
				} else if (message.contains(",\"message\":[{")) {
					 System.out.println("getData(2222222)");
				     parseOrders(jsonObject.getJSONArray("message").toString());
				}

			}
			if(orders.isEmpty()){
				emptyView.setVisibility(View.VISIBLE);
			}else{
				emptyView.setVisibility(View.GONE);
			}
			orderAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timedOut = false;
		
		requestPrefix += AppUtils.getUserId()+ "\"}";
		orders = new ArrayList();
		
		productNameResolver = new DataRepository(getActivity());

		connectSocket();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.order_main, null);
		
		ActivityBarUtils.showStatusBar(this, rootView, R.id.tv_title);
		
		 showUpdatingDialog();
		 System.out.println("------------storgment------------");
		timeView = (TextView) rootView.findViewById(R.id.app_time);
		userIdView = (TextView) rootView.findViewById(R.id.user_id);
		emptyView = (TextView) rootView.findViewById(R.id.order_no);
		userIdView.setText(AppUtils.getUserId());
		webSocket.connect();
		orderListView = (ExpandableListView) rootView.findViewById(R.id.storage_eplist);
		orderAdapter = new OrderAdapter(getActivity(),orders);

		orderListView.setAdapter(orderAdapter);
		orderListView.setGroupIndicator(null);
		return rootView;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(webSocket!=null && webSocket.isConnected())
			webSocket.disconnect();
		// The timeout and its dialog end with the view; onCreateView starts them again.
		timer.cancel();
		progressDialog.dismiss();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		
		super.onHiddenChanged(hidden);
		
		if(hidden){
			if(errorDialog!=null&&errorDialog.isShowing()){
				errorDialog.cancel();
			}
		}
	}
}
