/*
 * Drives the app by hand in one Robolectric run. It starts the launcher activity and saves a PNG
 * of it, then fills in the login from system properties. The main looper runs for up to 30 s until
 * the login screen starts an explicit activity, which is then built as well. After about five more
 * seconds of looper work, that second screen is saved.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import support.AppTestSupport;

/**
 * Starts the app in Robolectric against a running stand-in: the launcher activity of the manifest,
 * a login with -Dlaunch.user and -Dlaunch.password (-Dlaunch.sales=true for a sales user), and a
 * PNG of each screen reached, in target/screens. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager gives the intent for the activity the manifest marks as the
        // launcher.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity login = start(intent);
        snapshot(login, 1);
        AppTestSupport.typeAndLogin(login, System.getProperty("launch.user", ""),
                System.getProperty("launch.password", ""), Boolean.getBoolean("launch.sales"));
        // The one-slot array lets the lambda pass the found intent out, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        AppTestSupport.waitUntil(() -> {
            Intent started = shadowOf(login).getNextStartedActivity();
            // Started intents without a component are skipped, and the wait goes on until an
            // explicit one appears.
            if (started != null && started.getComponent() != null) {
                next[0] = started;
            }
            return next[0] != null;
        }, 30000);
        Activity main = start(next[0]);
        long settle = System.currentTimeMillis() + 5000;
        // The condition only turns true after the five-second mark, so waitUntil spends that time
        // running the main looper to let socket replies arrive. The 10 s bound just caps the wait.
        AppTestSupport.waitUntil(() -> System.currentTimeMillis() > settle, 10000);
        snapshot(main, 2);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void snapshot(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException on a zero width or height, so this relies
        // on setup having laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The index keeps files in the order the screens were reached; index 2 and an activity
        // class Main give 2-Main.png.
        File file = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
