/*
 * Session values and small UI helpers shared by every screen. The session comes from the "user"
 * SharedPreferences that LoginActivity writes; the server URL is derived from the saved server
 * index (spNum), login type (typesp) and route (socketNum) the same way LoginActivity chose it.
 * While a sales user acts for a customer, that customer is the account every request uses; the
 * choice belongs to the login session it was made in, so a new login starts without it.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.WindowManager;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.MyApplication;

import java.util.Objects;

public class AppUtils {

    /** Receives the price-write state: 2 = store prices, 3 = pause storing. */
    public interface StateListener {
        void onWriteStateChanged(int writeState);
    }

    private static final String PREFS_USER = "user";
    private static final String PREFS_NOTIFY = "notify";
    private static final String KEY_NOTIFY_ENABLED = "notify_enabled";
    private static final String KEY_NOTIFY_SOUND = "notify_sound";
    private static final String KEY_NOTIFY_VIBRATE = "notify_vibrate";

    private static volatile StateListener stateListener;
    private static volatile String customerId;
    /** onLineId of the session in which customerId was chosen. */
    private static volatile String customerLoginId;
    private static volatile int mode;

    private AppUtils() {
    }

    private static Context context() {
        return MyApplication.getContext();
    }

    private static SharedPreferences userPrefs() {
        return context().getSharedPreferences(PREFS_USER, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- session / identity

    /** The selected customer while a sales user acts for one, else the logged-in account. */
    public static String getAccount() {
        String customer = customerId;
        if (mode == 3 && customer != null && Objects.equals(customerLoginId, getOnLineId())) {
            return customer;
        }
        return userPrefs().getString("account", null);
    }

    public static String getUserId() {
        return getAccount();
    }

    public static String getLoginName() {
        return userPrefs().getString("login_name", null);
    }

    public static String getInputUser() {
        return getLoginName();
    }

    /** {ACCOUNT, INPUTUSER, LOGINID} */
    public static String[] getLoginInfo() {
        return new String[]{getAccount(), getInputUser(), getOnLineId()};
    }

    public static String getUserType() {
        return userPrefs().getString("userType", null);
    }

    public static int getAccountType() {
        return userPrefs().getInt("isNewStopLimit", 0);
    }

    public static boolean isLiveMode() {
        return userPrefs().getInt("typesp", 0) == 0;
    }

    private static String getOnLineId() {
        return userPrefs().getString("onLineId", null);
    }

    // ---------------------------------------------------------------- sales-mode customer

    public static void setSelectedAccount(String account) {
        setCustomerId(account);
    }

    public static void setCustomerId(String id) {
        customerLoginId = getOnLineId();
        customerId = id;
    }

    public static String getCustomerId() {
        return customerId;
    }

    /** Back to the sales user's own account. */
    public static void clearCustomer() {
        customerId = null;
        mode = 0;
    }

    /** 3 = a sales user acts for the selected customer. */
    public static void setMode(int newMode) {
        mode = newMode;
    }

    // ---------------------------------------------------------------- server URL and paths

    /**
     * The URL LoginActivity logged in with: server 0 uses spn2url/spn3url (login type 0/1);
     * server 1 uses spn1url/spn5url on the primary zh-CN route (socketNum 1), else spn0url/spn4url.
     */
    public static String getServerUrl() {
        SharedPreferences prefs = userPrefs();
        int server = prefs.getInt("spNum", 0);
        int type = prefs.getInt("typesp", 0);
        int route = prefs.getInt("socketNum", 1);
        int id;
        if (server == 1) {
            if (route == 1) {
                id = type == 1 ? R.string.spn5url : R.string.spn1url;
            } else {
                id = type == 1 ? R.string.spn4url : R.string.spn0url;
            }
        } else {
            id = type == 1 ? R.string.spn3url : R.string.spn2url;
        }
        return context().getString(id);
    }

    public static String getHost() {
        return getServerUrl();
    }

    public static String getSocketUrl() {
        return getServerUrl();
    }

    public static String getSocketAddress() {
        return getServerUrl();
    }

    public static String getSocketServer() {
        return getServerUrl();
    }

    public static String getServerHost() {
        return getServerUrl();
    }

    public static String getWsHost() {
        return getServerUrl();
    }

    public static String getWebSocketHost() {
        return getServerUrl();
    }

    /** "?LOGINID=<onLineId>" */
    public static String getUrlSuffix() {
        String loginId = getOnLineId();
        return "?LOGINID=" + (loginId == null ? "" : loginId);
    }

    public static String getPricePath() {
        return getUrlSuffix();
    }

    public static String getPath() {
        return getUrlSuffix();
    }

    public static String getSocketPath() {
        return getUrlSuffix();
    }

    public static String getSocketParams() {
        return getUrlSuffix();
    }

    public static String getServerPath() {
        return getUrlSuffix();
    }

    public static String getWsPath() {
        return getUrlSuffix();
    }

    public static String getWebSocketPath() {
        return getUrlSuffix();
    }

    public static String getSettingPath() {
        return getUrlSuffix();
    }

    // ---------------------------------------------------------------- notification settings

    /** {enabled, sound, vibrate} */
    public static boolean[] getNotifySettings() {
        SharedPreferences prefs = context().getSharedPreferences(PREFS_NOTIFY, Context.MODE_PRIVATE);
        return new boolean[]{
                prefs.getBoolean(KEY_NOTIFY_ENABLED, true),
                prefs.getBoolean(KEY_NOTIFY_SOUND, true),
                prefs.getBoolean(KEY_NOTIFY_VIBRATE, true)};
    }

    public static void saveNotifySettings(boolean enabled, boolean sound, boolean vibrate) {
        context().getSharedPreferences(PREFS_NOTIFY, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_NOTIFY_ENABLED, enabled)
                .putBoolean(KEY_NOTIFY_SOUND, sound)
                .putBoolean(KEY_NOTIFY_VIBRATE, vibrate)
                .apply();
    }

    // ---------------------------------------------------------------- price-write state

    public static void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public static void setStatus(int writeState) {
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onWriteStateChanged(writeState);
        }
    }

    // ---------------------------------------------------------------- UI helpers

    /** Call after show(): makes the dialog window fraction × the screen width wide. */
    public static void setDialogWidth(Dialog dialog, double fraction) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (getScreenWidth(dialog.getContext()) * fraction);
        window.setAttributes(params);
    }

    public static void setDialogSize(Dialog dialog, double fraction) {
        setDialogWidth(dialog, fraction);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, int dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
