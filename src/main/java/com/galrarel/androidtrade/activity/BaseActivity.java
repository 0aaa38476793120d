/*
 * Hosts a trading screen: a content frame above a bottom bar of radio buttons, with one page
 * object per bar button. A bar click opens a transaction through fragmentManager, calls
 * detachFragments on every page created so far, and then adds or re-shows the chosen page. If
 * networkAvailable or connected is false, the no-network page is shown instead. The userType
 * string chooses what the home slot holds: a customer-list page for "SALES" (footer hidden) or a
 * home page otherwise (footer visible). onCustomerSelected, onAccountSelected and switchToClient
 * move between these two modes. Two broadcast receivers change the connection flags and route
 * pages, and onResume runs any switch that was deferred while paused.
 */
package com.galrarel.androidtrade.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.service.ChartRefreshService;
import com.galrarel.androidtrade.service.HomePriceService;
import com.galrarel.androidtrade.service.TimeService;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.AppManager;
import com.galrarel.androidtrade.util.Mylog;

import common.AppUtils;
import app.chart.AccountFragment;
import app.chart.ChartFragment;
import app.chart.CustomerListFragment;
import app.chart.DealOrderFragment;
import app.chart.HomeFragment;
import app.chart.LimitPriceFragment;
import app.chart.NoNetworkFragment;
import app.chart.StorageFragment;
import widget.LoadingDialog3;

