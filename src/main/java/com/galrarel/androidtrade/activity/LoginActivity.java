/*
 * Runs the login screen of a trading app. It takes a user name and password, builds a WebSocket
 * URL from the server spinner, the login-type spinner and the system locale, and sends a LOGIN
 * command. A sales login goes straight to BaseActivity. A client login opens a second socket that
 * asks for INIT product data, then PRICE data, and only after the prices arrive opens
 * BaseActivity. Fields such as serverUrl, loginSocket, savedPassword and awaitingInitReply carry
 * state between the click handler, the CountDownTimers and the socket callbacks. Settings and a
 * remembered password, sealed with an Android Keystore AES-GCM key, persist in the "user"
 * SharedPreferences.
 */
package com.galrarel.androidtrade.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.util.ActivityBarUtils;
import com.galrarel.androidtrade.util.AppLanguageUtils;
import com.galrarel.androidtrade.util.FlavorUtils;
import com.galrarel.androidtrade.util.MyApplication;
import com.galrarel.androidtrade.util.Mylog;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import update.ApkUpdater;

import app.db.DataRepository;
import app.db.PriceHandDatabase;
import dialog.LoadingDialog;
import http.HttpHeader;
import common.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity implements View.OnClickListener {

    private EditText userNameField;
    private EditText passwordField;
    private Spinner serverSpinner;
    private Spinner loginTypeSpinner;
    private Button loginButton;
    private LinearLayout loginLayout;
    /**
     * Overwritten by startLoginTimeout on every attempt: 15000 for server 0 or for server 1
     * outside zh-CN, and 10000 for server 1 on zh-CN.
     */
    private long timeoutMillis = 10000;
    private String account = "";
    InputMethodManager inputMethodManager;
    private CountDownTimer loginTimer;
    private CountDownTimer initTimer;
    /**
     * Socket for the LOGIN path. Spinner changes, the timeout message and an INIT Error reply set
     * it to null. attemptLogin's remembered-password branch connects only while it is null.
     */
    private WebSocketClient loginSocket;
    /**
     * Second socket, opened after a client login, which carries the INIT and PRICE requests.
     */
    private WebSocketClient priceSocket;
    /**
     * Password typed when none was remembered; after a successful login it is copied into
     * savedPassword so saveLoginState seals it.
     */
    private String typedPassword;
    /**
     * Remembered password restored by restoreState; null means none. It is the value
     * saveLoginState seals and stores.
     */
    private String savedPassword;
    /**
     * Position of the server spinner, persisted as "spNum"; together with loginTypeIndex and the
     * locale it selects serverUrl.
     */
    private int serverIndex;
    /**
     * Position of the login-type spinner, persisted as "typesp"; onCreate uses it for the first
     * URL choice before any spinner callback.
     */
    private int loginTypeIndex = 0;
    private String loginId;
    private String userType;
    private String language;
    private String sessionKey;
    /**
     * Sent as the ACCOUTTYPE value in the LOGIN message and switched by the radio group. The route
     * after login follows the server's AccountType reply, not this field.
     */
    private String accountType = ACCOUNT_TYPE_CLIENT;
    public int isNewStopLimit = 0;
    String loginMessage;
    /**
     * Device model and brand joined by "_", placed in the MOBILEINFO value of every LOGIN message.
     */
    private String mobileInfo;
    public int spareCounter = 0;
    private Timer timer = null;
    // 已自动填密码
    private boolean passwordAutoFilled = false;
    private SharedPreferences.Editor preferencesEditor;
    private SharedPreferences userPreferences;
    private String savedLoginName = "";

    private LoadingDialog loginDialog;
    private PriceHandDatabase priceCache;
    private RadioGroup accountTypeGroup;
    private RadioButton clientRadio;
    private RadioButton salesRadio;
    DataRepository dataRepository;
    private String serverUrl;
    private ApkUpdater apkUpdater;
    /**
     * Set to true by each login attempt and cleared by any parsed reply on the INIT socket; timer
     * expiry closes the dialog only while it is true.
     */
    private boolean awaitingInitReply = true;
    Toast toast;

    /**
     * Shows the login timeout and login result messages
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The Handler is created with the no-argument constructor during field initialisation,
            // so it runs on the looper of the thread that builds the activity. Timer expiry and
            // failed login replies both reach the user through it.
            switch (msg.what) {
                case SHOWTOAST:
                    // SHOWTOAST writes msg.obj into the user name field instead of showing a
                    // toast.
                    userNameField.setText(msg.obj.toString());
                    break;
                case LOGINOUTTIME:
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_outtime),
                            Toast.LENGTH_SHORT).show();
                    if (loginSocket.isConnected())
                        loginSocket.disconnect();
                    // Dropping the socket after a timeout lets the next attempt build a fresh one.
                    loginSocket=null;
                    break;
                case LOGINRESULT:
                    // Ending both timers stops a later timeout toast from appearing on top of the
                    // result message.
                    if (loginTimer != null)
                        loginTimer.cancel();
                    if (initTimer != null)
                        initTimer.cancel();
                    // getResultMessage also updates the failure counter and clears the password
                    // for code "1", so the text is built before the toast is shown.
                    toast = Toast.makeText(LoginActivity.this, getResultMessage(msg.obj.toString()), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
            }
        }
    };
    String logTag = "websoket";
    String[] credentials = new String[2];
    /**
     * Set to 1 when the zh-CN primary URL is used for server 1, otherwise 0; persisted as
     * "socketNum".
     */
    private int socketType = 1;
    /**
     * Name used in the last attempt. When it changes, attemptLogin resets loginFailed and
     * failCount, so the failure limit counts per user name.
     */
    private String lastUserName = "";
    private boolean loginFailed = false;
    /**
     * Wrong-password results (code "1") for the current name. At 3, attemptLogin refuses to send.
     */
    private int failCount = 0;
    /**
     * Opening of the LOGIN JSON; attemptLogin appends the quoted name, password, MOBILEINFO,
     * ACCOUTTYPE and PATH to close it.
     */
    String loginPrefix = "{\"COMMAND\":\"LOGINNAME\",\"ACCOUNT\":";
    String loginBody = null;
    /**
     * Opening of the INIT request, which connectInit closes with the login name and "\"}".
     */
    private String initMessagePrefix = "{\"PATH\":\"INIT\",\"COMMAND\":\"INIT\",\"ACCOUNT\":\"";
    private static final String ACCOUNT_TYPE_CLIENT = "CLIENT";
    private static final String ACCOUNT_TYPE_SALES = "SALES";
    private static final String PASSWORD_KEY_ALIAS = "userPass";
    /**
     * Matched in onActivityResult after the install-permission settings page returns.
     */
    private static final int REQUEST_CODE_INSTALL_PERMISSION = 0x401;
    private static final int SHOWTOAST = 274;
    private static final int LOGINOUTTIME = 4640;
    private static final int LOGINRESULT = 4641;
    int retryCount = 0;
    boolean connected = false;
    private String serverUrls[] = new String[4];

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored app language before onCreate, so resources load
        // in that language from the first layout.
        super.attachBaseContext(AppLanguageUtils.attachBaseContext(newBase, AppLanguageUtils.getAppLanguage(newBase)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When returning from the settings page with the install permission still not granted, the
        // same page opens again.
        if(requestCode == REQUEST_CODE_INSTALL_PERMISSION){
            if (!XXPermissions.isGranted(this, "android.permission.REQUEST_INSTALL_PACKAGES")){
                XXPermissions.startPermissionActivity(this,"android.permission.REQUEST_INSTALL_PACKAGES");
            }
        }
    }


    @Override
    @SuppressLint("ShowToast")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // The keyboard is hidden before validation, so its toast is not covered.
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                if (!validateInput()) return;
                attemptLogin();
                break;
            // Tapping the background only hides the keyboard.
            case R.id.login_main:
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ActivityBarUtils.showStatusBar(this, R.id.login_title);
        // Must run before initViews, which reads userType to check a radio button, and before the
        // URL choice below, which reads loginTypeIndex.
        restoreState();
        mobileInfo = getDeviceModel();
        initViews();

        // This first choice looks only at loginTypeIndex; the spinner listeners set the URL again
        // when the restored selections are delivered.
        serverUrl = loginTypeIndex == 0 ? getResources().getString(R.string.spn2url) : getResources().getString(R.string.spn3url);
        priceCache = new PriceHandDatabase(this);
        dataRepository = new DataRepository(this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        userNameField.setHintTextColor(0xFF959595);
        passwordField.setHintTextColor(0xFF959595);
        // restoreState leaves savedLoginName null when no name was ever saved.
        if (savedLoginName != null) {
            userNameField.setText(savedLoginName);
        }else {
            userNameField.setText("");
        }
        // A known login name with no remembered password puts the cursor in the password field.
        if (AppUtils.getLoginName() != null) {
            if (savedPassword == null) {
                passwordField.setFocusable(true);
                passwordField.setFocusableInTouchMode(true);
                passwordField.requestFocus();
            }
        }
        // 系统默认服务器地址
        ArrayAdapter<String> serverAdapter;
        // The flavor decides which server list the spinner shows.
        if (FlavorUtils.isDifeng()){
            serverAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout.layout_spn_login , getResources().getStringArray(R.array.trade_servers));
        }else {
            serverAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout.layout_spn_login, getResources().getStringArray(R.array.servers));
        }

        serverSpinner.setAdapter(serverAdapter);
        // 默认选择上一次的服务器地址
        serverSpinner.setSelection(serverIndex);
        ArrayAdapter<String> loginTypeAdapter = new ArrayAdapter<>(LoginActivity.this, R.layout.layout_spn_login, getResources().getStringArray(R.array.login_type));
        loginTypeSpinner.setAdapter(loginTypeAdapter);
        loginTypeSpinner.setSelection(loginTypeIndex);
        // With a remembered password, focus moves to the layout instead of the filled field. The
        // flag lets the first delete key wipe the whole password.
        if (savedPassword != null) {
            focusBlankView();
            passwordAutoFilled = true;
            passwordField.setText(savedPassword);
        }
        // Any delete key in the name field forgets the remembered password and persists that at
        // once, so an edited name never reuses it. Returning false lets the key still edit the
        // text.
        userNameField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    savedPassword = null;
                    passwordField.setText("");
                    saveLoginState();
                }
                return false;
            }
        });
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the first delete after an autofill clears the whole field and persists the
                // change; after that the flag is false and deletes act normally.
                if ((keyCode == KeyEvent.KEYCODE_DEL) && (passwordAutoFilled)) {
                    savedPassword = null;
                    passwordField.setText("");
                    saveLoginState();
                    passwordAutoFilled = false;
                }
                return false;
            }
        });

        // Position 0 maps to spn2url or spn3url by login type. Position 1 maps to spn1url or
        // spn5url on zh-CN and spn0url or spn4url elsewhere. For example, server 1 with type 1 on
        // zh-CN gives spn5url. Nulling loginSocket forces a new connection.
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                switch (position) {
                    case 0:
                        serverIndex = 0;
                        loginSocket = null;
                        if (loginTypeIndex == 0) {
                            serverUrl = getResources().getString(R.string.spn2url);
                        } else if (loginTypeIndex == 1) {
                            serverUrl = getResources().getString(R.string.spn3url);
                        }
                        break;
                    case 1:
                        serverIndex = 1;
                        loginSocket = null;
                        if (isChineseLocale()) {
                            if (loginTypeIndex == 0) {
                                serverUrl = getResources().getString(R.string.spn1url);
                            } else if (loginTypeIndex == 1) {
                                serverUrl = getResources().getString(R.string.spn5url);
                            }
                        } else {
                            if (loginTypeIndex == 0) {
                                serverUrl = getResources().getString(R.string.spn0url);
                            } else if (loginTypeIndex == 1) {
                                serverUrl = getResources().getString(R.string.spn4url);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            public void onNothingSelected(AdapterView arg0) {
            }
        });
        // The same URL table as the server listener, entered from the login-type side; for
        // example, type 0 with server 1 outside zh-CN gives spn0url.
        loginTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                switch (position) {
                    case 0:
                        loginTypeIndex = 0;
                        loginSocket = null;
                        if (serverIndex == 0) {
                            serverUrl = getResources().getString(R.string.spn2url);
                        } else if (serverIndex == 1) {
                            if (isChineseLocale()) {
                                serverUrl = getResources().getString(R.string.spn1url);
                            } else {
                                serverUrl = getResources().getString(R.string.spn0url);
                            }
                        }
                        break;
                    case 1:
                        loginTypeIndex = 1;
                        loginSocket = null;
                        if (serverIndex == 0) {
                            serverUrl = getResources().getString(R.string.spn3url);
                        } else if (serverIndex == 1) {
                            if (isChineseLocale()) {
                                serverUrl = getResources().getString(R.string.spn5url);
                            } else {
                                serverUrl = getResources().getString(R.string.spn4url);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            public void onNothingSelected(AdapterView arg0) {
            }
        });
        // The update check runs once, while the static flag is set, and clears it; two flavors
        // skip the download but still clear the flag.
        if (TradeStatic.isTellUp) {
            if (!FlavorUtils.isDifeng() && !FlavorUtils.isEunitedCapital()) {
                apkUpdater = new ApkUpdater(this);
                requestInstallPermission();
            }
            TradeStatic.isTellUp = false;
        }
    }

    /**
     * Granting starts ApkDownloadTask; denial opens the settings page for the denied permissions.
     */
    private void requestInstallPermission(){
        XXPermissions permissionRequest = XXPermissions.with(this);
        permissionRequest.permission("android.permission.REQUEST_INSTALL_PACKAGES")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List permissions, boolean allGranted) {
                        new ApkDownloadTask().execute();
                    }

                    @Override
                    public void onDenied(List permissions, boolean never) {
                        XXPermissions.startPermissionActivity(LoginActivity.this,permissions);
                    }
                });
    }

    /**
     * Runs apkUpdater.downloadApk on AsyncTask's background thread. apkUpdater is assigned in
     * onCreate before the permission request that starts this task.
     */
    public class ApkDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            downloadApkInBackground();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onDownloadFinished(result);
        }

        private void downloadApkInBackground() {
            // 在后台线程执行
            apkUpdater.downloadApk();
        }

        /**
         * Only forwards to AsyncTask's own onPostExecute; nothing else happens after the download.
         */
        private void onDownloadFinished(Void result) {
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the current field text as the login name along with the rest of the state.
        saveLoginState();
    }

    /**
     * Trimming makes a whitespace-only entry count as empty. The name is checked first, so at most
     * one toast appears.
     */
    private boolean validateInput() {
        String userNameInput = userNameField.getText().toString().trim();
        String passwordInput = passwordField.getText().toString().trim();
        // 检查用户名是否为空
        if (userNameInput.equals("")) {
            Toast.makeText(this, R.string.nouser, Toast.LENGTH_SHORT).show();
            return false;
        } else if (passwordInput.equals("")) {
            Toast.makeText(this, R.string.nopassword, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * 判断系统语言是否为简体中文（zh-CN）
     *
     * @return 是否为 zh-CN
     */
    public boolean isChineseLocale() {
        // On API N and later this reads the first system locale from the system resources, not the
        // app language set in attachBaseContext. Examples: "zh-TW" returns false, and a locale
        // with no country gives "zh-" and returns false.
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Locale.getDefault();
        }
        StringBuilder languageAndCountry = new StringBuilder();
        languageAndCountry.append(locale.getLanguage());
        languageAndCountry.append("-").append(locale.getCountry());
        if ("zh-CN".equals(languageAndCountry.toString())) {
            return true;
        }
        return false;
    }

    private void attemptLogin() {
        String userNameInput = userNameField.getText().toString();
        // The first attempt records the name; a different name resets the failure state.
        if (TextUtils.isEmpty(lastUserName)) {
            lastUserName = userNameInput;
        } else if (!lastUserName.equals(userNameInput)) {
            lastUserName = userNameInput;
            loginFailed = false;
            failCount = 0;
        }
        // After 3 code-"1" results for the same name, attempts stop on the device with the
        // error_exceed5 toast until the name changes.
        if (loginFailed) {
            if (failCount >= 3) {
                toast = Toast.makeText(this, getResources().getString(R.string.error_exceed5), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
        }
        // Without a remembered password the typed text is used. Otherwise the current field text
        // becomes savedPassword.
        if (savedPassword == null) {
            typedPassword = passwordField.getText().toString();
            // JSONObject.quote adds the surrounding quotes and escapes the name and password. The
            // message ends with MOBILEINFO, ACCOUTTYPE and PATH "LOGIN".
            loginBody = JSONObject.quote(userNameInput) + ",\"PASSWORD\":" + JSONObject.quote(typedPassword) + ",\"PLATFORM\":\"MobileTrade\",\"MOBILEINFO\":\"";
            loginMessage = loginPrefix + loginBody + mobileInfo + "\",\"ACCOUTTYPE\":\"" + accountType + "\",\"PATH\":\"LOGIN\"}";
            // Also chooses serverUrl and resets awaitingInitReply, so it must run before
            // connectLogin.
            startLoginTimeout();
            if (userNameInput != null) {
                if (typedPassword != null) {
                    // A socket still open from an earlier attempt is closed before connectLogin
                    // replaces the reference.
                    if (loginSocket != null) {
                        if (loginSocket.isConnected()) {
                            loginSocket.disconnect();
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            savedPassword = passwordField.getText().toString();
            loginBody = JSONObject.quote(userNameInput) + ",\"PASSWORD\":" + JSONObject.quote(savedPassword) + ",\"PLATFORM\":\"MobileTrade\",\"MOBILEINFO\":\"";
            loginMessage = loginPrefix + loginBody + mobileInfo + "\",\"ACCOUTTYPE\":\"" + accountType + "\",\"PATH\":\"LOGIN\"}";
            startLoginTimeout();
            // Here connectLogin is reached only when loginSocket is null. Otherwise the method
            // returns with the dialog shown and the timer running.
            if (loginSocket == null) {
                if (userNameInput != null) {
                    if (savedPassword != null) {
                        if (loginSocket != null) {
                            if (loginSocket.isConnected()) {
                                loginSocket.disconnect();
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        connectLogin();
    }

    /**
     * Picks the login url, shows the loading dialog and starts the timeout timer;
     * on timeout the backup url is tried for the second server on zh-CN systems
     */
    private void startLoginTimeout() {
        // Uses the same URL table as the spinners and also sets the timeout and socketType. For
        // example, server 1, zh-CN and type 0 give spn1url, 10000 ms and socketType 1.
        if (serverIndex == 0) {
            timeoutMillis = 15000; // 设置超时时间为15秒
            if (loginTypeIndex == 0) {
                serverUrl = getResources().getString(R.string.spn2url);
            } else if (loginTypeIndex == 1) {
                serverUrl = getResources().getString(R.string.spn3url);
            }
        } else if (serverIndex == 1) {
            if (isChineseLocale()) {
                // zh-CN 系统 10秒
                socketType = 1;
                timeoutMillis = 10000;
                if (loginTypeIndex == 0) {
                    serverUrl = getResources().getString(R.string.spn1url);
                } else if (loginTypeIndex == 1) {
                    serverUrl = getResources().getString(R.string.spn5url);
                }
            } else {
                // 其他系统语言 15秒
                socketType = 0;
                timeoutMillis = 15000;
                if (loginTypeIndex == 0) {
                    serverUrl = getResources().getString(R.string.spn0url);
                } else if (loginTypeIndex == 1) {
                    serverUrl = getResources().getString(R.string.spn4url);
                }
            }
        }
        // A new dialog for each attempt; the timers and result handling dismiss this instance.
        loginDialog = new LoadingDialog(LoginActivity.this, 1, getResources().getString(R.string.logining));
        loginDialog.show();
        // A new attempt has no INIT reply yet, so its timeout may close the dialog again.
        awaitingInitReply = true;
        loginTimer = new CountDownTimer(timeoutMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // On zh-CN server 1 the first timeout falls back to the backup URL instead of
                // ending. Elsewhere it dismisses the dialog and posts LOGINOUTTIME only while the
                // dialog shows and no INIT reply has come.
                if ((serverIndex == 1) && (isChineseLocale())) {
                    retryWithBackupUrl();
                } else {
                    if (loginDialog.isShowing()) {
                        if (awaitingInitReply) {
                            Message msg = new Message();
                            msg.what = LOGINOUTTIME;
                            loginDialog.dismiss();
                            handler.sendMessage(msg);
                            awaitingInitReply = true;
                        }
                    }
                }
            }
        }.start();
        // The back key is consumed, so the loading dialog cannot be dismissed by hand; only a
        // timeout or a result closes it.
        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * 重试备线路
     */
    private void retryWithBackupUrl() {
        // Switches to the non-zh-CN URL of server 1 and starts a 12-second timer whose expiry ends
        // the attempt. For example, a zh-CN client login waits 10 s on spn1url, then up to 12 s on
        // spn0url, 22 s at most before the timeout toast.
        socketType = 0;
        // 二次重连超时时间
        initTimer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (loginDialog.isShowing()) {
                    if (awaitingInitReply) {
                        Message msg = new Message();
                        msg.what = LOGINOUTTIME;
                        loginDialog.dismiss();
                        handler.sendMessage(msg);
                        awaitingInitReply = true;
                    }
                }
            }
        }.start();
        // Any login type other than 0 uses spn4url.
        if (loginTypeIndex == 0) {
            serverUrl = getResources().getString(R.string.spn0url);
        } else {
            serverUrl = getResources().getString(R.string.spn4url);
        }
        // The first socket is closed before the field is replaced by a new one.
        if (loginSocket != null) {
            loginSocket.disconnect();
        }
        connectLogin();
    }

    /**
     * Connects to serverUrl + "/LOGIN" and sends loginMessage once connected. Each text reply is
     * an envelope whose "message" string is itself JSON for handleLoginResult. The disconnect and
     * error callbacks are empty, so connection failures show only through the timers.
     */
    private void connectLogin() {
        Mylog.myLog("*********************************");
        Mylog.myLog("login url ==" + serverUrl);
        Mylog.myLog("*********************************");
        Mylog.myLog("*********************************   >>>>> " + isChineseLocale());
        List<HttpHeader> headers = Arrays.asList(new HttpHeader("Cookie", "session=abcd"));
        loginSocket = new WebSocketClient(URI.create(serverUrl + "/LOGIN"), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                loginSocket.send(loginMessage);
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject resultObj = new JSONObject(message);
                    String body = resultObj.getString("message");
                    handleLoginResult(body);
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
        }, headers);
        loginSocket.connect();
    }

    private void handleLoginResult(String message) {
        JSONObject loginResult;
        try {
            loginResult = new JSONObject(message);
            // "5" is the only success code. On success the reply's LoginId, StopLimitMode,
            // AccountType, key, Language, Account and IsNewStopLimit are stored in fields or
            // TradeStatic.
            if (loginResult.getString("LoginResult").equals("5")) {
                // isSameUser is set to false when the field name differs from
                // AppUtils.getLoginName(); this method never sets it to true.
                if (!userNameField.getText().toString().equals(AppUtils.getLoginName())) {
                    TradeStatic.isSameUser = false;
                }
                loginId = loginResult.getString("LoginId");
                TradeStatic.isgroup = loginResult.getString("StopLimitMode");
                userType = loginResult.getString("AccountType");
                sessionKey = loginResult.getString("key");
                language = loginResult.getString("Language");
                account = loginResult.getString("Account");
                isNewStopLimit = loginResult.getInt("IsNewStopLimit");
                // After the first successful login with a typed password, that password becomes
                // the remembered one, which saveLoginState then seals.
                if (savedPassword == null) {
                    savedPassword = typedPassword;
                }
                if (loginTimer != null)
                    loginTimer.cancel();
                if (initTimer != null)
                    initTimer.cancel();
                saveLoginState();
                // The AccountType returned by the server, not the radio selection, chooses the
                // route.
                if (ACCOUNT_TYPE_SALES.equals(userType)) {
                    /** 销售账号处理 */
                    enterSalesPage();
                } else {
                    // Client path: the LOGIN socket is closed and the INIT socket takes over.
                    if (loginSocket != null && loginSocket.isConnected()) {
                        loginSocket.disconnect();
                    }
                    connectInit();
                }
            } else {
                // Failure: the remembered password is forgotten and persisted, and the code goes
                // to the handler, which shows the mapped text.
                loginDialog.dismiss();
                savedPassword = null;
                saveLoginState();
                Message msg = new Message();
                msg.what = LOGINRESULT;
                msg.obj = loginResult.getString("LoginResult");
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }


    }

    /**
     * 销售账号处理
     */
    private void enterSalesPage() {

        // Closes both sockets, applies the server's language, opens BaseActivity with the user
        // type and finishes this activity. Language codes map "eng" to "en", "simp" to "zh" and
        // "tra" to "zh-hant"; any other value keeps the current language.
        if (priceSocket != null)
            priceSocket.disconnect();
        if (loginSocket != null)
            loginSocket.disconnect();
        if (!TextUtils.isEmpty(language)) {
            switch (language) {
                case "eng":
                    changeLanguage("en");
                    break;
                case "simp":
                    changeLanguage("zh");
                    break;
                case "tra":
                    changeLanguage("zh-hant");
                    break;
                default:
                    break;
            }
        }
        if (loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra("usertype", userType);
        startActivity(intent);
        finish();
    }

    private void changeLanguage(String lang) {
        // The language is applied to both the activity and the application context.
        AppLanguageUtils.changeAppLanguage(LoginActivity.this, lang);
        AppLanguageUtils.changeAppLanguage(MyApplication.getContext(), lang);
    }

    private String getResultMessage(String code) {
        String resultMsg;
        // Code "1" also clears the password and counts a failure toward the limit of 3. Code "3"
        // uses the same text as the limit reached on the device, and unknown codes get
        // regidter_unknown.
        if (code.equals("1")) {
            resultMsg = getResources().getString(R.string.upaerror);
            savedPassword = null;
            passwordField.setText("");
            loginFailed = true;
            failCount++;
        } else if (code.equals("2")) {
            resultMsg = getResources().getString(R.string.stop_user);
        } else if (code.equals("3")) {
            resultMsg = getResources().getString(R.string.error_exceed5);
        } else if (code.equals("5")) {
            resultMsg = getResources().getString(R.string.regidter_succ);
        } else {
            resultMsg = getResources().getString(R.string.regidter_unknown);
        }
        return resultMsg;
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void showErrorOnUi(String message) {
        // runOnUiThread runs the toast at once on the main thread and posts it otherwise; the INIT
        // socket callbacks call this.
        runOnUiThread(() -> showToast(message));
    }

    public void restoreState() {
        // 获取一个SharedPreferences对象:
        userPreferences = getSharedPreferences("user", MODE_PRIVATE);
        savedLoginName = userPreferences.getString("login_name", null);
        savedPassword = openPassword(userPreferences.getString("userPass", null));
        serverIndex = userPreferences.getInt("spNum", 0);
        loginTypeIndex = userPreferences.getInt("typesp", 0);
        userType = userPreferences.getString("userType", null);
        language = userPreferences.getString("language", null);
        isNewStopLimit = userPreferences.getInt("isNewStopLimit", 0);
    }

    public void saveLoginState() {
        // 保存登入状态
        userPreferences = getSharedPreferences("user", MODE_PRIVATE);
        // "account" and "userId" both receive the login reply's Account. A null from sealPassword
        // makes putString remove "userPass". commit writes synchronously before returning.
        preferencesEditor = userPreferences.edit();
        preferencesEditor.putString("account", account);
        preferencesEditor.putString("userId", account);
        preferencesEditor.putString("login_name", userNameField.getText().toString());
        preferencesEditor.putString("userPass", sealPassword(savedPassword));
        preferencesEditor.putInt("spNum", serverIndex);
        preferencesEditor.putInt("typesp", loginTypeIndex);
        preferencesEditor.putString("onLineId", loginId);
        preferencesEditor.putInt("socketNum", socketType);
        preferencesEditor.putString("userType", userType);
        preferencesEditor.putString("key", sessionKey);
        preferencesEditor.putString("language", language);
        preferencesEditor.putInt("isNewStopLimit", isNewStopLimit);
        preferencesEditor.commit();
    }

    /**
     * The remembered password as stored: AES-GCM under a key that never leaves the Android
     * Keystore, "iv:ciphertext" in Base64. Null when there is none or the Keystore cannot seal
     * it, so the password is then not remembered.
     */
    private static String sealPassword(String password) {
        if (password == null) {
            return null;
        }
        try {
            // The cipher is initialised without an IV, so the Keystore makes a fresh random IV on
            // each call, read back with getIV. doFinal appends the GCM tag to the ciphertext, and
            // the stored form is "ivBase64:cipherBase64".
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** The password sealPassword stored, or null when there is none or it cannot be opened. */
    private static String openPassword(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            // Base64 has no ':', so parts[0] is the IV and parts[1] the ciphertext. A value with
            // no colon, a changed value or a lost key throws, and the method returns null.
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag length matches the default tag that the encrypting cipher produced.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The Keystore key that seals the remembered password, made on first use. */
    private static SecretKey passwordKey() throws Exception {
        // load(null) must run before the AndroidKeyStore can be read. An existing key under the
        // alias is reused; otherwise an AES key limited to GCM with no padding is generated inside
        // the Keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(PASSWORD_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(PASSWORD_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    /**
     * 连接初始化接口，获取产品信息和价格
     */
    private void connectInit() {
        // Connects to serverUrl plus AppUtils.getUrlSuffix() and sends INIT for the login name. An
        // INIT reply stores product data and asks for PRICE on the same socket. A PRICE reply
        // closes the socket and leads on to BaseActivity, while Error ends the attempt with a
        // toast.
        Mylog.myLog("*********************************");
        Mylog.myLog("INIT url ==  初始化产品信息" + serverUrl + AppUtils.getUrlSuffix());

        Mylog.myLog("*********************************");
        List<HttpHeader> headers = Arrays.asList(new HttpHeader("Cookie1", "session=" + AppUtils.getLoginInfo()[2]));
        priceSocket = new WebSocketClient(URI.create(serverUrl + AppUtils.getUrlSuffix()), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                priceSocket.send(initMessagePrefix + AppUtils.getLoginName() + "\"}");
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject priceObject = new JSONObject(message);
                    String type = priceObject.getString("type");
                    String body = priceObject.getString("message");
                    // Cleared on every parsed reply, Error included, so a later timer expiry does
                    // not show a second timeout.
                    awaitingInitReply = false;
                    switch (type) {
                        case "PRICE":
                            if (priceSocket != null && priceSocket.isConnected()) {
                                priceSocket.disconnect();
                            }
                            // PRICE carries "message" as a JSON object, while INIT and Error carry
                            // it as a string.
                            onPriceReceived(priceObject.getJSONObject("message"));
                            break;
                        case "INIT":
                            onInitReceived(body);
                            break;
                        case "Error":
                            if (loginDialog.isShowing())
                                loginDialog.dismiss();
                            priceSocket.disconnect();
                            // Nulling loginSocket lets the remembered-password path of
                            // attemptLogin connect again on the next tap.
                            loginSocket=null;
                            showErrorOnUi(body);
                            break;
                        default:
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(byte[] data) {
            }

            // The server or the network ended INIT before the prices came (this side closes the
            // socket only after them), and the login timers are already cancelled: close the
            // dialog and tell the user, as an Error reply does.
            @Override
            public void onDisconnect(int code, String reason) {
                if (loginDialog.isShowing())
                    loginDialog.dismiss();
                loginSocket=null;
                showErrorOnUi(getResources().getString(R.string.regidter_unknown));
            }

            @Override
            public void onError(Exception error) {
                // Errors take the same path as a disconnect, with code -1.
                onDisconnect(-1, error.getMessage());
            }
        }, headers);
        priceSocket.connect();
    }

    public void onPriceReceived(JSONObject priceJsonObject) {
        // Prices are saved twice, parsed and raw, then the price time. A missing PriceTime is only
        // logged and the flow still opens BaseActivity, with the same language mapping as the
        // sales path.
        dataRepository.savePrices(priceJsonObject);
        dataRepository.saveRawPrices(priceJsonObject);
        try {
            String priceTimeStamp = priceJsonObject.getString("PriceTime");
            dataRepository.savePriceTime(priceTimeStamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(language)) {
            switch (language) {
                case "eng":
                    changeLanguage("en");
                    break;
                case "simp":
                    changeLanguage("zh");
                    break;
                case "tra":
                    changeLanguage("zh-hant");
                    break;
                default:
                    break;
            }
        }

        if (loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        Intent intent = new Intent(this, BaseActivity.class);
        intent.putExtra("usertype", userType);
        startActivity(intent);
        finish();
    }

    public void onInitReceived(String initJSONArray) {
        // The product data is stored and the database closed before PRICE is requested, because
        // the PRICE reply finishes this activity.
        priceCache.replacePriceHands(initJSONArray);
        priceCache.closeDatabase();
        priceSocket.send("{\"PATH\":\"INIT\",\"COMMAND\":\"PRICE\",\"ACCOUNT\":\"" + AppUtils.getLoginName() + "\"}");
    }

    private void initViews() {
        loginLayout = findViewById(R.id.login_main);
        loginButton = findViewById(R.id.login_btn);

        userNameField = findViewById(R.id.use_name);
        passwordField = findViewById(R.id.use_password);
        serverSpinner = findViewById(R.id.login_spinner);
        loginTypeSpinner = findViewById(R.id.spinner_type);
        // Flavors hide one or both spinners. A hidden spinner keeps its restored selection, so the
        // URL still follows the persisted indices.
        if (FlavorUtils.isGfa() || FlavorUtils.isGfaInvest() || FlavorUtils.isNericoBrothers()) {
            loginTypeSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isEastern() || FlavorUtils.isEunitedCapital()) {
            loginTypeSpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isYjt()) {
            loginTypeSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isPrimegreat()) {
            serverSpinner.setVisibility(View.GONE);
        } else if (FlavorUtils.isDifeng() || FlavorUtils.isDf() || FlavorUtils.isWt()|| FlavorUtils.isTs()|| FlavorUtils.isWljy()|| FlavorUtils.isJb()|| FlavorUtils.isGoldVista()){
            loginTypeSpinner.setVisibility(View.GONE);
            serverSpinner.setVisibility(View.GONE);
        }
        loginLayout.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        accountTypeGroup = findViewById(R.id.rg_accout_type);
        clientRadio = findViewById(R.id.rb_client);
        salesRadio = findViewById(R.id.rb_sales);

        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int rbId) {
                switch (rbId) {
                    case R.id.rb_client:
                        // The listener acts only when the reported button is actually checked.
                        if (!clientRadio.isChecked()) return;
                        accountType = ACCOUNT_TYPE_CLIENT;
                        break;
                    case R.id.rb_sales:
                        if (!salesRadio.isChecked()) return;
                        accountType = ACCOUNT_TYPE_SALES;
                        break;
                }
            }
        });
        // The radio button is preselected from the persisted userType, and setChecked fires the
        // listener, so accountType follows. With no saved type, accountType stays at CLIENT.
        if (userType != null) {
            if (userType.equals(ACCOUNT_TYPE_CLIENT)) {
                clientRadio.setChecked(true);
            } else if (userType.equals(ACCOUNT_TYPE_SALES)) {
                salesRadio.setChecked(true);
            }
        }
    }

    private void focusBlankView() {
        // Moving focus to the layout keeps the filled password field from holding the cursor.
        loginLayout.setFocusable(true);
        loginLayout.setFocusableInTouchMode(true);
        loginLayout.requestFocus();
    }

    /**
     * Returns MODEL and BRAND joined by "_"; for model "M1" and brand "B" the result is "M1_B".
     */
    private String getDeviceModel() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        @SuppressLint("HardwareIds") String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        return model + "_" + brand;
    }
}
