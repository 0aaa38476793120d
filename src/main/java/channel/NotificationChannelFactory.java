/*
 * Creates the notification channels the foreground services post on (Android 8 and later).
 */
package channel;

import android.app.NotificationChannel;

public class NotificationChannelFactory {

    private NotificationChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
