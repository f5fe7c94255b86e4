package com.dratara.base.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import unnamed.axi;
import unnamed.ey;
import unnamed.R;

/**
 * Turns incoming push messages into one notification on the "InformationChannel" channel, which
 * opens the app's launch activity when tapped.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static String logTag = "CustomFirebaseMessagingService";
    private static int notificationId = 311;

    @Override
    public void a(axi remoteMessage) {
        System.out.println("From: " + remoteMessage.a());
        System.out.println("Notification Message Body: " + remoteMessage.c().b());
        Log.d(logTag, "onMessageReceived Data size: " + remoteMessage.b());

        NotificationManager notificationManager =
                (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        ey.e notificationBuilder =
                new ey.e(getApplicationContext(), "InformationChannel")
                        .a(R.drawable.ic_logo_notif)
                        .a((CharSequence) remoteMessage.c().a())
                        .b((CharSequence) remoteMessage.c().b())
                        .d(0)
                        .a("msg")
                        .c(true);

        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        Map<String, String> data = remoteMessage.b();

        // Pass the message data on to the launched activity
        for (Map.Entry<String, String> entry : data.entrySet())
        {
            Log.d(logTag, "onMessageReceived  key : " + entry.getKey() + " value: " + entry.getValue());
            // Each data pair becomes a string extra on the launch intent, and a duplicate key
            // takes the later value.
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT with the fixed request code 78 drops any earlier pending intent, so
        // tapping an older notification opens the app with the newest message's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 78, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.a(pendingIntent);

        // The fixed id 311 makes each new message replace the previous notification rather than
        // add another one.
        notificationManager.notify(notificationId, notificationBuilder.b());
    }

    @Override
    public void a(String token) {
        Log.d(logTag, "Refreshed token received");
    }

}