/**
 * Acts as the click listener for all six bar buttons. It also receives the customer-list page's
 * account pick (switch to client mode) and the home page's customer callback (switch back to sales
 * mode).
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener, CustomerListFragment.OnAccountSelectedListener, HomeFragment.CustomerListener {
	/**
	 * 记录手机系统的国家代码
	 */
	public static String countryCode = "";
	public static boolean enabled = true;
	/**
	 * 网络是否可用
	 */
	public static boolean networkAvailable = true;
	/**
	 * 为 true 时在 onResume 中切换到会员模式
	 */
	public static boolean clientPending = false;
	/**
	 * Fragment管理器
	 */
	private FragmentManager fragmentManager;
	/**
	 * 重新连接窗口
	 */
	private LoadingDialog3 reconnectDialog;
	/**
	 * 连接状态
	 */
	boolean connected = true;
	/**
	 * 重连成功后在 onResume 中加载首页
	 */
	boolean pendingHomeClick = false;
    /**
     * Both intents are kept so that onDestroy and the logout dialogs can stop the same services.
     * Each stays null until startTimeService or startHomePriceService has run.
     */
    public Intent timeServiceIntent = null, homePriceIntent = null;
	/** 
	 * 登录后获取的会员或是客服标志 CLIENT  SALES
	 */
	private String userType = "";
	/**
	 * 选择的会员ID
	 */
	private String selectedCustomer = "";
	/** 
	 * 当前是否处于暂停状态
	 */
	boolean paused = false;
	
	/**
	 * A single shared transaction field. Each page switch assigns a new one, and
	 * showLimitedPriceFragment queues its steps on whatever transaction onClick opened just before
	 * the call.
	 */
	private FragmentTransaction transaction;
	/**
	 * Static, so setContentLayout adds views to the frame of whichever instance last ran
	 * bindViews.
	 */
	private static FrameLayout contentFrame;
	protected RadioButton homeButton, chartButton, storageButton, accountButton, orderButton, limitedPriceButton;
	private LinearLayout footerLayout; // 底部导航布局

    /**
     * Every page is created lazily and stays null until first needed, which is why detachFragments
     * and the click cases test each one for null.
     */
    protected CustomerListFragment salesFragment;
	protected HomeFragment clientFragment;
	protected ChartFragment chartFragment;
	protected StorageFragment storageFragment;
	protected AccountFragment accountFragment;
	protected DealOrderFragment orderFragment;
	protected NoNetworkFragment offlineFragment;
	protected LimitPriceFragment limitedPriceFragment;
	/**
	 * 退出时记录点击的第一次时间，判断是否点击过2次
	 */
	private long lastBackPress = 0;
	/** 主界面对象 */
    public static BaseActivity instance;

	/**
	 * 点击首页时是否需要重新创建首页界面
	 */
	public boolean homeNeedsRefresh = false;

	/**
	 * 重连界面
	 */
	private void showReconnectDialog() {
		// The dialog is built once and reused on later breaks. Its key listener consumes every
		// back press, and it dismisses only when HomePriceService.priceConnected is true, so back
		// cannot close it while prices are still down.
		if (reconnectDialog == null) {
			reconnectDialog = new LoadingDialog3(this, 0, getResources().getString(R.string.conagain));
			reconnectDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (HomePriceService.priceConnected) {
                            reconnectDialog.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            });
		}
		reconnectDialog.show();
	}

	
	/**
	 * Must run before showInitialFragment, which checks homeButton, and before getHomeFragment,
	 * which changes footerLayout visibility.
	 */
	private void bindViews() {
		contentFrame = findViewById(R.id.content);
		homeButton = findViewById(R.id.radioButton_home1);
		chartButton = findViewById(R.id.radioButton_chart1);
		storageButton = findViewById(R.id.radioButton_storage1);
		accountButton = findViewById(R.id.radioButton_account1);
		orderButton = findViewById(R.id.radioButton_order);
		limitedPriceButton = findViewById(R.id.radioButton_limitedprice1);
		footerLayout = findViewById(R.id.main_linearlayout_footer);

		homeButton.setOnClickListener(this);
		chartButton.setOnClickListener(this);
		storageButton.setOnClickListener(this);
		orderButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		limitedPriceButton.setOnClickListener(this);
	}
	
	/**
	 * Returns the cached page for the current userType and builds it only on first use. Any value
	 * other than "CLIENT" or "SALES" takes the client branch. The footer visibility is set only
	 * when a page is built, so a cached return leaves the footer unchanged.
	 */
	private Fragment getHomeFragment() {
		if (userType.equals("CLIENT")) {
			if (clientFragment == null) {
				clientFragment = new HomeFragment();
				Bundle bundle = new Bundle();
				// Here all three flags are false. resetClientFragment sets isShow to true, and the
				// mode-switch paths set all three to true.
				bundle.putBoolean("isStart", false);
				bundle.putBoolean("isShow", false);
				bundle.putBoolean("isDialog", false);
				clientFragment.y1(bundle);
				clientFragment.setCustomerListener(this);
				footerLayout.setVisibility(View.VISIBLE); // 显示底部导航
			}
			return clientFragment;
		} else if (userType.equals("SALES")) {
			if (salesFragment == null) {
			    salesFragment = new CustomerListFragment();
				salesFragment.setOnAccountSelectedListener(this); // 客服界面选择会员后切换fragment
				footerLayout.setVisibility(View.GONE); // 隐藏底部导航
			}
			return salesFragment;
		} else {
			if (clientFragment == null) {
				clientFragment = new HomeFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isStart", false);
				bundle.putBoolean("isShow", false);
				bundle.putBoolean("isDialog", false);
				clientFragment.y1(bundle);
				clientFragment.setCustomerListener(this);
				footerLayout.setVisibility(View.VISIBLE); // 显示底部导航
			}
			return clientFragment;
		}
	}

	/**
	 * 分离所有已创建的界面
	 */
	private void detachFragments(FragmentTransaction ft){
		// Only queues n on each page that exists; nothing is applied here. Each caller applies its
		// transaction later with g or h.
		if (salesFragment != null) {
			ft.n(salesFragment);
		}
		if (clientFragment != null) {
			ft.n(clientFragment);
		}
		if (chartFragment != null) {
			ft.n(chartFragment);
		}
		if (storageFragment != null) {
			ft.n(storageFragment);
		}
		if (accountFragment != null) {
			ft.n(accountFragment);
		}
		if (orderFragment != null) {
			ft.n(orderFragment);
		}
		if (limitedPriceFragment != null) {
			ft.n(limitedPriceFragment);
		}
		if (offlineFragment != null) {
			ft.n(offlineFragment);
		}
	}

	private boolean switching;
	/**
	 * Set to true by every mode switch and read only by showLimitedPriceFragment. The next visit
	 * to the limited-price page is then rebuilt with the new userType as its "usetype" argument.
	 */
	private boolean forceReplace;
	/**
	 * Checks the home button and gets the manager from G(). It then queues p on the content frame
	 * with either the home page or the no-network page, and applies the transaction with g.
	 */
	private void showInitialFragment(){
		switching = false;
		forceReplace = false;
		homeButton.setChecked(true);
		fragmentManager = G();
		transaction = fragmentManager.l();
		Fragment fragment;
		// networkAvailable is static, so a value set while an earlier instance was alive still
		// decides the first page here.
		if (networkAvailable) {
		    fragment = getHomeFragment();
		} else {
			if (offlineFragment == null) {
				offlineFragment = new NoNetworkFragment();
			}
			fragment = offlineFragment;
		}
		transaction.p(R.id.content, fragment);
		transaction.g();
	}

    /**
     * Unlike getHomeFragment, this always replaces the field with a new instance, built with
     * isShow true. It neither removes the old page nor adds the new one. The caller does both, as
     * onClick does with o before the call and b after it.
     */
    private void resetClientFragment() {
		if (userType.equals("CLIENT")) {
            clientFragment = new HomeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isStart", false);
            bundle.putBoolean("isShow", true);
            bundle.putBoolean("isDialog", false);
            clientFragment.y1(bundle);
            clientFragment.setCustomerListener(this);
            footerLayout.setVisibility(View.VISIBLE); // 显示底部导航
        } else if (userType.equals("SALES")) {
			salesFragment = new CustomerListFragment();
			salesFragment.setOnAccountSelectedListener(this); // 客服界面选择会员后切换fragment
			footerLayout.setVisibility(View.GONE); // 隐藏底部导航
		} else {
            clientFragment = new HomeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isStart", false);
            bundle.putBoolean("isShow", true);
            bundle.putBoolean("isDialog", false);
            clientFragment.y1(bundle);
            clientFragment.setCustomerListener(this);
            footerLayout.setVisibility(View.VISIBLE); // 显示底部导航
        }
    }

	// 注册时间变化广播接收器
	private void registerTimeReceiver() {
		// The receiver is kept in a field so that onDestroy can unregister the same object.
		timeReceiver = new TimeChangedReceiver();
		IntentFilter filter = new IntentFilter("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION");

		// 仅接收本应用发出的广播
		ContextCompat.registerReceiver(this, timeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * Reads the "internet" string extra. "false" marks the network as down and routes the content
	 * to the no-network page. "true" only sets the flag back and shows no page; the next bar click
	 * then shows the real page. A missing extra or any other value changes nothing.
	 */
	class TimeChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.galrarel.androidtrade.action.TIME_CHANGED_ACTION".equals(intent.getAction())) {
				String mobileCntSrv = intent.getStringExtra("internet");
				if ("false".equals(mobileCntSrv)) {
	                networkAvailable = false;
	    			// This path applies its transaction with h, while the click paths use g.
	    			transaction = fragmentManager.l();
	    			detachFragments(transaction);
	                if (offlineFragment == null) {
	                    // The offline page is added with b the first time only; after that the
	                    // existing instance is brought back with t.
	                    offlineFragment = new NoNetworkFragment();
	                    transaction.b(R.id.content, offlineFragment);
					} else {
	        			transaction.t(offlineFragment);
	                }
	    			transaction.h();
	            } else if ("true".equals(mobileCntSrv)) {
	                networkAvailable = true;
	            }
			}
		}
	}

	TimeChangedReceiver timeReceiver;
	class ConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A single action carries both the break and the recovery. Every such broadcast first
			// sets connected to false and opens the reconnect dialog, and only then checks the
			// "isCintOk" extra. Example: with isCintOk true and the network up, the dialog is
			// shown and then cancelled, connected returns to true and a home click is made.
			if (intent.getAction().equals("com.galrarel.androidtrade.action.WEB_BREAK_ACTION")) {
				connected = false;
				Mylog.myLog("  baseactivity    WebBreakReceiver==");
				if (networkAvailable) {
					Mylog.myLog("  baseactivity    WebBreakReceiver= 连接断开，正在打开重连窗口");
					showReconnectDialog();
				}
				boolean reConnSucReceiver = intent.getBooleanExtra("isCintOk", false);
				if (reConnSucReceiver && networkAvailable) {
					Mylog.myLog("  baseactivity    WebBreakReceiver= 重连接成功，正在关闭重连窗口");
					reconnectDialog.cancel();
					connected = true;
					// When the activity is paused, the click is left to onResume, which sees
					// pendingHomeClick and clicks home there.
					pendingHomeClick = true;
					HomePriceService.priceConnected = true;
					if (!paused) {
						homeButton.performClick();
					}
				}
			} else if (intent.getAction().equals("com.hui.androidtrade.outlines")) {
				// Forced logout. The flag is set and the price and chart refresh services stop at
				// once, but the time service stops only when the user confirms the dialog. The
				// confirm button then starts LoginActivity and finishes this activity.
				TimeService.loggedOut = true;
				stopService(homePriceIntent);
				Intent handleIntent = new Intent(BaseActivity.this, ChartRefreshService.class);
				stopService(handleIntent);
				Dialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.out_line_title)
				.setMessage(R.string.out_line)
				.setPositiveButton(R.string.out_line_know, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
						startActivity(intent);
						stopService(timeServiceIntent);
						finish();
						dialog.cancel();
					}
				}).create();
				// With both cancel options off, the positive button is the only way to leave the
				// dialog.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				AppUtils.setDialogSize(dialog,.9);
			} else if (intent.getAction().equals("com.hui.androidtrade.relogin")) {
				// Same sequence as the logout branch above; only the dialog title and message
				// differ.
				TimeService.loggedOut = true;
				stopService(homePriceIntent);
				Intent handleIntent = new Intent(BaseActivity.this, ChartRefreshService.class);
				stopService(handleIntent);
				Dialog dialog = new AlertDialog.Builder(BaseActivity.this).setTitle(R.string.notification_title)
				.setMessage(R.string.relogin)
				.setPositiveButton(R.string.out_line_know, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
						startActivity(intent);
						stopService(timeServiceIntent);
						finish();
						dialog.cancel();
					}
				}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				dialog.show();
				AppUtils.setDialogSize(dialog,.9);
			}
		}
	};

	private ConnectionReceiver connectionReceiver;

	private void registerConnectionReceiver() {
		connectionReceiver = new ConnectionReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galrarel.androidtrade.action.WEB_BREAK_ACTION");
		intentFilter.addAction("com.hui.androidtrade.outlines");
		intentFilter.addAction("com.hui.androidtrade.reconnection");
		intentFilter.addAction("com.hui.androidtrade.relogin");
		// 仅接收本应用发出的广播
		ContextCompat.registerReceiver(this, connectionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * An empty hook. onCreate calls it after requestWindowFeature and before setContentView, so a
	 * subclass can do window setup at that point.
	 */
	public void beforeContentView() {
	}
	
	/**
	 * From API 26 (O) the service is started as a foreground service. Each mode switch calls this
	 * again, and a repeat start goes to the running service rather than creating a second one.
	 */
	public void startHomePriceService() {
		Intent it = new Intent(this, HomePriceService.class);
		homePriceIntent = it;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(it);
		} else {
			startService(it);
		}
	}

	@Override
	public void onCustomerSelected(HomeFragment CustomerListFragment) {
		footerLayout.setVisibility(View.GONE); // 隐藏底部导航

		this.userType = "SALES";
		switching = true;
		forceReplace = true;
		AppUtils.clearCustomer();
		transaction = fragmentManager.l();
		detachFragments(transaction);

		if (salesFragment == null) {
		    salesFragment = new CustomerListFragment();
            salesFragment.setOnAccountSelectedListener(this);
            transaction.b(R.id.content, clientFragment);
		}

		transaction.t(salesFragment);
		transaction.g();

        // 启动报价服务
        startHomePriceService();
	}

	// 选择会员后处理
	@Override
	public void onAccountSelected(CustomerListFragment CustomerListFragment,String CUST_ID) {
		// Switches to client mode for the chosen customer, in one of three cases. Example: if "A"
		// is picked while no client page exists, a new page is built and selectedCustomer becomes
		// "A". Picking "A" again reuses that page. Picking "B" removes it with o and builds a new
		// page. Every new page gets all three flags true, and all three cases restart the price
		// service.
		footerLayout.setVisibility(View.VISIBLE); // 显示底部导航

		userType="CLIENT";
		AppUtils.setMode(3);
        transaction = fragmentManager.l();
		detachFragments(transaction);
		// Because forceReplace is set, a later limited-price visit picks up "CLIENT" as its
		// usetype.
		switching = true;
		forceReplace = true;

		if (!CUST_ID.equals(selectedCustomer) && clientFragment != null) {
			AppUtils.setCustomerId(CUST_ID);
			selectedCustomer = CUST_ID;
			transaction.o(clientFragment);
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.y1(bundle);
			clientFragment.setCustomerListener(this);
			transaction.b(R.id.content, clientFragment);
			transaction.t(clientFragment);
			transaction.g();
			startHomePriceService();
		} else if (clientFragment == null) {
			AppUtils.setCustomerId(CUST_ID);
			selectedCustomer = CUST_ID;
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.y1(bundle);
			clientFragment.setCustomerListener(this);
			transaction.b(R.id.content, clientFragment);
			transaction.t(clientFragment);
			transaction.g();
			startHomePriceService();
		} else {
			transaction.t(clientFragment);
			transaction.g();
			startHomePriceService();
		}
	}

	/**
	 * Wraps the base context with the stored app language before super. This runs before onCreate,
	 * so all resources loaded by this activity use that language.
	 */
	protected void attachBaseContext(Context base) {
		String language = AppLanguageUtils.getAppLanguage(base);
		super.attachBaseContext(AppLanguageUtils.attachBaseContext(base, language));
	}

	/**
	 * Each case puts a new transaction in the shared field. Every break then reaches the single g
	 * at the end, so a case only queues steps and never applies them itself.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.radioButton_home1: {
				transaction = fragmentManager.l();
				detachFragments(transaction);

				// When either flag is false the offline page takes the slot, and the break skips
				// all home-page logic.
				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.b(R.id.content, offlineFragment);
						transaction.t(offlineFragment);
					} else {
						transaction.t(offlineFragment);
					}
					break;
				}

				// 需要刷新首页时重新创建首页界面
		if (homeNeedsRefresh) {
			// homeNeedsRefresh is public and is set outside this method. It is cleared after one
			// use, so only the next home click rebuilds the page. In sales mode the cached list
			// page is reused rather than rebuilt.
			Fragment toShow;
			if (userType.equals("SALES")) {
				toShow = getHomeFragment();
				transaction.t(toShow);
			} else {
				// o must come before resetClientFragment, because the reset overwrites
				// clientFragment and the old reference would then be lost.
				transaction.o(clientFragment);                // 先移除旧实例
				resetClientFragment();
				transaction.b(R.id.content, clientFragment);  // 再添加新实例

				transaction.t(clientFragment);                // 显示新实例
			}
					homeNeedsRefresh = false;
					break;
				}
				Fragment fragment = getHomeFragment();
				transaction.t(fragment);
				break;
			}
			case R.id.radioButton_chart1:
				transaction = fragmentManager.l();
				detachFragments(transaction);

				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.b(R.id.content, offlineFragment);
					} else {
						transaction.t(offlineFragment);
					}
					break;
				}

				// The chart page is built once and then only re-shown; it is never rebuilt, unlike
				// the order, account and storage pages.
				if (chartFragment == null) {
					chartFragment = new ChartFragment();
					transaction.b(R.id.content, chartFragment);
				} else {
					transaction.t(chartFragment);
				}
				break;
			case R.id.radioButton_order:
				transaction = fragmentManager.l();
				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.b(R.id.content, offlineFragment);
					} else {
						transaction.t(offlineFragment);
					}
				} else {
					if (orderFragment == null) {
						detachFragments(transaction);
						orderFragment = new DealOrderFragment();
					} else {
						// When h0() returns true, nothing is queued before the final g. Otherwise
						// the old page is removed with o and a fresh instance is added, so each
						// visit gets a new one.
						if (orderFragment.h0()) {
							break;
						}
						detachFragments(transaction);
						transaction.o(orderFragment);
						orderFragment = new DealOrderFragment();
					}
					transaction.b(R.id.content, orderFragment);
					transaction.t(orderFragment);
				}
				break;
			case R.id.radioButton_limitedprice1:
				transaction = fragmentManager.l();
				detachFragments(transaction);

				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.b(R.id.content, offlineFragment);
					} else {
						transaction.t(offlineFragment);
					}
				} else {
					// Queues its steps on the transaction opened just above, and the g at the end
					// of onClick applies it.
					showLimitedPriceFragment();
				}
				break;
		case R.id.radioButton_account1:
			transaction = fragmentManager.l();
			if (!networkAvailable || !connected) { // 断网 断连处理
				if (offlineFragment == null) {
					offlineFragment = new NoNetworkFragment();
					transaction.b(R.id.content, offlineFragment);
				} else {
					transaction.t(offlineFragment);
				}
				break;
			} else {
				if (accountFragment == null) {
					detachFragments(transaction);
					accountFragment = new AccountFragment();
				} else {
					// Same pattern as the order case: a true h0() skips the rebuild, and any other
					// visit replaces the page with a new instance.
					if (accountFragment.h0()) {
						break;
					}
					detachFragments(transaction);
					transaction.o(accountFragment);
					accountFragment = new AccountFragment();
				}
				transaction.b(R.id.content, accountFragment);
				transaction.t(accountFragment);
			}
			break;
		case R.id.radioButton_storage1:
			transaction = fragmentManager.l();
			if (!networkAvailable || !connected) { // 断网断连处理
				if (offlineFragment == null) {
					offlineFragment = new NoNetworkFragment();
					transaction.b(R.id.content, offlineFragment);
				} else {
					transaction.t(offlineFragment);
				}
				break;
			} else {
				if (storageFragment == null) {
					detachFragments(transaction);
					storageFragment = new StorageFragment();
				} else {
					// Same as the account case: a true h0() leaves the queue empty, and any other
					// visit swaps in a new storage page.
					if (storageFragment.h0()) {
						break;
					}
					detachFragments(transaction);
					transaction.o(storageFragment);
					storageFragment = new StorageFragment();
				}
				transaction.b(R.id.content, storageFragment);
				transaction.t(storageFragment);
			}
			break;
		default:
			break;
		}
		// The one point where this method applies its work. Every case, the offline paths
		// included, ends here.
		transaction.g();
	}


	// 显示限价界面
	private void showLimitedPriceFragment() {
		// On first use the page is built with the current userType as "usetype". Later it is
		// rebuilt only when forceReplace is set and h0() is false, and forceReplace is cleared
		// only in that case. If h0() is true, the rebuild is put off to a later visit.
		if (limitedPriceFragment == null) {
			limitedPriceFragment = new LimitPriceFragment();
			Bundle bundle = new Bundle();
			bundle.putString("usetype", userType);
			limitedPriceFragment.y1(bundle);
			transaction.b(R.id.content, limitedPriceFragment);
		} else {// 切换进来时候刷新界面
			if (forceReplace && !limitedPriceFragment.h0()) {
				forceReplace = false;
				transaction.o(limitedPriceFragment);
				limitedPriceFragment = new LimitPriceFragment();
				Bundle bundle = new Bundle();
				bundle.putString("usetype", userType);
				limitedPriceFragment.y1(bundle);
				transaction.b(R.id.content, limitedPriceFragment);
			}
			transaction.t(limitedPriceFragment);
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance is static and is set before anything else, so other code can reach this
		// activity during the rest of setup.
		instance = this;
        TimeService.stopped = false;
		// Android requires requestWindowFeature to be called before setContentView, which is why
		// beforeContentView sits between them.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		beforeContentView();
		setContentView(R.layout.main);
		// The "usertype" extra decides which page fills the home slot in showInitialFragment.
		userType = getIntent().getStringExtra("usertype");

		// 获取系统配置的国家代码
		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;
		// countryCode is static, so other code can read the device region once this activity has
		// been created.
		countryCode = locale.getCountry();
		System.out.println("获取到的系統語言--------------" + countryCode + "   userType  = " + userType);

		//注册时间变化广播
		registerTimeReceiver();
		//注册连接断开广播
		registerConnectionReceiver();
		//开始报价服务
		startHomePriceService();
		//开始时间服务
		startTimeService();
		// 绑定控件
		bindViews();

		// Needs bindViews to have run, because it checks homeButton and may change footerLayout.
		showInitialFragment();
        // 加入Activity管理
        AppManager.getAppManager().addActivity(this);

    }

    /**
     * Works like startHomePriceService; the intent is kept so that onDestroy and the logout
     * dialogs can stop this service.
     */
    private void startTimeService() {
        Intent intent = new Intent(this, TimeService.class);
		timeServiceIntent = intent;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(
			Menu menu) {
		// Adds two items with ids 1 and 2. onOptionsItemSelected returns false for every item, and
		// onKeyDown consumes the menu key.
		menu.add(0, 1, 0, getResources().getString(R.string.baseActivity01));
		menu.add(0, 2, 0, getResources().getString(R.string.baseActivity02));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Undoes the setup from onCreate: it unregisters both receivers and stops both services
	 * through the stored intents. It then removes this activity from AppManager.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("Activity----> 关闭了");
		unregisterReceiver(timeReceiver);

		unregisterReceiver(connectionReceiver);
		stopService(homePriceIntent);
		stopService(timeServiceIntent);
        AppManager.getAppManager().removeActivity(this);
	}

	@Override
	protected void onResume() {
		// paused is cleared first, so a home click made here is not deferred again.
		// pendingHomeClick is set by ConnectionReceiver while the activity is paused.
		// clientPending is static and is set outside this class.
		paused = false;
		//有待重连成功直接切换
		if (pendingHomeClick) {
			homeButton.performClick();
			pendingHomeClick = false;
		}
		if (clientPending) { // 切换到会员模式
			switchToClient();
			clientPending = false;
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While paused is true, ConnectionReceiver leaves the home click to onResume instead of
		// making it at once.
		paused = true;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and nothing else happens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            long currentTime = System.currentTimeMillis();
            // lastBackPress starts at 0, so the first press always shows the exit toast. Example:
            // a press at time 10000 shows the toast. A press at 11500 is within 2000 ms, so
            // c_2.a() is called. A press at 12500 instead would be 2500 ms later and show the
            // toast again.
            if(currentTime - lastBackPress > 2000){
                Toast.makeText(getApplicationContext(), R.string.exit, Toast.LENGTH_SHORT).show();
                lastBackPress = System.currentTimeMillis();
            }else{
                com.blankj.utilcode.util.c_2.a();
            }
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

	/**
	 * Used by onResume when clientPending is set. Unlike onAccountSelected, it takes the customer
	 * id from AppUtils.getCustomerId(), always builds a new client page and does not restart the
	 * price service.
	 */
	private void switchToClient() {
		userType ="CLIENT";
		AppUtils.setMode(3);
		transaction = fragmentManager.l();
		selectedCustomer = AppUtils.getCustomerId();


		detachFragments(transaction);
		switching = true;
		forceReplace = true;
		if (clientFragment != null) {
			transaction.o(clientFragment);
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.y1(bundle);
			clientFragment.setCustomerListener(this);
			transaction.b(R.id.content, clientFragment);
			transaction.t(clientFragment);
			transaction.g();
		} else {
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.y1(bundle);
			clientFragment.setCustomerListener(this);
			transaction.b(R.id.content, clientFragment);
			transaction.t(clientFragment);
			transaction.g();
		}
		footerLayout.setVisibility(View.VISIBLE); // 显示底部导航
	}

	/**
	 * 添加布局
	 */
	public void setContentLayout(View contentView) {
		// Adds the view only when a frame is bound. If no instance has run bindViews yet, the call
		// does nothing.
		if (contentFrame != null) {
			contentFrame.addView(contentView);
		}
	}
}
