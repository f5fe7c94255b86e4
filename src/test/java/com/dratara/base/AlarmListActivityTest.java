/*
 * Robolectric tests of the alarm list screen. setUp stores three alarms: a repeating "Work"
 * skipped for one hour, an unnamed disabled one-shot, and a repeating "Gym". It also stores the
 * privacy consent flag. The tests then drive row text, the active switch, a row tap, drag, swipe
 * and the settings dialog. They check both the visible text and the JSON stored under "alarms".
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.valbelio.app.AddAlarmActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AlarmListAdapter;
import unnamed.AppResources;
import unnamed.SwipeToDeleteCallback;

/** The alarm list (issue 8 job 1) on the base screen, which the app's list extends. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListActivityTest {
    private SharedPreferences prefs;

    /**
     * Weekdays come as a string with one character per day, and '1' means on. For example,
     * "1000100" is shown as "Mon, Fri". Every other field gets a fixed value.
     */
    public static JSONObject alarm(String name, String time, boolean repeat, String weekdays, boolean enabled) throws Exception {
        JSONArray days = new JSONArray();
        for (char c : weekdays.toCharArray()) {
            days.put(c == '1');
        }
        return new JSONObject().put("name", name).put("time", time).put("repeat", repeat).put("weekdays", days)
                .put("stream", new JSONObject().put("title", "Tone").put("url", "/sdcard/tone.mp3").put("volume", 0.5))
                .put("snoozetime", 5).put("increasevolume", false).put("increasevolumetime", 30)
                .put("vibration", false).put("wifionly", false).put("connSpeakerOnly", false).put("autostop", 0)
                .put("enabled", enabled);
    }

    @Before
    public void setUp() throws Exception {
        // The 24-hour setting keeps row times such as "07:30" in the expected form.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        JSONArray alarms = new JSONArray()
                .put(alarm("Work", "07:30", true, "1000100", true).put("skipUntil", System.currentTimeMillis() + 3600000))
                .put(alarm("", "09:05", false, "1111111", false))
                .put(alarm("Gym", "18:00", true, "0000011", true));
        // commit writes the consent flag and the alarms synchronously, before any activity is
        // built.
        prefs.edit().putBoolean("consent_privacy_policy", true).putString("alarms", alarms.toString()).commit();
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and that
        // would end in a NullPointerException here.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private String stored(int position, String key) throws Exception {
        // optString returns an empty string for a missing key. So "" stands both for a cleared
        // skipUntil and for the unnamed alarm's name.
        return new JSONArray(prefs.getString("alarms", "[]")).getJSONObject(position).optString(key);
    }

    @Test
    public void rowsSwitchTapSwipeAndDrag() throws Exception {
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(AppResources.id.listView);
        assertEquals("Work", text(list, 0, AppResources.id.tvName));
        assertEquals("07:30 - Mon, Fri", text(list, 0, AppResources.id.tvWeekdays));
        assertEquals("Next alarm skipped", text(list, 0, AppResources.id.tvSkippedAlarm));
        // An alarm with an empty name shows its time in the name view.
        assertEquals("09:05", text(list, 1, AppResources.id.tvName));
        assertEquals("Once", text(list, 1, AppResources.id.tvWeekdays));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(AppResources.id.tvSkippedAlarm).getVisibility());
        assertEquals("Swipe an alarm to delete it.", ((TextView) activity.findViewById(AppResources.id.tvFooter)).getText().toString());

        // the switch enables the one-shot alarm, clears the skip and schedules the next alarm
        SwitchCompat active = list.findViewHolderForAdapterPosition(1).itemView.findViewById(AppResources.id.swActive);
        // The switch is put in the pressed state first, as a finger would leave it, and is then
        // clicked.
        active.setPressed(true);
        active.performClick();
        assertEquals("true", stored(1, "enabled"));
        // Enabling the second alarm also removes the skip that was stored on the first one.
        assertEquals("", stored(0, "skipUntil"));
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));

        // a tap opens the editor with the row's position and alarm
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("alarmpos", -1));
        assertEquals("Gym", new JSONObject(edit.getStringExtra("alarm")).getString("name"));
        // The editor saving a change is simulated by renaming the alarm in prefs and then
        // returning RESULT_OK to the list.
        prefs.edit().putString("alarms", prefs.getString("alarms", "").replace("Gym", "Run")).commit();
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        // Idling the main looper runs the reload that the result triggered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Run", text(list, 2, AppResources.id.tvName));

        // drag: the first alarm moves below the second; swipe left: it is deleted
        SwipeToDeleteCallback callback = new SwipeToDeleteCallback((AlarmListAdapter) list.getAdapter(), new Paint());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // onMove swaps the stored order, so "Work" moves from index 0 to index 1.
        assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(1)));
        assertEquals("", stored(0, "name"));
        assertEquals("Work", stored(1, "name"));
        // A 100-pixel left offset on a 400x200 bitmap exercises the swipe drawing halfway through
        // a gesture.
        callback.onChildDraw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)), list,
                first, -100, 0, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        // The holder still refers to "Work", so the swipe deletes it and leaves "" and "Run".
        callback.onSwiped(first, ItemTouchHelper.LEFT);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Run", stored(1, "name"));
        assertEquals(2, new JSONArray(prefs.getString("alarms", "")).length());
    }

    @Test
    public void settingsDialogTogglesNextAlarmNotification() throws Exception {
        // the settings icon exists on API 26 and below only
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as 26 only while the activity is created, and the finally block
        // restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        AlarmListActivity activity;
        try {
            activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        activity.findViewById(AppResources.id.bIconRight2).performClick();
        CheckBox notifications = ShadowDialog.getLatestDialog().findViewById(AppResources.id.cbNotifications);
        // The box starts checked while the prefs hold no showNotifications value.
        assertTrue(notifications.isChecked());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);

        notifications.performClick();
        assertFalse(prefs.getBoolean("showNotifications", true));
        notifications.performClick();
        assertTrue(prefs.getBoolean("showNotifications", false));
        // Turning notifications back on posts notification 1, whose text starts with the next
        // alarm.
        assertTrue(shadowOf(manager).getNotification(1).extras.getString("android.text").startsWith("Next alarm: "));
        notifications.performClick();
        assertFalse(prefs.getBoolean("showNotifications", true));
        // Turning notifications off leaves no notification posted at all.
        assertEquals(0, shadowOf(manager).size());
    }
}
