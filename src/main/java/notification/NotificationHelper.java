/*
 * Builds the notification of a foreground service: the app's small icon and its name as title,
 * on the given channel.
 */
package notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import com.galrarel.android.jb.R;

public class NotificationHelper {

    private NotificationHelper() {
    }

    public static Notification.Builder createBuilder(Context context, String channelId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setOngoing(true);
    }
}
