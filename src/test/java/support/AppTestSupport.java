package support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.activity.LoginActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tradeserver.TradingServer;

/** Shared test plumbing: the stand-in server in process, waiting on real socket threads, logging in. */
public final class AppTestSupport {
    private static TradingServer server;

    private AppTestSupport() {
    }

    /** The stand-in on the port every server URL of the app names, started once per test JVM. */
    public static synchronized TradingServer server() {
        if (server == null) {
            try {
                TradingServer started = new TradingServer(18080, 18081);
                started.start();
                server = started;
            } catch (Exception e) {
                throw new AssertionError("stand-in did not start", e);
            }
        }
        return server;
    }

    /** Runs the main looper until the condition holds; socket callbacks arrive on their own threads. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached within " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Fills the login screen as a user would and taps the login button. */
    public static void typeAndLogin(Activity login, String user, String password, boolean sales) {
        ((RadioButton) login.findViewById(sales ? R.id.rb_sales : R.id.rb_client)).setChecked(true);
        ((EditText) login.findViewById(R.id.use_name)).setText(user);
        ((EditText) login.findViewById(R.id.use_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in through LoginActivity against the stand-in and returns the intent it starts next. */
    public static Intent login(String user, String password, boolean sales) {
        server();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        typeAndLogin(login, user, password, sales);
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            // Pages of the system (the install-permission page) are passed over.
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        }, 20000);
        return next[0];
    }
}
