/*
 * Feeds CustomFirebaseMessagingService bundles shaped as firebase-messaging delivers them and
 * checks the notification the service posts. The gcm.n.e flag with the gcm.notification keys forms
 * the notification part, while streamid is data. Both a full message and a data-only one end in a
 * notification whose content intent opens the app's launch activity with streamid copied over.
 */
package com.dratara.base.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages (issue 10 job 7), handed to the service as firebase-messaging hands them. */
@RunWith(RobolectricTestRunner.class)
public class CustomFirebaseMessagingServiceTest {

    @Test
    public void aMessageShowsItsNotificationAndItsDataReachesTheLaunchIntent() {
        Bundle message = new Bundle();
        message.putString("from", "sender");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New stations");
        message.putString("gcm.notification.body", "Ten new rock stations");
        message.putString("streamid", "42");
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // Both messages post under the same id 311, so the second replaces the first, and its
        // intent is read from the same slot.
        Notification shown = shadowOf(manager).getNotification(311);
        assertEquals("InformationChannel", shown.getChannelId());
        assertEquals("New stations", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ten new rock stations", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent recovers the intent the PendingIntent was built from, so its extras and
        // target component can be compared.
        Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("42", launch.getStringExtra("streamid"));
        assertEquals(service.getPackageManager().getLaunchIntentForPackage(service.getPackageName()).getComponent(), launch.getComponent());

        // a data-only message has no notification part: its data still reaches the launch intent
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("streamid", "43");
        service.onMessageReceived(new RemoteMessage(data));
        assertEquals("43", shadowOf(shadowOf(manager).getNotification(311).contentIntent).getSavedIntent().getStringExtra("streamid"));
    }
}
