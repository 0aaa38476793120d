/*
 * Tests LoginActivity against the server reached through AppTestSupport. It covers the field
 * checks, client and sales logins and what they save, refusal and lockout messages, timeouts, the
 * remembered password, and the update check that downloads and installs a newer APK. setUp clears
 * TradeStatic.isTellUp, obtains the server before any screen starts, and registers MemoryKeyStore
 * under the AndroidKeyStore name; tearDown removes it again. Each login attempt goes through
 * typeAndLogin or a tap on login_btn. The test then waits for a toast, a dialog or the next
 * started activity, either with waitUntil or by idling the main looper.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;

import app.chart.CustomerListFragment;
import app.db.DataRepository;
import app.db.PriceHandDatabase;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.bean.PriceList;
import com.galrarel.androidtrade.bean.TradeStatic;
import com.galrarel.androidtrade.update.FileProvider;
import com.galrarel.androidtrade.util.AppLanguageUtils;

import common.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import support.AppTestSupport;

/** The login screen against the stand-in: checks, results, the session it saves, the update check. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The flag is static and the update tests set it. Clearing it here stops a plain start()
        // from running the update check.
        TradeStatic.isTellUp = false;
        AppTestSupport.server();
        // Security.addProvider does nothing when a provider with the same name is already
        // installed, so the old provider is removed first. After that, KeyStore and KeyGenerator
        // lookups by that name reach the in-memory one.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new MemoryKeyStore());
    }

    @After
    public void tearDown() {
        // Unregisters the provider. Its KEYS map is static, so the keys themselves stay in memory.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void emptyUserNameOrPasswordShowsItsToastAndSendsNothing() {
        LoginActivity login = start();
        AppTestSupport.typeAndLogin(login, "", "123456", false);
        assertEquals(app.getString(R.string.nouser), ShadowToast.getTextOfLatestToast());
        AppTestSupport.typeAndLogin(login, "100000101", "", false);
        assertEquals(app.getString(R.string.nopassword), ShadowToast.getTextOfLatestToast());
        // No dialog means no request was sent: the empty-field checks stop before any network
        // step.
        assertNull("no login dialog, nothing sent", ShadowDialog.getLatestDialog());
    }

    @Test
    public void clientLoginSavesSessionLoadsProductsAppliesLanguageAndOpensHome() {
        Intent next = AppTestSupport.login("100000003", "123456", false);
        // A client login goes on to BaseActivity with usertype CLIENT.
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CLIENT", next.getStringExtra("usertype"));
        SharedPreferences user = app.getSharedPreferences("user", 0);
        assertEquals("100000003", user.getString("account", null));
        assertEquals("100000003", AppUtils.getLoginName());
        assertNotNull(user.getString("onLineId", null));
        // INIT items went into PriceHandDatabase, then INIT/PRICE quotes into DataRepository.
        List<PriceList> products = new DataRepository(app).getPriceLists();
        assertEquals(3, products.size());
        PriceHandDatabase hands = new PriceHandDatabase(app);
        for (PriceList p : products) {
            assertEquals(p.getPricelistId(), hands.getNameId(p.getPricelistName()));
            assertFalse(p.getPricelistName(), p.getPricelistSell().isEmpty() || p.getPricelistBuy().isEmpty());
        }
        // The account's language ("tra") is applied: the home page names products in traditional Chinese.
        assertEquals("zh-hant", AppLanguageUtils.getAppLanguage(app));
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.home_listview);
        // The home list fills asynchronously, so the test waits up to five seconds for one row per
        // product.
        AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == products.size(), 5000);
        for (int i = 0; i < products.size(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // With the traditional-Chinese language applied, each row shows the product's HK name.
            assertEquals(products.get(i).getPricelistNameHK(), text(row, R.id.item_price_name));
            // Sell and buy are shown as plain decimals with a point.
            assertTrue(text(row, R.id.item_price_sell).matches("\\d+\\.\\d+"));
            assertTrue(text(row, R.id.item_price_buy).matches("\\d+\\.\\d+"));
        }
    }

    @Test
    public void salesLoginOpensTheCustomerList() {
        Intent next = AppTestSupport.login("200000001", "123456", true);
        assertEquals("SALES", next.getStringExtra("usertype"));
        assertTrue("a sales login runs no INIT", new DataRepository(app).getPriceLists().isEmpty());
        BaseActivity main = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        ListView customers = main.findViewById(R.id.customerList);
        assertNotNull(customers);
        assertNull(main.findViewById(R.id.home_listview));
        // Rows besides the list's header and footer arrive from GETACCOUNTLIST.
        AppTestSupport.waitUntil(() -> customers.getAdapter().getCount() > 2, 5000);
        // The visible page must be the customer list fragment.
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof CustomerListFragment && f.isVisible()));
    }

    @Test
    public void refusedLoginsShowTheirMessages() {
        LoginActivity login = start();
        // A wrong password shows upaerror and also clears the password field.
        assertEquals(app.getString(R.string.upaerror), tapForToast(login, "100000102", "654321"));
        assertEquals("", text(login, R.id.use_password));
        // This account is expected to be refused as a stopped user.
        assertEquals(app.getString(R.string.stop_user), tapForToast(login, "100000009", "123456"));
        // The server refuses every login with "9", which the screen is expected to show as
        // regidter_unknown. The finally block restores normal logins even if the assert fails.
        AppTestSupport.server().setLoginRefusal("9");
        try {
            assertEquals(app.getString(R.string.regidter_unknown), tapForToast(login, "100000101", "123456"));
        } finally {
            AppTestSupport.server().setLoginRefusal(null);
        }
        // None of the refusals opened another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void threeFailuresStopTriesLocallyAndFiveLockTheAccount() {
        LoginActivity login = start();
        String wrong = app.getString(R.string.upaerror);
        String exceeded = app.getString(R.string.error_exceed5);
        // Three wrong passwords, each sent to the server and refused.
        for (int i = 0; i < 3; i++) {
            assertEquals(wrong, tapForToast(login, "100000103", "654321"));
        }
        // The last dialog and the toast count are noted, so the test can show that the fourth try
        // sends nothing.
        Dialog lastDialog = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        AppTestSupport.typeAndLogin(login, "100000103", "654321", false);
        // The fourth try toasts at once, with no wait, and its text is the exceeded message.
        assertEquals("refused at once", toasts + 1, ShadowToast.shownToastCount());
        assertEquals(exceeded, ShadowToast.getTextOfLatestToast());
        assertSame("nothing sent", lastDialog, ShadowDialog.getLatestDialog());
        // Another user name resets the local count; the server counts the account's fourth and
        // fifth failure, then refuses even the right password.
        assertEquals(wrong, tapForToast(login, "100000199", "654321"));
        assertEquals(wrong, tapForToast(login, "100000103", "654321"));
        assertEquals(wrong, tapForToast(login, "100000103", "654321"));
        // Even the right password is now refused with the exceeded message.
        assertEquals(exceeded, tapForToast(login, "100000103", "123456"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void noReplyInTimeShowsTheTimeoutMessage() {
        // The server does not answer LOGINNAME. The finally block restores it for the tests that
        // follow.
        AppTestSupport.server().setFailingCommand("LOGINNAME");
        try {
            LoginActivity login = start();
            AppTestSupport.typeAndLogin(login, "100000101", "123456", false);
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Moving looper time 16 seconds forward passes the screen's reply timeout, which
            // closes the loading dialog and shows login_outtime.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertFalse(loading.isShowing());
            assertEquals(app.getString(R.string.login_outtime), ShadowToast.getTextOfLatestToast());
        } finally {
            AppTestSupport.server().setFailingCommand(null);
        }
    }

    @Test
    public void initEndedByTheServerClosesTheDialogAndALaterAttemptStillTimesOut() {
        // PRICE fails, so the login is expected to get as far as the price request and then close
        // its dialog with the regidter_unknown toast.
        AppTestSupport.server().setFailingCommand("PRICE");
        try {
            LoginActivity login = start();
            AppTestSupport.typeAndLogin(login, "100000101", "123456", false);
            Dialog loading = ShadowDialog.getLatestDialog();
            String failed = app.getString(R.string.regidter_unknown);
            // This is a real-time wait of up to 10 seconds, because the reply comes from the
            // server.
            AppTestSupport.waitUntil(() -> !loading.isShowing() && failed.equals(ShadowToast.getTextOfLatestToast()), 10000);
            // The INIT reply came before; a new attempt that gets no reply still ends at its timeout.
            AppTestSupport.server().setFailingCommand("LOGINNAME");
            login.findViewById(R.id.login_btn).performClick();
            Dialog again = ShadowDialog.getLatestDialog();
            // A second tap opens a new loading dialog rather than reusing the closed one.
            assertNotSame(loading, again);
            // The new attempt must still reach its own timeout after 16 seconds of looper time,
            // with no next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            assertFalse(again.isShowing());
            assertEquals(app.getString(R.string.login_outtime), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            AppTestSupport.server().setFailingCommand(null);
        }
    }

    @Test
    public void nameAndPasswordAreRememberedAndDeletingForgetsThePassword() {
        AppTestSupport.login("100000101", "123456", false);
        SharedPreferences user = app.getSharedPreferences("user", 0);
        // Kept sealed by the Keystore, not as typed.
        assertFalse(user.getString("userPass", "123456").contains("123456"));
        // The session id from the first login, compared with the one the next login saves.
        String firstId = user.getString("onLineId", null);
        LoginActivity again = start();
        // A new login screen fills both fields from what was saved.
        assertEquals("100000101", text(again, R.id.use_name));
        assertEquals("123456", text(again, R.id.use_password));
        // A tap logs in with the remembered password; the session takes the new LoginId.
        tapForNextScreen(again);
        assertNotEquals(firstId, user.getString("onLineId", null));
        // AppUtils.getLoginInfo()[2] is expected to hold the same LoginId as the onLineId
        // preference.
        assertEquals(user.getString("onLineId", null), AppUtils.getLoginInfo()[2]);

        LoginActivity third = start();
        // A delete key in the password field clears it and removes the stored userPass.
        pressDelete(third, R.id.use_password);
        assertEquals("", text(third, R.id.use_password));
        assertNull(user.getString("userPass", null));
        // Typed and successful, it is remembered again; deleting in the name field forgets it.
        ((TextView) third.findViewById(R.id.use_password)).setText("123456");
        tapForNextScreen(third);
        LoginActivity last = start();
        assertEquals("123456", text(last, R.id.use_password));
        // A delete key in the name field clears the password as well, along with its stored copy.
        pressDelete(last, R.id.use_name);
        assertEquals("", text(last, R.id.use_password));
        assertNull(user.getString("userPass", null));
    }

    @Test
    public void updateCheckInstallsOnlyANewerApk() throws Exception {
        // The installed version code. The server offers first this same version, then one higher.
        long installed = PackageInfoCompat.getLongVersionCode(
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        // nanoTime makes the content unique for each run, so the later byte comparison proves that
        // this file is the one that was saved.
        byte[] content = ("apk " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), content);
        // With install permission granted, a newer version goes straight to the installer intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        try {
            // setApk takes an int version, hence the cast of the long version code.
            AppTestSupport.server().setApk(apk, (int) installed);
            // An equal version starts no installer.
            assertNull("same version: no install", shadowOf(startUpdateCheck()).getNextStartedActivity());
            assertFalse("checked once a process", TradeStatic.isTellUp);

            AppTestSupport.server().setApk(apk, (int) installed + 1);
            // One version higher: the check is expected to start a VIEW intent for the package
            // archive through the app's file provider, with read access granted on the URI.
            Intent installer = shadowOf(startUpdateCheck()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("com.galrarel.android.jb.fileprovider", installer.getData().getAuthority());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The URI names the saved APK for the installer.
            Robolectric.buildContentProvider(FileProvider.class).create();
            try (Cursor file = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertEquals(content.length, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
                String name = file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                // The saved copy sits under cacheDir/apk with that display name and holds exactly
                // the bytes that were served.
                assertArrayEquals(content, Files.readAllBytes(new File(app.getCacheDir(), "apk/" + name).toPath()));
            }
        } finally {
            // Stops serving the APK and deletes the temporary file, even when an assert failed.
            AppTestSupport.server().setApk(null, 0);
            apk.delete();
        }
    }

    @Test
    public void updateCheckWithoutInstallPermissionOpensItsSettingsPage() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // With the flag set, start() runs the update check, which finds that installs are not
        // allowed.
        TradeStatic.isTellUp = true;
        LoginActivity login = start();
        // The unknown-sources settings page for this package must be opened for a result.
        ShadowActivity.IntentForResult page = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.intent.getAction());
        assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
        // Back from the page still without the permission: the page opens again.
        shadowOf(login).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.IntentForResult again = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, again.intent.getAction());
        // The reopened page uses the same request code as the first.
        assertEquals(page.requestCode, again.requestCode);
    }

    /** Robolectric has no AndroidKeyStore: this one keeps its AES keys in memory. */
    public static final class MemoryKeyStore extends Provider {
        /**
         * Static and shared by Generator and Store: the key generated under an alias is the one
         * the store returns for it. The keys stay for the life of the JVM, across tests.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public MemoryKeyStore() {
            // Offers only two services under the AndroidKeyStore name: a KeyStore type and an AES
            // KeyGenerator.
            super("AndroidKeyStore", "1", "in-memory AndroidKeyStore for tests");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        /**
         * Supports only the init that takes a parameter spec, which must be a KeyGenParameterSpec;
         * any other spec type throws ClassCastException. The other inits throw.
         */
        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override
            protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            }

            @Override
            protected void engineInit(SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void engineInit(int keySize, SecureRandom random) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected SecretKey engineGenerateKey() {
                // Makes a random 256-bit AES key and stores it under the alias from init. Without
                // that init the alias is null, and ConcurrentHashMap throws NullPointerException
                // on the null key.
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                SecretKey key = new SecretKeySpec(bytes, "AES");
                KEYS.put(alias, key);
                return key;
            }
        }

        /**
         * Holds key entries only and keeps them in KEYS. Load and store do nothing and passwords
         * are ignored, so every instance sees the same keys; certificate lookups answer null or
         * false.
         */
        public static final class Store extends KeyStoreSpi {
            public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            public int engineSize() { return KEYS.size(); }
            public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            public void engineLoad(InputStream stream, char[] password) { }
            public void engineStore(OutputStream stream, char[] password) { }
            public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
            public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
            public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
            public boolean engineIsCertificateEntry(String alias) { return false; }
            public Certificate engineGetCertificate(String alias) { return null; }
            public Certificate[] engineGetCertificateChain(String alias) { return null; }
            public String engineGetCertificateAlias(Certificate cert) { return null; }
            public Date engineGetCreationDate(String alias) { return null; }
        }
    }

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** A new login screen with the update check due; returns once its download task has ended. */
    private static LoginActivity startUpdateCheck() throws InterruptedException {
        // AsyncTask work runs on a private single-thread executor. Shutting it down and awaiting
        // termination waits for the download task to end, and idling then delivers the task's
        // result on the main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        TradeStatic.isTellUp = true;
        LoginActivity login = start();
        worker.shutdown();
        // Fails the test if the download has not ended within ten seconds.
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Logs in as a client and waits for the toast of the reply. */
    private static String tapForToast(LoginActivity login, String user, String password) {
        // Counts the toasts before the tap, so the wait also ends on a new toast whose text
        // matches the previous one.
        int before = ShadowToast.shownToastCount();
        AppTestSupport.typeAndLogin(login, user, password, false);
        AppTestSupport.waitUntil(() -> ShadowToast.shownToastCount() > before, 5000);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps login (fields as they are) and waits for the next screen. */
    private static void tapForNextScreen(LoginActivity login) {
        login.findViewById(R.id.login_btn).performClick();
        // Waits up to five seconds for the screen after login to be started.
        AppTestSupport.waitUntil(() -> shadowOf(login).getNextStartedActivity() != null, 5000);
    }

    private static void pressDelete(Activity activity, int field) {
        // Sends a single DEL key-down event to the field's view.
        activity.findViewById(field).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
