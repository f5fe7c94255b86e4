package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Alarms.ALL;
import static testing.Alarms.alarm;
import static testing.Alarms.at;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import java.io.File;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Alarms;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Rule
    public final ExternalResource noon = Alarms.noon();

    @Test
    public void bootReschedulesAndAfterAnOlderAndroidOffersToClearTheData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefs.edit().putString("alarms", new JSONArray().put(alarm("18:00", true, ALL)).toString())
                .putInt("ANDROID_VERSION", 28).commit();
        File cached = new File(context.getCacheDir(), "cover.jpg");
        assertTrue(cached.createNewFile());

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(at(0, 18), shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("ANDROID_VERSION", 0));
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2984);
        assertEquals("Android was updated", shadowOf(notification).getContentText().toString());
        Notification.Action clear = notification.actions[0];
        assertEquals("Clear data", clear.title.toString());

        clear.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(cached.exists());
        assertTrue(shadowOf(context.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }
}
