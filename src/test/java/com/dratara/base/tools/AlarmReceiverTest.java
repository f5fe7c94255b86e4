package com.dratara.base.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Alarms.ALL;
import static testing.Alarms.alarm;
import static testing.Alarms.at;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AlarmScheduler;
import testing.Alarms;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @Rule
    public final ExternalResource noon = Alarms.noon();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);

    private Notification.Action tapNotificationAction() {
        Notification.Action action = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1).actions[0];
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return action;
    }

    private long scheduled() {
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void skipAndUnskipFromTheNextAlarmNotification() throws Exception {
        prefs.edit().putString("alarms", new JSONArray().put(alarm("18:00", true, ALL))
                .put(alarm("17:00", false, ALL)).toString()).commit();
        AlarmScheduler.rescheduleNextAlarm(prefs, context);
        assertEquals(at(0, 17), scheduled());

        // skipping the one-shot alarm disables it; the repeating one is next
        assertEquals("Skip next alarm", tapNotificationAction().title.toString());
        JSONObject once = AlarmScheduler.loadAlarms(prefs, true).getJSONObject(1);
        assertFalse(once.getBoolean("enabled"));
        assertEquals(at(0, 18), scheduled());

        // skipping the repeating alarm moves it to tomorrow and offers Unskip
        assertEquals("Skip next alarm", tapNotificationAction().title.toString());
        assertEquals(at(0, 18), AlarmScheduler.loadAlarms(prefs, true).getJSONObject(0).getLong("skipUntil"));
        assertEquals(at(1, 18), scheduled());

        // Unskip clears every skip mark
        assertEquals("Do not skip", tapNotificationAction().title.toString());
        assertFalse(AlarmScheduler.loadAlarms(prefs, true).toString().contains("skipUntil"));
        assertEquals(at(0, 18), scheduled());
        assertEquals("Skip next alarm", shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1).actions[0].title.toString());
        assertTrue(AlarmScheduler.loadAlarms(prefs, true).getJSONObject(0).getBoolean("enabled"));
    }
}
