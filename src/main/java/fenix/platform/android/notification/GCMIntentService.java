/*
 * Handles GCM events for the app. Registration ids and errors go to Notification, which forwards
 * them to native code, and each non-empty "message" extra becomes a status-bar notification. The
 * activity class and icon are fixed per subclass through the constructor, and tapping the
 * notification starts that activity.
 */
package fenix.platform.android.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMBaseIntentService;

import fenix.platform.android.Fenix;

public class GCMIntentService extends GCMBaseIntentService {
    private Class<? extends Fenix> activityClass;
    private int icon;

    public GCMIntentService(Class<? extends Fenix> clazz, int iconResId) {
        activityClass = clazz;
        icon = iconResId;
    }

    @Override
    public void onError(Context context, String errorId) {
        Notification.onError(errorId);
    }

    @Override
    public void onMessage(Context context, Intent intent) {
        String message = intent.getExtras().getString("message");

        if (message != null && message.isEmpty() == false) {
            String title = getAppName(context);
            long when = System.currentTimeMillis();

            android.app.Notification notification =
                    new android.app.Notification(icon, message, when);

            Intent runGameIntent = new Intent(context, activityClass);
            PendingIntent intentBack =
                    PendingIntent.getActivity(context, 0, runGameIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(context, title, message, intentBack);
            // AUTO_CANCEL removes the notification when it is tapped; DEFAULT_ALL adds the default
            // sound, vibration and lights.
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
            notification.defaults = android.app.Notification.DEFAULT_ALL;

            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 0 means each new message replaces any notification still shown.
            nm.notify(0, notification);
        }
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        Notification.onRegistered(registrationId);
    }

    @Override
    public void onUnregistered(Context context, String registrationId) {

    }

    /**
     * The title comes from the application label held by the package manager.
     */
    private String getAppName(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai = context.getApplicationInfo();
        return (String) pm.getApplicationLabel(ai);
    }
}
