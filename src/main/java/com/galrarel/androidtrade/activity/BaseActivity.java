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
import dialog.LoadingDialog;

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
	private LoadingDialog reconnectDialog;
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
			reconnectDialog = new LoadingDialog(this, 0, getResources().getString(R.string.conagain));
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
				clientFragment.setArguments(bundle);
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
				clientFragment.setArguments(bundle);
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
		// Only queues hide on each page that exists; nothing is applied here. Each caller applies its
		// transaction later with commit or commitAllowingStateLoss.
		if (salesFragment != null) {
			ft.hide(salesFragment);
		}
		if (clientFragment != null) {
			ft.hide(clientFragment);
		}
		if (chartFragment != null) {
			ft.hide(chartFragment);
		}
		if (storageFragment != null) {
			ft.hide(storageFragment);
		}
		if (accountFragment != null) {
			ft.hide(accountFragment);
		}
		if (orderFragment != null) {
			ft.hide(orderFragment);
		}
		if (limitedPriceFragment != null) {
			ft.hide(limitedPriceFragment);
		}
		if (offlineFragment != null) {
			ft.hide(offlineFragment);
		}
	}

	private boolean switching;
	/**
	 * Set to true by every mode switch and read only by showLimitedPriceFragment. The next visit
	 * to the limited-price page is then rebuilt with the new userType as its "usetype" argument.
	 */
	private boolean forceReplace;
	/**
	 * Checks the home button and gets the manager from getSupportFragmentManager(). It then queues replace on the content frame
	 * with either the home page or the no-network page, and applies the transaction with commit.
	 */
	private void showInitialFragment(){
		switching = false;
		forceReplace = false;
		homeButton.setChecked(true);
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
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
		transaction.replace(R.id.content, fragment);
		transaction.commit();
	}

    /**
     * Unlike getHomeFragment, this always replaces the field with a new instance, built with
     * isShow true. It neither removes the old page nor adds the new one. The caller does both, as
     * onClick does with remove before the call and add after it.
     */
    private void resetClientFragment() {
		if (userType.equals("CLIENT")) {
            clientFragment = new HomeFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isStart", false);
            bundle.putBoolean("isShow", true);
            bundle.putBoolean("isDialog", false);
            clientFragment.setArguments(bundle);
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
            clientFragment.setArguments(bundle);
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
				String internetState = intent.getStringExtra("internet");
				if ("false".equals(internetState)) {
	                networkAvailable = false;
	    			// This path applies its transaction with commitAllowingStateLoss, while the click paths use commit.
	    			transaction = fragmentManager.beginTransaction();
	    			detachFragments(transaction);
	                if (offlineFragment == null) {
	                    // The offline page is added with add the first time only; after that the
	                    // existing instance is brought back with show.
	                    offlineFragment = new NoNetworkFragment();
	                    transaction.add(R.id.content, offlineFragment);
					} else {
	        			transaction.show(offlineFragment);
	                }
	    			transaction.commitAllowingStateLoss();
	            } else if ("true".equals(internetState)) {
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
				boolean reconnected = intent.getBooleanExtra("isCintOk", false);
				if (reconnected && networkAvailable) {
					Mylog.myLog("  baseactivity    WebBreakReceiver= 重连接成功，正在关闭重连窗口");
					reconnectDialog.cancel();
					connected = true;
					// When the activity is paused, the click is left to onResume, which sees
					// pendingHomeClick and clicks home there.
					pendingHomeClick = true;
					HomePriceService.priceConnected = true;
					if (!paused) {
						homeButton.performClick();
						pendingHomeClick = false;
					}
				}
			} else if (intent.getAction().equals("com.hui.androidtrade.outlines")) {
				// Forced logout. The flag is set and the price and chart refresh services stop at
				// once, but the time service stops only when the user confirms the dialog. The
				// confirm button then starts LoginActivity and finishes this activity.
				TimeService.loggedOut = true;
				stopService(homePriceIntent);
				stopService(new Intent(BaseActivity.this, ChartRefreshService.class));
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
				stopService(new Intent(BaseActivity.this, ChartRefreshService.class));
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
	public void onCustomerSelected(HomeFragment homeFragment) {
		footerLayout.setVisibility(View.GONE); // 隐藏底部导航

		this.userType = "SALES";
		switching = true;
		forceReplace = true;
		AppUtils.clearCustomer();
		transaction = fragmentManager.beginTransaction();
		detachFragments(transaction);

		if (salesFragment == null) {
		    salesFragment = new CustomerListFragment();
            salesFragment.setOnAccountSelectedListener(this);
            transaction.add(R.id.content, salesFragment);
		}

		transaction.show(salesFragment);
		transaction.commit();

        // 启动报价服务
        startHomePriceService();
	}

	// 选择会员后处理
	@Override
	public void onAccountSelected(CustomerListFragment CustomerListFragment,String CUST_ID) {
		// Switches to client mode for the chosen customer, in one of three cases. Example: if "A"
		// is picked while no client page exists, a new page is built and selectedCustomer becomes
		// "A". Picking "A" again reuses that page. Picking "B" removes it with remove and builds a new
		// page. Every new page gets all three flags true, and all three cases restart the price
		// service.
		footerLayout.setVisibility(View.VISIBLE); // 显示底部导航

		userType="CLIENT";
		AppUtils.setMode(3);
        transaction = fragmentManager.beginTransaction();
		detachFragments(transaction);
		// Because forceReplace is set, a later limited-price visit picks up "CLIENT" as its
		// usetype.
		switching = true;
		forceReplace = true;

		if (!CUST_ID.equals(selectedCustomer) && clientFragment != null) {
			AppUtils.setCustomerId(CUST_ID);
			selectedCustomer = CUST_ID;
			transaction.remove(clientFragment);
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.setArguments(bundle);
			clientFragment.setCustomerListener(this);
			transaction.add(R.id.content, clientFragment);
			transaction.show(clientFragment);
			transaction.commit();
			startHomePriceService();
		} else if (clientFragment == null) {
			AppUtils.setCustomerId(CUST_ID);
			selectedCustomer = CUST_ID;
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.setArguments(bundle);
			clientFragment.setCustomerListener(this);
			transaction.add(R.id.content, clientFragment);
			transaction.show(clientFragment);
			transaction.commit();
			startHomePriceService();
		} else {
			transaction.show(clientFragment);
			transaction.commit();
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
	 * Each case puts a new transaction in the shared field. Every break then reaches the single commit
	 * at the end, so a case only queues steps and never applies them itself.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.radioButton_home1: {
				transaction = fragmentManager.beginTransaction();
				detachFragments(transaction);

				// When either flag is false the offline page takes the slot, and the break skips
				// all home-page logic.
				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.add(R.id.content, offlineFragment);
						transaction.show(offlineFragment);
					} else {
						transaction.show(offlineFragment);
					}
					break;
				}

				// 需要刷新首页时重新创建首页界面
		if (homeNeedsRefresh) {
			// homeNeedsRefresh is public and is set outside this method. It is cleared after one
			// use, so only the next home click rebuilds the page. In sales mode the cached list
			// page is reused rather than rebuilt.
			if (userType.equals("SALES")) {
				transaction.show(getHomeFragment());
			} else {
				// remove must come before resetClientFragment, because the reset overwrites
				// clientFragment and the old reference would then be lost.
				transaction.remove(clientFragment);                // 先移除旧实例
				resetClientFragment();
				transaction.add(R.id.content, clientFragment);  // 再添加新实例

				transaction.show(clientFragment);                // 显示新实例
			}
					homeNeedsRefresh = false;
					break;
				}
				transaction.show(getHomeFragment());
				break;
			}
			case R.id.radioButton_chart1:
				transaction = fragmentManager.beginTransaction();
				detachFragments(transaction);

				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.add(R.id.content, offlineFragment);
					} else {
						transaction.show(offlineFragment);
					}
					break;
				}

				// The chart page is built once and then only re-shown; it is never rebuilt, unlike
				// the order, account and storage pages.
				if (chartFragment == null) {
					chartFragment = new ChartFragment();
					transaction.add(R.id.content, chartFragment);
				} else {
					transaction.show(chartFragment);
				}
				break;
			case R.id.radioButton_order:
				transaction = fragmentManager.beginTransaction();
				if (!networkAvailable || !connected) { // 断网 断连处理
					detachFragments(transaction);
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.add(R.id.content, offlineFragment);
					} else {
						transaction.show(offlineFragment);
					}
				} else {
					if (orderFragment == null) {
						detachFragments(transaction);
						orderFragment = new DealOrderFragment();
					} else {
						// When isVisible() returns true, nothing is queued before the final commit. Otherwise
						// the old page is removed with remove and a fresh instance is added, so each
						// visit gets a new one.
						if (orderFragment.isVisible()) {
							break;
						}
						detachFragments(transaction);
						transaction.remove(orderFragment);
						orderFragment = new DealOrderFragment();
					}
					transaction.add(R.id.content, orderFragment);
					transaction.show(orderFragment);
				}
				break;
			case R.id.radioButton_limitedprice1:
				transaction = fragmentManager.beginTransaction();
				detachFragments(transaction);

				if (!networkAvailable || !connected) { // 断网 断连处理
					if (offlineFragment == null) {
						offlineFragment = new NoNetworkFragment();
						transaction.add(R.id.content, offlineFragment);
					} else {
						transaction.show(offlineFragment);
					}
				} else {
					// Queues its steps on the transaction opened just above, and the commit at the end
					// of onClick applies it.
					showLimitedPriceFragment();
				}
				break;
		case R.id.radioButton_account1:
			transaction = fragmentManager.beginTransaction();
			if (!networkAvailable || !connected) { // 断网 断连处理
				detachFragments(transaction);
				if (offlineFragment == null) {
					offlineFragment = new NoNetworkFragment();
					transaction.add(R.id.content, offlineFragment);
				} else {
					transaction.show(offlineFragment);
				}
				break;
			} else {
				if (accountFragment == null) {
					detachFragments(transaction);
					accountFragment = new AccountFragment();
				} else {
					// Same pattern as the order case: a true isVisible() skips the rebuild, and any other
					// visit replaces the page with a new instance.
					if (accountFragment.isVisible()) {
						break;
					}
					detachFragments(transaction);
					transaction.remove(accountFragment);
					accountFragment = new AccountFragment();
				}
				transaction.add(R.id.content, accountFragment);
				transaction.show(accountFragment);
			}
			break;
		case R.id.radioButton_storage1:
			transaction = fragmentManager.beginTransaction();
			if (!networkAvailable || !connected) { // 断网断连处理
				detachFragments(transaction);
				if (offlineFragment == null) {
					offlineFragment = new NoNetworkFragment();
					transaction.add(R.id.content, offlineFragment);
				} else {
					transaction.show(offlineFragment);
				}
				break;
			} else {
				if (storageFragment == null) {
					detachFragments(transaction);
					storageFragment = new StorageFragment();
				} else {
					// Same as the account case: a true isVisible() leaves the queue empty, and any other
					// visit swaps in a new storage page.
					if (storageFragment.isVisible()) {
						break;
					}
					detachFragments(transaction);
					transaction.remove(storageFragment);
					storageFragment = new StorageFragment();
				}
				transaction.add(R.id.content, storageFragment);
				transaction.show(storageFragment);
			}
			break;
		default:
			break;
		}
		// The one point where this method applies its work. Every case, the offline paths
		// included, ends here.
		transaction.commit();
	}


	// 显示限价界面
	private void showLimitedPriceFragment() {
		// On first use the page is built with the current userType as "usetype". Later it is
		// rebuilt only when forceReplace is set and isVisible() is false, and forceReplace is cleared
		// only in that case. If isVisible() is true, the rebuild is put off to a later visit.
		if (limitedPriceFragment == null) {
			limitedPriceFragment = new LimitPriceFragment();
			Bundle bundle = new Bundle();
			bundle.putString("usetype", userType);
			limitedPriceFragment.setArguments(bundle);
			transaction.add(R.id.content, limitedPriceFragment);
		} else {// 切换进来时候刷新界面
			if (forceReplace && !limitedPriceFragment.isVisible()) {
				forceReplace = false;
				transaction.remove(limitedPriceFragment);
				limitedPriceFragment = new LimitPriceFragment();
				Bundle bundle = new Bundle();
				bundle.putString("usetype", userType);
				limitedPriceFragment.setArguments(bundle);
				transaction.add(R.id.content, limitedPriceFragment);
			}
			transaction.show(limitedPriceFragment);
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance is static and is set before anything else, so other code can reach this
		// activity during the rest of setup.
		instance = this;
        TimeService.isStopped = false;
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
            // exitApp() is called. A press at 12500 instead would be 2500 ms later and show the
            // toast again.
            if(currentTime - lastBackPress > 2000){
                Toast.makeText(getApplicationContext(), R.string.exit, Toast.LENGTH_SHORT).show();
                lastBackPress = System.currentTimeMillis();
            }else{
                com.blankj.utilcode.util.AppUtils.exitApp();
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
		transaction = fragmentManager.beginTransaction();
		selectedCustomer = AppUtils.getCustomerId();


		detachFragments(transaction);
		switching = true;
		forceReplace = true;
		if (clientFragment != null) {
			transaction.remove(clientFragment);
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.setArguments(bundle);
			clientFragment.setCustomerListener(this);
			transaction.add(R.id.content, clientFragment);
			transaction.show(clientFragment);
			transaction.commit();
		} else {
			clientFragment = new HomeFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isStart", true);
			bundle.putBoolean("isShow", true);
			bundle.putBoolean("isDialog", true);
			clientFragment.setArguments(bundle);
			clientFragment.setCustomerListener(this);
			transaction.add(R.id.content, clientFragment);
			transaction.show(clientFragment);
			transaction.commit();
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
