/*
 * Exercises the launcher's night clock: the date and next-alarm texts, the once-per-version
 * release notes, the prompt shown when notifications are off, night mode with its colours and tip,
 * and the sleep timer, including across a rotation. setUp gives consent, marks the 1.0 notes as
 * seen, binds the player service and registers the image provider before each test builds a fresh
 * activity. The helpers send taps as real touch events and pass minutes by advancing the main
 * looper's clock.
 */
package com.valbelio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.InfoActivity;
import com.dratara.base.SelectStreamOverviewActivity;
import com.dratara.base.StreamDetailActivity;
import com.dratara.base.player.PlayerService;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import testing.Host;
import unnamed.PlayerUiListener;
import unnamed.Tip;

/** Jobs 4-6 from the launcher: the night clock, night mode and the sleep-timer radio, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's preferences file, rewritten in setUp. Tests add or remove keys before building the
     * activity so that its create step reads them.
     */
    private SharedPreferences prefs;
    /**
     * Bound in setUp. The sleep-timer test listens on it for played URLs and state changes and
     * reads its foreground notification.
     */
    private PlayerService service;

    @BeforeClass
    public static void server() {
        // Started once for the whole class; the station list in the sleep-timer test is filled
        // from it.
        StubServer.start();
    }

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        // With the 1.0 flag set, the release-notes dialog stays away unless a test removes the
        // flag.
        prefs.edit().putBoolean("consent_privacy_policy", true).putBoolean("releaseNotesShown_1.0", true).commit();
        service = Host.bindPlayerService();
        // Sets system brightness to 102 on Android's 0–255 scale. The night-mode test expects a
        // window brightness of 0.4 (102 / 255) after night mode is left.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.valbelio.app.com.squareup.picasso");
    }

    /** A finger tap at the given fraction of the view's width, dispatched to the activity as the screen does. */
    private static void tap(Activity activity, View view, float atWidth) {
        // Advances the looper 100 ms first, so that earlier posted work has run before the view's
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The touch point is the given fraction across the view's width, at half its height, in
        // screen coordinates. For example, a view at x=40 with width 200 and atWidth 0.25 gives x
        // = 90.
        float x = at[0] + view.getWidth() * atWidth, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up go through the activity's dispatchTouchEvent, so touch listeners along the
        // view tree see them as they would real input; the up is stamped 50 ms after the down.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idles afterwards so that click handlers posted by the gesture have run before the test
        // checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int id) {
        tap(activity, activity.findViewById(id), 0.5f);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Night mode counts as on only when both conditions hold: the root layout's background is
     * solid black, and the window keeps the screen on.
     */
    private static boolean nightMode(Activity activity) {
        View root = activity.findViewById(R.id.layout);
        return root.getBackground() instanceof ColorDrawable && ((ColorDrawable) root.getBackground()).getColor() == Color.BLACK
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void minutes(int minutes) {
        // Advances the main looper's clock by whole minutes and runs every task that falls due in
        // that span, such as the sleep timer's countdown and its stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void nightClockShowsDateAndNextAlarmAndOpensSettingsAndInfo() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity clock = controller.get();
        // The date text must equal today formatted as an abbreviated weekday, an abbreviated month
        // and the day number, in the default locale.
        assertEquals(new SimpleDateFormat("EEE, MMM d").format(new Date()), text(clock, R.id.textDate));
        assertEquals("No alarm set", text(clock, R.id.textNextAlarm));

        // Stores one enabled alarm at 06:30 on all seven weekdays. Pausing and resuming makes the
        // clock show it, as a weekday followed by 06:30 am.
        prefs.edit().putString("alarms", "[{\"name\":\"Work\",\"time\":\"06:30\",\"repeat\":true,\"weekdays\":[true,true,true,"
                + "true,true,true,true],\"stream\":{\"id\":101,\"title\":\"Alpha Pop Radio\",\"url\":\"x\",\"volume\":0.4},"
                + "\"snoozetime\":5,\"enabled\":true}]").commit();
        controller.pause().resume();
        assertTrue(text(clock, R.id.textNextAlarm).matches("Next alarm: \\w+, 06:30 am"));

        tap(clock, R.id.settingsBtn);
        // The settings button opens the alarm list. In this file InfoActivity is the base
        // package's class, not the app's own.
        assertEquals(AlarmListActivity.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
        tap(clock, R.id.infoBtn);
        assertEquals(InfoActivity.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releaseNotesShowOncePerVersion() throws Exception {
        // Removing the flag makes the notes show. While they are open, the update-check timestamp
        // must not be written yet.
        prefs.edit().remove("releaseNotesShown_1.0").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("What is new", notes.getTitleView().getText().toString());
        assertFalse("no update checks while the notes show", prefs.contains("ts_updatedStreamsCheck"));
        notes.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs.getBoolean("releaseNotesShown_1.0", false));

        // Resetting clears the remembered dialog. A second launch, with the flag now set, can then
        // be seen to show no dialog and to run the update check.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(prefs.contains("ts_updatedStreamsCheck"));

        // Raising the installed versionName to 1.1 means the stored 1.0 flag no longer applies, so
        // the notes appear again; the flag key is per version.
        PackageInfo update = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo("com.valbelio.app", 0);
        update.versionName = "1.1";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(update);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("What is new", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void offAlarmNotificationsLeadToTheAppsNotificationSettings() {
        // Turns notifications off and registers an activity that answers the
        // app-notification-settings action in the default category, so the prompt's positive
        // button has an activity to open.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ComponentName settingsApp = new ComponentName("com.android.settings", "NotificationSettings");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(settingsApp);
        IntentFilter filter = new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(settingsApp, filter);

        MainActivity clock = Robolectric.buildActivity(MainActivity.class).setup().get();
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notifications are off", prompt.getTitleView().getText().toString());
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        Intent opened = shadowOf(clock).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.valbelio.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void nightModeDimsColoursAndLeavesOnATap() {
        // Night brightness 0.2 is stored before the clock is built, and entering night mode
        // applies it to the window.
        prefs.edit().putFloat("nightModeBrightness", 0.2f).commit();
        MainActivity clock = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView time = clock.findViewById(R.id.textClock);

        tap(clock, R.id.nightmodeBtn);
        assertTrue(nightMode(clock));
        // No colour is stored yet, so the clock text turns blue.
        assertEquals(Color.BLUE, time.getCurrentTextColor());
        assertEquals(0.2f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("Sleep timer", text(clock, R.id.settingsBtn));
        // The first entry into night mode shows a tip and raises the tip counter from 0 to 1.
        assertTrue(Tip.isShowing(clock));
        assertEquals(1, prefs.getInt("tip_nightmode_brightness_color", 0));

        ViewGroup root = clock.findViewById(R.id.layout);
        // The tip is the last child of the root layout, and its close button hides it.
        tap(clock, root.getChildAt(root.getChildCount() - 1).findViewById(R.id.bClose), 0.5f);
        assertFalse(Tip.isShowing(clock));
        tap(clock, R.id.nightmodeColorBtn);
        assertEquals(View.VISIBLE, clock.findViewById(R.id.colorSliderWrapper).getVisibility());
        // A tap a quarter of the way along the slider picks a colour. It is stored together with a
        // bar position, which must come out below 30, and is applied to the clock text.
        tap(clock, clock.findViewById(R.id.colorSlider), 0.25f);
        int colour = prefs.getInt("nightClockColor", 0);
        assertTrue(prefs.getInt("nightClockColorBarPosition", 50) < 30);
        assertEquals(colour, time.getCurrentTextColor());
        tap(clock, R.id.colorSliderClose);
        assertEquals(View.GONE, clock.findViewById(R.id.colorSliderWrapper).getVisibility());
        assertTrue(nightMode(clock));

        // A tap on the clock leaves night mode: the window brightness returns to 0.4, the system
        // value set in setUp, and the button reads Settings again.
        tap(clock, R.id.textClock);
        assertFalse(nightMode(clock));
        assertEquals(0.4f, clock.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("Settings", text(clock, R.id.settingsBtn));

        // Entering night mode again uses the stored colour instead of blue, and with the tip
        // counter already at 1 no tip appears.
        tap(clock, R.id.nightmodeBtn);
        assertEquals("the stored colour", colour, time.getCurrentTextColor());
        assertFalse("the tip shows once", Tip.isShowing(clock));
    }

    @Test
    public void sleepTimerPlaysThePickedStationAndStopsAtTheEnd() throws Exception {
        // The tip counter is preset to 1, so no tip is shown during this test.
        prefs.edit().putInt("tip_nightmode_brightness_color", 1).commit();
        List<String> played = new CopyOnWriteArrayList<>();
        List<PlayerService.PlayerState> states = new CopyOnWriteArrayList<>();
        // The listener records every state change and every URL the player reports. The
        // copy-on-write lists tolerate additions from another thread while the test reads them.
        service.addListener(new PlayerUiListener() {
            public void onStateChanged(PlayerService.PlayerState state) {
                states.add(state);
            }

            public void onError(PlayerService.PlayerError error) {
            }

            public void onTitleChanged(String title) {
            }

            public void onUrlChanged(String url) {
                played.add(url);
            }

            public void onPlaybackStopped() {
            }
        });
        MainActivity clock = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(clock, R.id.nightmodeBtn);
        // In night mode this button reads Sleep timer and starts the station picker for a result,
        // with request code 92.
        tap(clock, R.id.settingsBtn);
        ShadowActivity.IntentForResult pick = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(92, pick.requestCode);
        // The picker, the preview and their results are chained by hand. Each started intent is
        // built into an activity, and each result is fed back with receiveResult, first from the
        // detail screen to the picker and then from the picker to the clock.
        SelectStreamOverviewActivity picker = Robolectric.buildActivity(SelectStreamOverviewActivity.class, pick.intent).setup().get();
        RecyclerView stations = picker.findViewById(R.id.fragmentWhatsHot).findViewById(R.id.listView);
        // Waits until the first station list has rows loaded from the server.
        Host.await(() -> stations.getChildCount() > 0);
        stations.getChildAt(0).performClick();

        ShadowActivity.IntentForResult preview = shadowOf(picker).getNextStartedActivityForResult();
        JSONObject station = new JSONObject(preview.intent.getStringExtra("stream"));
        String url = station.getString("url");
        StreamDetailActivity detail = Robolectric.buildActivity(StreamDetailActivity.class, preview.intent).setup().get();
        Spinner duration = detail.findViewById(R.id.spSleepTimerDuration);
        assertEquals(View.VISIBLE, duration.getVisibility());
        // Selects position 0 of the duration spinner; the countdown below shows that this is 10
        // minutes.
        duration.setSelection(0);
        detail.findViewById(R.id.bRight).performClick();
        shadowOf(picker).receiveResult(preview.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        shadowOf(clock).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // Playback starts asynchronously, so the test waits until the player reports the picked
        // URL.
        Host.await(() -> played.contains(url));
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("You are listening to " + station.getString("title"), playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(station.getString("title") + " stops in 10 min", text(clock, R.id.tvStreamInfo));
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.settingsBtn).getVisibility());
        // One minute later the countdown reads 9 min. After the remaining nine minutes, the last
        // player state is stopped-by-user, the foreground service has stopped, the button is
        // visible again and night mode stays on.
        minutes(1);
        assertEquals(station.getString("title") + " stops in 9 min", text(clock, R.id.tvStreamInfo));

        minutes(9);
        assertEquals(PlayerService.PlayerState.STATE_STOPPED_BY_USER, states.get(states.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(View.VISIBLE, clock.findViewById(R.id.settingsBtn).getVisibility());
        assertTrue(nightMode(clock));
    }

    @Test
    public void sleepTimerDurationsAreTheSpinnersMinutes() {
        // Builds a preview intent that asks for the sleep-timer spinner directly, without going
        // through the picker.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), StreamDetailActivity.class)
                .putExtra("stream", "{\"id\":103,\"title\":\"Kaffeehaus Jazz\",\"url\":\"http://stream.radio-stub.example/audio/tone.mp3\"}")
                .putExtra(StreamDetailActivity.showSleepTimerSpinnerKey, true);
        StreamDetailActivity detail = Robolectric.buildActivity(StreamDetailActivity.class, preview).setup().get();
        Spinner duration = detail.findViewById(R.id.spSleepTimerDuration);
        for (int i = 0; i < duration.getCount(); i++) {
            duration.setSelection(i);
            detail.findViewById(R.id.bRight).performClick();
            // Each label is a number followed by a unit. A unit of h multiplies the number by 60,
            // so "2 h" must return 120 in the duration extra; any other unit counts the number as
            // minutes.
            String[] label = duration.getItemAtPosition(i).toString().split(" ");
            int minutes = Integer.parseInt(label[0]) * (label[1].equals("h") ? 60 : 1);
            assertEquals(label[0] + " " + label[1], minutes, shadowOf(detail).getResultIntent().getIntExtra(StreamDetailActivity.sleepTimerDurationKey, 0));
        }
    }

    @Test
    public void rotationKeepsNightModeAndTheSleepTimer() throws Exception {
        prefs.edit().putInt("tip_nightmode_brightness_color", 1).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity clock = controller.get();
        tap(clock, R.id.nightmodeBtn);
        tap(clock, R.id.settingsBtn);
        // Skips the picker by feeding a RESULT_OK intent, carrying a 30-minute duration and a
        // stream, straight back to the clock.
        Intent picked = new Intent().putExtra(StreamDetailActivity.sleepTimerDurationKey, 30)
                .putExtra("stream", "{\"id\":103,\"title\":\"Kaffeehaus Jazz\",\"url\":\"http://stream.radio-stub.example/audio/tone.mp3\",\"volume\":0.5}");
        shadowOf(clock).receiveResult(shadowOf(clock).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        minutes(5);
        // After 5 of the 30 minutes have passed, the countdown reads 25.
        assertEquals("Kaffeehaus Jazz stops in 25 min", text(clock, R.id.tvStreamInfo));

        // Switches resources to landscape and recreates the activity through the controller. The
        // new instance must restore night mode, the 25-minute countdown, the hidden button and the
        // night-mode hint.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        MainActivity turned = controller.get();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, turned.getResources().getConfiguration().orientation);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nightMode(turned));
        assertEquals("Kaffeehaus Jazz stops in 25 min", text(turned, R.id.tvStreamInfo));
        assertEquals(View.INVISIBLE, turned.findViewById(R.id.settingsBtn).getVisibility());
        assertEquals("Tap anywhere to leave night mode.", text(turned, R.id.tvNightmodeInfo));

        // The remaining 25 minutes end the timer on the new instance, whose button reappears while
        // night mode stays on.
        minutes(25);
        assertEquals(View.VISIBLE, turned.findViewById(R.id.settingsBtn).getVisibility());
        assertTrue(nightMode(turned));
        // the timer of the screen before the rotation ended with it
        assertEquals(View.INVISIBLE, clock.findViewById(R.id.settingsBtn).getVisibility());
    }
}
