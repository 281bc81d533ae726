package com.calrabex.selfcare.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.calrabex.selfcare.MyApplication;
import com.calrabex.selfcare.R;
import com.calrabex.selfcare.activities.MainActivity;
import com.calrabex.selfcare.activities.SplashScreen;
import com.calrabex.selfcare.utils.Constants;
import com.calrabex.selfcare.utils.PreferencesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the operator's push messages. The data keys of a message:
 * <pre>
 * transaction_id, status   an EFTPOS result: status (an EftposHelper.EftposStatus value) is stored and
 *                          "eftpos_bc_action" broadcast; the open top-up screen, or the next resume,
 *                          shows the result dialog
 * server_id                any other message is a notification: its id on the server
 * key                      its category key (models.NotificationGroups)
 * title, description       its title and text
 * deep_link                optional, e.g. skinnyapp://topup: the screen a tap on notification 0 opens
 * </pre>
 * A notification is stored unseen with the time the message was sent and shown as status-bar
 * notification 0, which counts the notifications not yet opened and lists their titles.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "notifications";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("transaction_id")) {
            // The receiver reads the result from preferences, so it is stored before the broadcast.
            PreferencesUtil.getInstance().setEftposResult(data.get("status"));
            sendBroadcast(new Intent("eftpos_bc_action"));
            return;
        }

        String title = data.get("title");
        MyApplication.getInstance().getDb(this).insertNotification(Integer.parseInt(data.get("server_id")),
                data.get("key"), title, data.get("description"), remoteMessage.getSentTime());
        Constants.SHOULD_RELOAD_NOTIFICATIONS = true;
        MainActivity.changeCounterNotifications(1);
        if (MainActivity.selfMain != null) {
            MainActivity.selfMain.dataChanged();
        }

        // MainActivity resets both when a screen opens through show_nav.
        int number = PreferencesUtil.getInstance().loadNotificationNumber() + 1;
        String titles = PreferencesUtil.getInstance().loadNotificationTitles();
        titles = titles.isEmpty() ? title : titles + "\n" + title;
        PreferencesUtil.getInstance().saveNotificationNumber(number);
        PreferencesUtil.getInstance().saveNotificationTitles(titles);

        Intent intent = new Intent(this, SplashScreen.class);
        if (data.get("deep_link") != null) {
            intent.putExtra("key_extra_deep_link", data.get("deep_link"));
        } else {
            intent.putExtra("show_nav", MainActivity.NAV_NOTIFICATIONS);
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.actionBar_title_notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(0, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(getResources().getQuantityString(R.plurals.push_new_notifications, number, number))
                .setContentText(titles)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(titles))
                .setNumber(number)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}
