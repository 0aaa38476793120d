package support;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * utilcodex's AppUtils.exitApp() calls System.exit(0), which would end the test JVM;
 * robolectric.properties installs this shadow for every test, and it only counts the calls.
 */
@Implements(className = "com.blankj.utilcode.util.AppUtils", isInAndroidSdk = false)
public class ShadowExitApp {
    public static int exits;

    @Implementation
    protected static void exitApp() {
        exits++;
    }
}
