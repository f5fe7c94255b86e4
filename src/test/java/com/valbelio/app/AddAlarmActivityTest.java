package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Creating and editing an alarm (issue 8 job 2). */
@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("consent_privacy_policy", true).commit();
    }

    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void createAlarm() throws Exception {
        AddAlarmActivity activity = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
        assertEquals("New alarm", ((TextView) activity.findViewById(R.id.tvLabel)).getText().toString());
        assertEquals("Add", ((TextView) activity.findViewById(R.id.bRight)).getText().toString());
        LinearLayout weekdays = activity.findViewById(R.id.weekdays);
        assertEquals("Mo", ((TextView) weekdays.getChildAt(0)).getText().toString());

        // validation: every weekday is on until repeat is switched on; no sound yet
        click(activity, R.id.bRight);
        assertEquals("Please choose a sound or radio station.\n", dialogText());
        click(activity, R.id.swRepeat);
        assertEquals(View.VISIBLE, weekdays.getVisibility());
        click(activity, R.id.bRight);
        assertEquals("Please choose at least one weekday.\nPlease choose a sound or radio station.\n", dialogText());
        assertFalse(activity.isFinishing());

        ((TextView) activity.findViewById(R.id.alarmName)).setText("Work");
        TimePicker time = activity.findViewById(R.id.timePicker);
        time.setHour(6);
        time.setMinute(5);
        weekdays.getChildAt(0).performClick();
        weekdays.getChildAt(2).performClick();
        ((NumberPicker) activity.findViewById(R.id.snoozeTimePicker)).setValue(11);
        click(activity, R.id.swIncreaseVolume);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.volumeIncreaseTimePicker).getVisibility());
        ((NumberPicker) activity.findViewById(R.id.volumeIncreaseTimePicker)).setValue(3);
        click(activity, R.id.swVibration);
        click(activity, R.id.swAutoStop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autostopTimePicker).getVisibility());
        ((NumberPicker) activity.findViewById(R.id.autostopTimePicker)).setValue(3);

        // the sound: the storage permission first, then the music picker
        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.tvSelectBackupSound);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(99, shadow.getNextStartedActivityForResult().requestCode); // the permission request, no picker yet
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(99, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(SelectMusicPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertTrue(picker.intent.getBooleanExtra("playThroughSpeaker", false));
        JSONObject stream = new JSONObject().put("title", "Morning").put("url", "/sdcard/Music/morning.mp3").put("volume", 0.7);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("stream", stream.toString()));
        assertEquals("Morning", ((TextView) activity.findViewById(R.id.tvSelectedBackupSound)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvChangeBackupSoundVolume).getVisibility());

        // connected speaker only: warned once
        click(activity, R.id.swConnectedSpeakerOnly);
        assertEquals("The alarm will only play through headphones or a connected speaker. Without one you will not hear it.", dialogText());
        ShadowDialog.reset();
        click(activity, R.id.swConnectedSpeakerOnly);
        click(activity, R.id.swConnectedSpeakerOnly);
        assertTrue(ShadowDialog.getLatestDialog() == null);

        click(activity, R.id.bRight);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
        JSONObject saved = new JSONArray(prefs.getString("alarms", "[]")).getJSONObject(0);
        assertEquals("Work", saved.getString("name"));
        assertEquals("06:05", saved.getString("time"));
        assertTrue(saved.getBoolean("repeat"));
        assertEquals("[true,false,true,false,false,false,false]", saved.getJSONArray("weekdays").toString());
        assertEquals(stream.toString(), saved.getJSONObject("stream").toString());
        assertEquals(20, saved.getInt("snoozetime"));
        assertTrue(saved.getBoolean("increasevolume"));
        assertEquals(180, saved.getInt("increasevolumetime"));
        assertTrue(saved.getBoolean("vibration"));
        assertTrue(saved.getBoolean("connSpeakerOnly"));
        assertEquals(45, saved.getInt("autostop"));
        assertTrue(saved.getBoolean("enabled"));
        assertNotNull(shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
    }

    private AddAlarmActivity edit(JSONObject alarm) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAlarmActivity.class)
                .putExtra("alarmpos", 0).putExtra("alarm", alarm.toString());
        return Robolectric.buildActivity(AddAlarmActivity.class, intent).setup().get();
    }

    @Test
    public void editAlarmAndItsVolume() throws Exception {
        JSONObject alarm = com.dratara.base.AlarmListActivityTest.alarm("Gym", "18:30", true, "0000011", false)
                .put("increasevolume", true).put("increasevolumetime", 240).put("autostop", 120).put("vibration", true);
        prefs.edit().putString("alarms", new JSONArray().put(alarm).put(new JSONObject(alarm.toString()).put("name", "Other")).toString()).commit();
        AddAlarmActivity activity = edit(alarm);
        assertEquals("Edit alarm", ((TextView) activity.findViewById(R.id.tvLabel)).getText().toString());
        assertEquals("Save", ((TextView) activity.findViewById(R.id.bRight)).getText().toString());
        assertEquals("Gym", ((TextView) activity.findViewById(R.id.alarmName)).getText().toString());
        assertEquals(18, ((TimePicker) activity.findViewById(R.id.timePicker)).getHour());
        assertEquals("Tone", ((TextView) activity.findViewById(R.id.tvSelectedBackupSound)).getText().toString());
        assertEquals(4, ((NumberPicker) activity.findViewById(R.id.volumeIncreaseTimePicker)).getValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.autostopTimePicker).getVisibility());
        assertEquals(5, ((NumberPicker) activity.findViewById(R.id.autostopTimePicker)).getValue());

        click(activity, R.id.tvChangeBackupSoundVolume);
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals(5, player.requestCode);
        JSONObject louder = new JSONObject(player.intent.getStringExtra("stream")).put("volume", 0.9);
        shadowOf(activity).receiveResult(player.intent, Activity.RESULT_OK, new Intent().putExtra("stream", louder.toString()));

        click(activity, R.id.bRight);
        JSONArray alarms = new JSONArray(prefs.getString("alarms", "[]"));
        assertEquals(2, alarms.length());
        assertEquals(0.9, alarms.getJSONObject(0).getJSONObject("stream").getDouble("volume"), 0);
        assertEquals(240, alarms.getJSONObject(0).getInt("increasevolumetime"));
        assertEquals(120, alarms.getJSONObject(0).getInt("autostop"));
        assertTrue(alarms.getJSONObject(0).getBoolean("enabled"));
        assertEquals("Other", alarms.getJSONObject(1).getString("name"));
    }

    @Test
    public void snoozeTimeRoundTrips() throws Exception {
        // each branch of the picker mapping: 1-10, 15-30 in steps of 5, 45, 60
        int[] minutes = {1, 10, 15, 25, 45, 60};
        for (int i = 0; i < minutes.length; i++) {
            JSONObject alarm = com.dratara.base.AlarmListActivityTest.alarm("", "07:00", false, "1111111", true).put("snoozetime", minutes[i]);
            prefs.edit().putString("alarms", new JSONArray().put(alarm).toString()).commit();
            AddAlarmActivity activity = edit(alarm);
            NumberPicker snooze = activity.findViewById(R.id.snoozeTimePicker);
            assertEquals(minutes[i] + " min", snooze.getDisplayedValues()[snooze.getValue()]);
            click(activity, R.id.bRight);
            assertEquals(minutes[i], new JSONArray(prefs.getString("alarms", "[]")).getJSONObject(0).getInt("snoozetime"));
        }
    }

    /** On API 21-23 a screen reader's set-text is cut to the field's length; its other actions work as usual. */
    @Test
    public void screenReaderActionsOnApi23() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            AddAlarmActivity activity = Robolectric.buildActivity(AddAlarmActivity.class).setup().get();
            EditText name = activity.findViewById(R.id.alarmName);
            Bundle text = new Bundle();
            text.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "Morning run with the dog before the early shift");
            assertTrue(name.performAccessibilityAction(AccessibilityNodeInfo.ACTION_SET_TEXT, text));
            assertEquals("Morning run with the dog before the earl", name.getText().toString());
            boolean[] clicked = {false};
            name.setOnClickListener(v -> clicked[0] = true);
            assertTrue(name.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
            assertTrue(clicked[0]);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
