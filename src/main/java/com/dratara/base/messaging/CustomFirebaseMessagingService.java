/*
 * Turns each incoming push message into a local notification that opens the app's launch activity.
 * The message's data pairs are copied into the launch intent as extras. The title and text come
 * from the message's notification part when there is one. Token refreshes are only logged.
 */
package com.dratara.base.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import unnamed.R;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static String logTag = "CustomFirebaseMessagingService";
    /**
     * Because the id is fixed, each new notification replaces the one shown before it instead of
     * adding another.
     */
    private static int notificationId = 311;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A data-only message has no notification part; it is shown without title and text.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        System.out.println("From: " + remoteMessage.getFrom());
        System.out.println("Notification Message Body: " + (notification != null ? notification.getBody() : null));
        Log.d(logTag, "onMessageReceived Data size: " + remoteMessage.getData());

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "InformationChannel")
                        .setSmallIcon(R.drawable.ic_logo_notif)
                        .setContentTitle(notification != null ? notification.getTitle() : null)
                        .setContentText(notification != null ? notification.getBody() : null)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(true);

        // The launch intent is the one the app's launcher entry would start, so a tap on the
        // notification opens the app's main screen.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        Map<String, String> data = remoteMessage.getData();

        // Pass the message data on to the launched activity
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            Log.d(logTag, "onMessageReceived  key : " + entry.getKey() + " value: " + entry.getValue());
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // setFlags replaces any flags already on the launch intent. If the launch activity is
        // already in the task, CLEAR_TOP closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT cancels an earlier pending intent with the same request code and
        // intent. The notification then carries this message's extras, not those of an earlier
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 78, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String token) {
        Log.d(logTag, "Refreshed token received");
    }

}
