/*
 * Posts a high-importance notification for a camera alert. It is keyed by the topic's hash, so a
 * newer alert on the same topic replaces the older one. Tapping it brings ActivityMainActivity to
 * the front and dismisses the notification.
 */
package push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelvilor.manythingviewer.Activities.ActivityMainActivity;
import com.pelvilor.manythingviewer.R;

/**
 * Posts a camera alert from a push message: one notification per topic ("<user>.<device>"), whose tap
 * opens the app.
 */
public class NotificationHelper
{

   public static String tag = "CameraAlert";

   private static final String CHANNEL = "camera_alerts";

   public static void showNotification(Context context, String message, String topic)
   {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Channels exist only from Android O on. Creating an existing channel again leaves it as it
      // was, so this is repeated on every call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                 context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
      }
      Intent open = new Intent(context, ActivityMainActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The topic hash is the request code, so each topic keeps its own PendingIntent.
      // FLAG_UPDATE_CURRENT refreshes it, and FLAG_IMMUTABLE is required on newer Android
      // versions.
      PendingIntent tap = PendingIntent.getActivity(context, topic.hashCode(), open,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // The same tag and id as the PendingIntent make a repeat alert for a topic update that
      // notification instead of adding one.
      manager.notify(tag, topic.hashCode(), new NotificationCompat.Builder(context, CHANNEL)
              .setSmallIcon(R.drawable.ic_stat_notification)
              .setContentTitle(context.getString(R.string.pelvilor_app_name))
              .setContentText(message)
              .setContentIntent(tap)
              .setAutoCancel(true)
              .build());
   }
}
