/*
 * Runs a ringing alarm as a full-screen activity shown above the lock screen. It loads the alarm's
 * JSON config from the launch intent, from storage or from a built-in default, then starts a
 * player with a fallback playlist, vibrates, and either ramps the alarm volume or sets it to a
 * fixed level. A single tap snoozes and a double tap stops, and the same two actions also arrive
 * as intent actions through onNewIntent. The AlarmState field steers the flow: NONE until the
 * player starts, then PLAYING, SNOOZING or STOPPED, and most callbacks check it before acting. The
 * state, stream URL, ramp progress and auto stop time go into the saved bundle, so a rotation
 * rebuilds the same alarm.
 */
package com.dratara.base;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.AlarmReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import androidx.core.app.NotificationCompat;
import androidx.core.view.GestureDetectorCompat;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import unnamed.R;
import unnamed.SnoozeCountDownTimer;
import unnamed.AlarmScheduler;
import unnamed.IncreaseVolumeTimer;
import unnamed.LogUtil;
import unnamed.WifiHelper;

/**
 * Most OnGestureListener callbacks do nothing. onDown returns true so the detector keeps receiving
 * the rest of each touch sequence, which lets the double-tap listener set up in init fire.
 */
public class AlarmActivity extends GuiPlayerActivity implements GestureDetector.OnGestureListener {
    private static String logTag = "AlarmActivity";
    private static String countUpPath = "report/countUp";
    public GestureDetectorCompat gestureHelper;
    protected View rootView;
    protected View headerView;
    protected TextView titleView;
    protected String currentTitle;
    protected Animation animation;
    /**
     * Holds the delayed player start posted by init. snoozeUntil, stopAlarm, the call listener and
     * onDestroy each clear every pending message on it.
     */
    protected Handler handler = new Handler();
    protected TextView stationNameView;
    protected TextClock clockView;
    protected TextView clockAmPmView;
    protected TextView dateView;
    protected TextView snoozeView;
    /**
     * NONE means the alarm screen is up but the player has not started yet, for example while it
     * waits for wifi or for a call to end. The value is saved in the bundle under the currentState
     * key.
     */
    public enum AlarmState {NONE, PLAYING, SNOOZING, STOPPED}
    protected AlarmState state = AlarmState.NONE;
    protected JSONObject alarmConfig;
    private WifiHelper wifiHelper;
    private Vibrator vibrator;
    int vibrateOnMillis = 400;
    int vibrateOffMillis = 500;
    private final long tickIntervalMillis = 1000;
    /**
     * With repeat index 0 this pattern starts at once, vibrates for 400 ms, pauses for 500 ms and
     * loops until vibrator.cancel is called.
     */
    long[] vibrationPattern = {0, vibrateOnMillis, vibrateOffMillis};  // {offTime, onTime, offTime, ...}
    /**
     * The URL the player reports as currently playing, set in onUrlChanged. It decides the backup
     * info text, and it picks the volume again after a rotation.
     */
    private String currentStreamUrl = "";
    private IncreaseVolumeTimer volumeIncrease;
    /**
     * Set once the user presses a volume key or a fixed volume is applied, so later key presses
     * don't stop the ramp again or show the toast again.
     */
    private boolean volumeLocked = false;
    /**
     * Wall-clock time of the snoozed alarm. It is only meaningful, and only saved, while the state
     * is SNOOZING.
     */
    private long nextAlarmMillis;
    /**
     * Kept so that snooze, stop and onDestroy can cancel the scheduled auto stop.
     */
    private PendingIntent autoStopIntent;
    private TelephonyManager telephonyManager;
    private SnoozeCountDownTimer snoozeCountdown;
    /**
     * Ramp progress restored from the bundle. Both values stay 0 on a fresh start, so the ramp
     * begins from its start.
     */
    private int increaseVolumeStartTime = 0;
    private float increaseVolumeStartVolume = 0;
    /**
     * Absolute wall-clock time of the auto stop, or 0 when none is scheduled.
     */
    private long autoStopMillis = 0;
    protected int reconnectDelayMillis = 10000;  //reconnect time in case wifi was turned on ( 10 secs default)
    protected boolean forceStart = false;
    private RequestQueue requestQueue;  // request queue for the station count-up request

    private LinearLayout clockWrapper;

    /**
     * Every key is consumed by returning true, so no key reaches the default handling while this
     * screen is up. Volume keys change the alarm stream by one step, and only while PLAYING. For
     * example, at level 5 of a maximum of 7, volume up passes 6/7 ≈ 0.86 to setVolume.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (state == AlarmState.PLAYING) {
                // if user has manually changed the volume deactivate auto increase
                if (!volumeLocked && volumeIncrease != null) {
                    volumeIncrease.stop();
                    volumeLocked = true;
                    Toast.makeText(getApplicationContext(), getString(R.string.alarmActivity_volumeIncreaseDeactivated_toast), Toast.LENGTH_SHORT).show();
                }

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                // Holds the target level, which is the current level plus or minus one; the next
                // line divides it by the stream maximum to get a fraction of full volume.
                float deltaVolume = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? volume + 1 : volume - 1;
                float newVolume = deltaVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                setVolume(newVolume, AudioManager.STREAM_ALARM);
            }

            return true;
        }

        return true;
    }

    /**
     * Order matters here. Window flags are set before super.onCreate, and the layout is inflated
     * before init, which looks views up by id. The auto stop block reads alarmConfig, which only
     * exists after init has loaded it.
     */
    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {
        LogUtil.logDebug(logTag, "AlarmActivity onCreate");

        // This queue only carries the station count-up request. onStop cancels everything in it
        // that is tagged with logTag.
        requestQueue = Volley.newRequestQueue(this);

        // dismiss notification with id 1 in drawer bar
        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifyMgr.cancel(1);

        // Restore state from saved state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentState")) {
                state = (AlarmState) savedInstanceState.getSerializable("currentState");
                if (state == AlarmState.SNOOZING) {
                    nextAlarmMillis = savedInstanceState.getLong("nextAlarmMillis");
                }
            }

            currentStreamUrl = savedInstanceState.getString("currentStreamUrl");

            increaseVolumeStartTime = savedInstanceState.getInt("increaseVolumeStartTime", 0);
            increaseVolumeStartVolume = savedInstanceState.getFloat("increaseVolumeStartVolume", 0);

        } else {
            // A fresh alarm locks the orientation so that a rotation can't recreate the activity
            // before the player has started. The lock is lifted once the state leaves NONE.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        Log.d(logTag, "oncreate bundle " + savedInstanceState);

        Log.d(logTag, "onCreate()");

        setContentView(R.layout.activity_alarm);

        // From Android 8.1 the activity methods take the place of the window flags used below for
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            /*
            Turn screen on and show above the lock screen
             */
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            // keep the screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        else {
            Log.d(logTag, "flag turn screen on");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        super.onCreate(savedInstanceState);

        unlockScreen();  // show the activity above the lock screen and dismiss the keyguard
        try {


            init();
            Log.d(logTag, "onCreate after init");

            // After a rotation during snooze, this rearms the countdown, the notification and the
            // future alarm with the saved time. Passing true skips the state check, because the
            // state is already SNOOZING.
            if (state == AlarmState.SNOOZING) {
                snoozeUntil(savedInstanceState.getLong("nextAlarmMillis"), true);
            }

            if (savedInstanceState != null) {
                // infoText belongs to the player base class; restoring it keeps the status or
                // backup-sound message visible after a rotation.
                infoText.setText(savedInstanceState.getString("infotext"));

                if (state == AlarmState.PLAYING) {
                    // The ramp timer is not saved as an object, so it is rebuilt for the stream
                    // that was playing. It continues from the saved ramp time and volume.
                    applyVolume(currentStreamUrl);
                }

            }

            // setting up auto stop
            if (state == AlarmState.NONE || state == AlarmState.PLAYING) {
                // Once saved, the auto stop time wins over the config even when it is 0. A
                // rotation therefore re-arms the same absolute moment instead of adding the full
                // autostop minutes again.
                if (savedInstanceState != null && savedInstanceState.containsKey("autoStopStartTime")) {
                    autoStopMillis = savedInstanceState.getLong("autoStopStartTime");

                } else if (alarmConfig.getInt("autostop") > 0) {

                    Log.d(logTag, "autostop after: " + alarmConfig.getInt("autostop"));

                    // alarm is now playing -> schedule autostop now
                    Calendar autoStopTime = Calendar.getInstance();
                    // Example: autostop 15 at 06:30 gives an auto stop at 06:45, stored as epoch
                    // milliseconds.
                    autoStopTime.add(Calendar.MINUTE, alarmConfig.getInt("autostop"));

                    autoStopMillis = autoStopTime.getTimeInMillis();
                }

                // auto stop time is set -> set alarm
                if (autoStopMillis > 0) {
                    // intent that sends the stop action to the alarm activity of this package
                    Intent intent = null;
                    try {
                        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        // The stop intent targets the AlarmActivity class named after the package
                        // at runtime, and falls back to this class when that lookup fails.
                        intent = new Intent(getBaseContext(), Class.forName(packageInfo.packageName + ".AlarmActivity"));
                    } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                        intent = new Intent(getBaseContext(), AlarmActivity.class);
                    }
                    intent.setAction("AlarmActivity.Stop");
                    // CLEAR_TOP with SINGLE_TOP delivers the stop action to the running instance
                    // through onNewIntent instead of starting a new screen. Request code 0 with
                    // FLAG_UPDATE_CURRENT reuses the same pending intent each time.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    autoStopIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    // schedule the auto stop
                    ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, autoStopMillis, autoStopIntent);
                    // From KitKat onward setExact is used, because plain set may be deferred by
                    // the system there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, autoStopMillis, autoStopIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, autoStopMillis, autoStopIntent);
                    }

                }
            }

        } catch (JSONException e) {
            // A JSONException skips the rest of the setup after the point where it was thrown,
            // including the auto stop, but the activity stays open.
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

        // Rotation is unlocked once the player has started or the alarm is snoozing or stopped. A
        // delayed start unlocks it itself when its runnable runs.
        if(state != AlarmState.NONE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


        /*
        In portrait orientation the clock wrapper is aligned to the bounds of the clock text
         */
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            //get the linear layout wrapper that holds the clock
            clockWrapper = findViewById(R.id.textClockWrapper2);

            // The clock has no size before the first layout pass, so the measurement waits for a
            // pre-draw callback.
            ViewTreeObserver viewTreeObserver = clockView.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself on the first pass with a non-zero width, and
                    // that same pass still does the adjustment below.
                    if(clockView.getViewTreeObserver().isAlive() && clockView.getWidth() > 0){
                        // the clock is laid out, adjust it only once
                        clockView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }

                    if(clockView.getWidth() > 0) {
                        Rect bounds = new Rect();
                        Paint textPaint = clockView.getPaint();
                        String text = clockView.getText().toString();
                        int textLength = clockView.getText().length();
                        // These are the bounds of the rendered glyphs, which are tighter than the
                        // TextView with its font padding.
                        textPaint.getTextBounds(text, 0, textLength, bounds);

                        // make the wrapper as wide as the clock text
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)clockWrapper.getLayoutParams();
                        layoutParams.width = bounds.width();
                        // place the wrapper below the text of the clock
                        layoutParams.topMargin = bounds.height() + (clockView.getHeight() - bounds.height())/2;
                        clockWrapper.setLayoutParams(layoutParams);
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });

        }

    }

    /**
     * Handles the Stop and Snooze actions delivered to the already running instance, for example
     * by the auto stop alarm and by the stop button on the notification. Intents with no action,
     * or with any other action, are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(logTag, "onnewintent");

        // handle actions from alarm notification
        if (intent.getAction() != null) {
            switch (intent.getAction()) {
                case "AlarmActivity.Stop":
                    stopAlarm();
                    break;
                case "AlarmActivity.Snooze":

                    try {
                        snooze();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(logTag, e.getMessage());
                    }

                    // After a snooze the task is sent behind other apps; if that fails, the
                    // exception is only printed.
                    try {
                        // move the task to the background
                        moveTaskToBack(true);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                    break;
            }
        }
    }

    /**
     * Decides whether the stream needs network, prepares the views, starts vibration and the
     * foreground notification, and starts the player now, later or not at all depending on call
     * state and wifi. It runs on every creation, including after a rotation, so each block checks
     * the state before acting.
     */
    private void init() throws JSONException {
        Log.d(logTag, "init()");
        boolean mustStartPlayer = false;

        wifiHelper = new WifiHelper(this);

        loadAlarmConfig();

        // Only remote streams depend on wifi; local files, such as the default sound, start at
        // once.
        if (alarmConfig.getJSONObject("stream").getString("url").startsWith("http")) {
            // Wifi is switched on only when it is off, airplane mode is off and the alarm opts in
            // with wifiautoturnon. The player then waits 10 s for the connection.
            if (!wifiHelper.isWifiEnabled() && !isAirplaneModeOn(this) && alarmConfig.has("wifiautoturnon") && alarmConfig.getBoolean("wifiautoturnon")) {
                wifiHelper.enableWifi();
                wifiHelper.reconnectWifi();
                reconnectDelayMillis = 10000;
                mustStartPlayer = true;
            } else if (wifiHelper.isWifiEnabled() && !wifiHelper.isWifiConnected()) {  //wifi turned on but not yet connected
                Log.d(logTag, "reconnect else");
                reconnectDelayMillis = 3000;
                mustStartPlayer = true;
            }
        }

        rootView = findViewById(R.id.wrapper);
        headerView = findViewById(R.id.header);
        titleView = findViewById(R.id.tvTitle);
        animation = fadeOutAnimation;

        stationNameView = findViewById(R.id.tvStationName);
        // fromHtml renders any HTML tags or entities in the station title.
        stationNameView.setText(Html.fromHtml(alarmConfig.getJSONObject("stream").getString("title")));
        clockView = findViewById(R.id.textClock);

        clockAmPmView = findViewById(R.id.textClockAMPM);
        // In 12-hour mode the clock shows hh:mm and a separate view shows the AM/PM marker. That
        // marker is formatted once with the default locale and is not updated while the screen
        // stays open.
        if(!DateFormat.is24HourFormat(this)){
            clockView.setFormat12Hour("hh:mm");

            SimpleDateFormat sdf = new SimpleDateFormat("a");
            clockAmPmView.setText(sdf.format(new Date()));

        }
        else {
            //hide the AM/PM view
            clockAmPmView.setVisibility(View.GONE);
        }

        dateView = findViewById(R.id.textDate);
        dateView.setText(formatDateHeader());
        snoozeView = findViewById(R.id.tvSnooze);
        snoozeView.setVisibility(View.GONE);

        // instantiate vibrator
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // vibration and phone state listener
        if (state == AlarmState.NONE || state == AlarmState.PLAYING) {
            // Only a fresh or playing alarm listens for calls, vibrates and raises the foreground
            // notification; a recreated snoozing or stopped alarm skips this block.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            // vibrate
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE && alarmConfig.getBoolean("vibration")) {
                // Vibration does not start while a call is active, and the call listener cancels
                // it when a call starts.
                vibrator.vibrate(vibrationPattern, 0);
            }

            // cancel pending notifications.
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears every notification of the app, including the snooze notification, before
                // the foreground notification goes up.
                notificationManager.cancelAll();
            }
            catch (Exception e) {
                Log.e(logTag, "Cancel Notification failed due to SecurityException");
            }

            startForegroundAlarmNotification(R.drawable.ic_logo_notif,
                    getString(R.string.app_name),
                    getString(R.string.alarmActivity_startForeground_Text));
        }

        // start the player only if there is no call
        if (state == AlarmState.NONE) {
            // During a call the player is not started here; the call listener starts it once the
            // call goes idle.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                Log.d(logTag, "is connected: " + wifiHelper.isWifiConnected());

                // The start is delayed when wifi was just handled and is still not connected, or
                // when forceStart is set; otherwise the player starts immediately.
                if ((mustStartPlayer && !wifiHelper.isWifiConnected()) || forceStart) {
                    // start alarm later to wait for the wifi reconnect

                    if (reconnectDelayMillis != -99) {
                        // The runnable sets PLAYING and unlocks rotation only after startPlayer
                        // returns. Snooze, stop or any call state change removes it from the
                        // handler before it runs.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    startPlayer();
                                    state = AlarmState.PLAYING;
                                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(logTag, e.getMessage());
                                }

                            }
                        }, reconnectDelayMillis);
                    }
                } else {
                    startPlayer();
                    state = AlarmState.PLAYING;
                }
            }

            // The count-up runs whenever init finds the state NONE, even when a call holds the
            // player back.
            countUpAlarmStation();
        }

        // single tap snoozes, double tap stops the alarm
        gestureHelper = new GestureDetectorCompat(this, this);
        gestureHelper.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                try {
                    snooze();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    Log.e(logTag, ex.getMessage());
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                stopAlarm();


                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
        // Touches anywhere on the root view feed the detector. Because onDown returns true, the
        // detector claims the whole gesture.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureHelper.onTouchEvent(event);
            }
        });

    }

    /**
     * Tries three sources in order: the alarm extra of the launch intent, then the last alarm kept
     * in preferences, then a built-in config. The built-in config plays the classic alarm file at
     * half volume with a 1-minute snooze and no auto stop, vibration, ramp or wifi restriction.
     */
    protected void loadAlarmConfig() throws JSONException {
        // load alarm config from intent extras
        Intent intent = getIntent();
        if (intent != null) {
            try {
                // A missing extra or invalid JSON is swallowed here, which leaves alarmConfig
                // unset so the fallbacks below take over.
                alarmConfig = new JSONObject(intent.getStringExtra("alarm"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // got no alarm in pending intent -> get last alarm from storage
        if (alarmConfig == null || !alarmConfig.has("stream")) {
            // A config without a stream counts as missing too, because init and startPlayer read
            // the stream fields without checks.
            alarmConfig = AlarmScheduler.getLastAlarm(prefs);

            // got no alarm in storage -> start default alarm with default stream
            if (alarmConfig == null) {
                File classicAlarmFile = AlarmScheduler.getClassicAlarmFile(this);
                alarmConfig = new JSONObject("{\"stream\": { \"title\": \"Default Alarm Sound\", \"volume\": 0.5, \"url\": \"" + classicAlarmFile.getAbsolutePath() + "\" }, \"increasevolume\": false, \"vibration\": false, \"autostop\": 0, \"snoozetime\": 1, \"wifionly\": false }");
            }
        }
    }

    /**
     * Saves only what onCreate and init can't rebuild from the config. The ramp values come from
     * the live timer, so the ramp resumes where it was.
     */
    @Override
    public void onSaveInstanceState(Bundle bs) {
        bs.putSerializable("currentState", state);
        bs.putString("currentStreamUrl", currentStreamUrl);
        if (state == AlarmState.SNOOZING) {
            bs.putLong("nextAlarmMillis", nextAlarmMillis);
        }

        bs.putString("infotext", infoText.getText().toString());

        if (volumeIncrease != null) {
            bs.putInt("increaseVolumeStartTime", volumeIncrease.getCurrentTime());
            bs.putFloat("increaseVolumeStartVolume", volumeIncrease.getCurrentVolume());
        }

        // Always written, even as 0, so that the restored value replaces the auto stop time that
        // would otherwise be computed again from the config.
        bs.putLong("autoStopStartTime", autoStopMillis);

        super.onSaveInstanceState(bs);
    }

    /**
     * setFlags with the same value and mask switches all five flags on. FLAG_FULLSCREEN also hides
     * the status bar.
     */
    @SuppressLint("InlinedApi")
    protected final void unlockScreen() {
        Log.d(logTag, "unlock()");
        final Window window = getWindow();
        // show above the lock screen, dismiss the keyguard, turn the screen on and keep it on in fullscreen
        window.setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds a playlist that the player works through in order: the configured stream, then the
     * optional backup sound, then always the classic alarm file. The stream is left out when
     * wifionly is set and wifi is not connected, so such an alarm starts with the backup or
     * classic sound. Playback starts at the stream's volume, and onUrlChanged later adjusts it for
     * whichever entry actually plays.
     */
    private void startPlayer() throws JSONException {
        Log.d(logTag, "startplayer");
        File classicAlarmFile = AlarmScheduler.getClassicAlarmFile(this);

        // use alternative stream url in case of stream is unavailable
        List<String> playlist = new ArrayList<>();

        if (!alarmConfig.getBoolean("wifionly") || wifiHelper.isWifiConnected()) {
            playlist.add(alarmConfig.getJSONObject("stream").getString("url"));
        }

        try {
            playlist.add(alarmConfig.getJSONObject("backupsound").getString("url"));
        } catch (JSONException e) {
            // no backup sound configured
        }
        playlist.add(classicAlarmFile.getAbsolutePath());

        Log.d(logTag, "playlist: " + playlist.toString());

        float volume = (float) alarmConfig.getJSONObject("stream").getDouble("volume");
        Log.d(logTag, "startPlayer() volume: " + volume);
        // The last argument is false only when connSpeakerOnly is present and true.
        playUrlThroughSpeaker(alarmConfig.getJSONObject("stream"), playlist.toArray(new String[0]), volume, (alarmConfig.has("connSpeakerOnly") && alarmConfig.getBoolean("connSpeakerOnly")) ? false : true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are cleared again once playback has been started.
        notificationManager.cancelAll();

    }

    // set next alarm time and overwrite the existing one
    private void setFutureAlarm(long millis) {
        Log.d(logTag, "setFutureAlarm()");

        Context ctx = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction("BaseApplication.StartNextAlarm");
        intent.putExtra("alarm", alarmConfig.toString());
        // Request code 79 with FLAG_UPDATE_CURRENT makes each new snooze replace the one scheduled
        // before instead of adding a second. The intent carries the full config as the alarm
        // extra, which loadAlarmConfig reads first.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 79,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // schedule the pending intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setAlarmClock fires exactly and also reports the time to the system as the next
            // alarm clock. KitKat uses setExact, and older versions use plain set.
            AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(millis, pendingIntent);
            alarmManager.setAlarmClock(ac, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
        }
    }

    /**
     * Snoozes for snoozetime minutes from now; for example, 5 gives now + 300000 ms. Because of
     * the state check in snoozeUntil, taps while already snoozing or stopped schedule nothing new.
     */
    public synchronized void snooze() throws JSONException {
        int minutes = alarmConfig.getInt("snoozetime");
        nextAlarmMillis = minutes * 60 * 1000 + System.currentTimeMillis();
        snoozeUntil(nextAlarmMillis, false);
    }

    /**
     * Tears down everything that belongs to ringing: the wake lock, call listener, auto stop,
     * ramp, delayed start, player, vibration, foreground notification and keep-screen-on flag. It
     * then sets up the snooze with a countdown view, an exact future alarm and an ongoing
     * notification. The parameter shadows the field of the same name.
     */
    protected synchronized void snoozeUntil(long nextAlarmMillis, boolean triggeredFromResume) {
        LogUtil.logDebug(logTag, "snooze()");

        // triggeredFromResume lets a recreated activity that is already SNOOZING run this again to
        // rebuild the countdown and the notification.
        if (triggeredFromResume || state == AlarmState.NONE || state == AlarmState.PLAYING) {
            state = AlarmState.SNOOZING;

            // remove wake lock from AlarmReceiver
            if (AlarmReceiver.wakeLock != null) {
                // The lock taken by AlarmReceiver is released only while it is still held, because
                // releasing a lock that is not held throws.
                if (AlarmReceiver.wakeLock.isHeld()) {
                    AlarmReceiver.wakeLock.release();
                }
            }

            // remove phoneStateListener
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

            // remove pending auto stop intent
            Log.d(logTag, "cancel pending autostop intent2");
            if (autoStopIntent != null) {
                autoStopIntent.cancel();
                autoStopMillis = 0;
            }

            // remove pending tasks
            if (volumeIncrease != null) {
                volumeIncrease.stop();
            }
            // This also drops a delayed player start that has not run yet.
            handler.removeCallbacksAndMessages(null);

            // release player and vibrator
            release();
            vibrator.cancel();

            stopForegroundNotification(false);

            // allow going to sleep again
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // hide header
            headerView.setVisibility(View.GONE);

            // show snooze countdown
            snoozeCountdown = new SnoozeCountDownTimer(this, nextAlarmMillis - System.currentTimeMillis(), tickIntervalMillis, snoozeView);
            // The countdown runs for the time still left and ticks every second, so after a
            // rotation it continues from the remaining time rather than the full snooze.
            snoozeCountdown.start();

            // schedule future alarm
            setFutureAlarm(nextAlarmMillis);

            // show snooze notification
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(nextAlarmMillis);

            String timeFormatted = "";
            if(!DateFormat.is24HourFormat(this)) {
                // In 12-hour mode the marker comes from the 24-hour field: 13:05 becomes 01:05 pm
                // and 00:30 becomes 12:30 am.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                timeFormatted += sdf.format(c.getTime());
                timeFormatted += c.get(Calendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            }
            else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                timeFormatted = sdf.format(c.getTime());
            }

            // The %SNOOZETIME% placeholder in the localized text is replaced with the formatted
            // time.
            showNotification(getString(R.string.app_name), getString(R.string.alarmActivity_notification_snooze).replace("%SNOOZETIME%", timeFormatted));
        }
    }

    /**
     * Ends the alarm from any state. It releases the same resources as snoozeUntil plus the snooze
     * countdown and the snooze notification, then updates the stored alarm, removes the foreground
     * notification and finishes the activity.
     */
    protected void stopAlarm() {
        synchronized (this) {
            LogUtil.logDebug(logTag, "stop()");
            // The state is set first so that the call listener ignores any callback that arrives
            // during the teardown.
            state = AlarmState.STOPPED;

            // remove wake lock from AlarmReceiver
            if (AlarmReceiver.wakeLock != null) {
                if (AlarmReceiver.wakeLock.isHeld()) {
                    AlarmReceiver.wakeLock.release();
                }
            }

            // remove phoneStateListener
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

            // remove pending auto stop intent
            if (autoStopIntent != null) {
                autoStopIntent.cancel();
                autoStopMillis = 0;
            }

            // remove pending tasks
            if (volumeIncrease != null) {
                volumeIncrease.stop();
            }
            if (snoozeCountdown != null) {
                snoozeCountdown.cancel();
            }
            handler.removeCallbacksAndMessages(null);

            // release player and vibrator
            release();
            vibrator.cancel();

            setDefaultImage();
            // remove snooze notification
            NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Id 2 is the snooze notification posted by showNotification.
            notifyMgr.cancel(2);

            // disable none repeating alarms
            try {
                JSONArray alarms = AlarmScheduler.loadAlarms(prefs, true);

                JsonParser jsonParser = new JsonParser();
                // Alarms are matched as parsed Gson trees, so a stored entry has to equal the
                // config this activity started with in every field. Only the first match is
                // updated, and then the loop stops.
                JsonElement passedAlarm = jsonParser.parse(alarmConfig.toString());

                // disable alarm if no repeating
                for (int i = 0; i < alarms.length(); i++ ) {
                    JSONObject alarm = alarms.getJSONObject(i);

                    JsonElement alarmObj = jsonParser.parse(alarm.toString());
                    if (alarmObj.equals(passedAlarm)) {
                        // A one-time alarm, with repeat present and false, is disabled. Any other
                        // alarm only loses its skipUntil field, and is written back only when that
                        // field existed.
                        if(alarmConfig.has("repeat") && !alarmConfig.getBoolean("repeat")) {
                            alarmConfig.put("enabled", false);
                            AlarmScheduler.updateAlarm(getApplicationContext(), prefs, i, alarmConfig);
                        }
                        else {
                            // remove the skip of the next alarm
                            if(alarmConfig.has("skipUntil")){
                                alarmConfig.remove("skipUntil");
                                AlarmScheduler.updateAlarm(getApplicationContext(), prefs, i, alarmConfig);
                            }

                        }
                        break;
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }

            stopForegroundNotification(true);

            try {
                // move the task to the background
                moveTaskToBack(true);
            } catch (Exception e) {
                e.printStackTrace();

            }

            finish();

        }

    }

    /**
     * Any non-zero value counts as airplane mode on; a missing value defaults to 0, which counts
     * as off.
     */
    private boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // The first callback after listen() reports the current state rather than a change, so it
        // is ignored. Any callback that arrives while the alarm is neither PLAYING nor still
        // waiting to start (NONE, e.g. it rang during a call) is ignored too.
        private boolean initialEvent = true;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(logTag, "oncallstatechanged: " + state);
            // do nothing on the initial event after rotation
            if (initialEvent || (AlarmActivity.this.state != AlarmState.PLAYING && AlarmActivity.this.state != AlarmState.NONE)) {
                initialEvent = false;
                return;
            }

            // Any call state change that gets past the check above cancels a pending delayed
            // start; the idle branch then restarts the player itself when needed.
            handler.removeCallbacksAndMessages(null);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    if (AlarmActivity.this.state != AlarmState.SNOOZING && AlarmActivity.this.state != AlarmState.STOPPED) {
                        // The player is restarted from the start of the playlist unless it is
                        // already ready. This happens, for example, when a call ends while the
                        // alarm was waiting or was stopped by that call.
                        if (getCurrentState() != PlayerService.PlayerState.STATE_READY) {
                            try {
                                // restart the player
                                release();
                                startPlayer();
                                AlarmActivity.this.state = AlarmState.PLAYING;
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(logTag, e.getMessage());
                            }
                        }
                    }
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING: {
                    // Only a loading or ready player is released, and the vibration is stopped
                    // with it. The state stays PLAYING or NONE, so the next idle event can restart
                    // playback.
                    if (getCurrentState() == PlayerService.PlayerState.STATE_PREPARING ||
                            getCurrentState() == PlayerService.PlayerState.STATE_BUFFERING ||
                            getCurrentState() == PlayerService.PlayerState.STATE_READY) {
                        release();
                        vibrator.cancel();
                    }
                    break;
                }
            }

            initialEvent = false;
        }
    };

    /**
     * Back does nothing, so the alarm ends only through snooze or stop.
     */
    @Override
    public void onBackPressed() {
        // keep in alarm activity
        Log.d(logTag, "onBackPressed()");
    }

    /**
     * Returns true so the detector processes the rest of the gesture; without that, no tap or
     * double tap is reported.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) { }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) { }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return false;
    }

    private String formatDateHeader(){
        Locale userLocale;
        String lang;

        // Android 7 and later read the first locale of the configuration's list; earlier versions
        // read the single locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            userLocale = this.getResources().getConfiguration().getLocales().get(0);
            lang = userLocale.getLanguage();

        }
        else{
            userLocale = this.getResources().getConfiguration().locale;
            lang = userLocale.getLanguage();
        }
        Log.d(logTag, "language: " + lang);

        String format;
        // German gets the day before the month, and every other language gets the month first. The
        // names follow the default locale, because SimpleDateFormat is built without one.
        if(lang.toLowerCase().equals("de"))
            format = "EEE, d. MMM";
        else
            format = "EEE, MMM d";

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date());
    }

    /**
     * When the backup or classic sound is ready, the info text says the fallback is playing and
     * the base class handling is skipped. Every other state goes to the base class.
     */
    @Override
    public void onStateChanged(PlayerService.PlayerState state) {
        Log.d(logTag, "onPlayerStateChanged() state: " + state);
        // show backup sound info when the backup sound is ready
        if (state == PlayerService.PlayerState.STATE_READY && isBackupSound(currentStreamUrl)) {
            infoText.setText(getString(R.string.alarmActivity_info_playBackupSound));

        } else {
            super.onStateChanged(state);
        }
    }

    /**
     * True for the classic alarm file, matched by its name suffix, or for the configured backup
     * URL. Without a backup sound the lookup throws, and the result is true only for the classic
     * file.
     */
    protected boolean isBackupSound(String url) {
        Log.d(logTag, "isBackupSound() url: " + url);
        boolean isBackup = false;
        try {
            if (url.endsWith("classic_alarm1.ogg") || url.equals(alarmConfig.getJSONObject("backupsound").getString("url"))) {
                isBackup = true;
            }
        } catch (JSONException e) {
            // no backup sound configured
        }
        return isBackup;
    }

    @Override
    public void onError(PlayerService.PlayerError error) {
        Log.e(logTag, "onPlayerError()");
    }

    /**
     * Called with each new URL the player takes up. Reaching the backup or classic sound is
     * treated as a broken main stream and reported with its stream id, and then the volume is set
     * for the new entry.
     */
    @Override
    public void onUrlChanged(String url) {
        Log.d(logTag, "onAudioUrlChanged() url: " + url);
        currentStreamUrl = url;
        try {
            if (url.endsWith("classic_alarm1.ogg") ||
                    (alarmConfig.has("backupsound") && url.equals(alarmConfig.getJSONObject("backupsound").getString("url")))) {
                // report to server that stream is broken
                reportBrokenStream(alarmConfig.getJSONObject("stream").getInt("id"));
            }
        } catch (JSONException e) {
            // A stream without an id, or a malformed backup entry, only prints the exception, and
            // the volume is still applied below.
            e.printStackTrace();
        }

        applyVolume(url);

    }

    /**
     * With increasevolume on, the ramp is started or retargeted; otherwise the backup or stream
     * volume is set directly. The classic file gets the stream volume here, because only the
     * backup URL is compared.
     */
    private void applyVolume(String url) {
        String backupSoundUrl = getBackupSoundUrl();

        try {
            // start / restart volume increase
            if (alarmConfig.getBoolean("increasevolume")) {
                startVolumeIncrease(url, backupSoundUrl);

            } else {
                // when volume increase is disabled - check if backup sound is playing
                Log.d(logTag, "onaudiourlchanged");
                if (url.equals(backupSoundUrl)) {
                    setVolume((float) alarmConfig.getJSONObject("backupsound").getDouble("volume"), AudioManager.STREAM_ALARM);
                } else {
                    Log.d(logTag, "onaudiourlchanged setvolume" + (float) alarmConfig.getJSONObject("stream").getDouble("volume"));
                    setVolume((float) alarmConfig.getJSONObject("stream").getDouble("volume"), AudioManager.STREAM_ALARM);
                }

                // volume keys no longer touch the disabled volume increase
                volumeLocked = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Returns an empty string when no backup sound is configured or when its url can't be read.
     */
    private String getBackupSoundUrl() {
        String backupSoundUrl = "";
        if (alarmConfig.has("backupsound")) {
            try {
                backupSoundUrl = alarmConfig.getJSONObject("backupsound").getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(logTag, e.getMessage());
            }
        }
        return backupSoundUrl;
    }

    /**
     * The timer is created once per activity instance, starting from the restored time and volume;
     * later URL changes only move its target. For example, with the stream at 0.8 and the backup
     * at 0.5, switching to the backup mid-ramp lowers the target to 0.5 without restarting the
     * ramp. increasevolumetime has to be present, or this throws.
     */
    private void startVolumeIncrease(String url, String backupSoundUrl) throws JSONException {
        float targetVolume;
        if (url.equals(backupSoundUrl)) {
            targetVolume = (float) alarmConfig.getJSONObject("backupsound").getDouble("volume");
        } else {
            targetVolume = (float) alarmConfig.getJSONObject("stream").getDouble("volume");
        }

        int increaseTime = alarmConfig.getInt("increasevolumetime");
        if (volumeIncrease == null) {
            volumeIncrease = new IncreaseVolumeTimer(this, targetVolume, increaseTime);
            volumeIncrease.start(increaseVolumeStartTime, increaseVolumeStartVolume);

        } else {
            volumeIncrease.setTargetVolume(targetVolume);
        }
    }

    /**
     * Replaces every notification of the app with one ongoing notification under id 2, which
     * stopAlarm cancels by that id. It carries a stop action and a tap action that opens
     * AlarmActivity.
     */
    private void showNotification(String contentTitle, String contentText) {
        Log.d(logTag, "setNotification() contentTitle: " + contentTitle + " contentText: " + contentText);
        // Sets an ID for the notification
        int mNotificationId = 2;
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
        // Builds the notification and issues it.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "AlarmsChannel")
                        .setSmallIcon(R.drawable.ic_logo_notif)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setOngoing(true);

        // add force stop action
        try {
            // getClass aims the action at the class actually running. SINGLE_TOP with
            // REORDER_TO_FRONT brings the existing instance forward, so onNewIntent receives the
            // stop.
            Intent intent = new Intent(this, Class.forName(this.getClass().getName()));
            intent.setAction("AlarmActivity.Stop");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The request code is the current time truncated to int, so each notification gets a
            // separate pending intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
            mBuilder.addAction(R.drawable.ic_notifications_stop, getString(R.string.alarmActivity_notification_action_stop), pendingIntent);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }

        // add click action
        PendingIntent pi = PendingIntent.getActivity(this, 78, new Intent(this, AlarmActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pi);

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Sends a GET request with the stream id as the stream_id parameter. The response is only
     * logged and errors are ignored. A config without a stream id logs the exception and sends
     * nothing.
     */
    private void countUpAlarmStation() {
        Log.d(logTag, "countUpStation()");
        try {
            String url = "https://api.wakeup-stations.example/api/" + countUpPath;
            String params = "?stream_id=" + String.valueOf(alarmConfig.getJSONObject("stream").getInt("id"));

            url = url + params;

            Log.d("countUpStation", "countUpStation: "+url);

            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("countUpStation", "countup response: "+response.toString());
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // set tag and add to request queue
            req.setTag(logTag);

            // The logTag tag set on the request lets onStop cancel it if the screen goes away
            // first.
            requestQueue.add(req);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Leaving the screen cancels the count-up request and stops vibration; the player is not
     * released here.
     */
    @Override
    public void onStop() {
        requestQueue.cancelAll(logTag);

        if (vibrator != null) {
            vibrator.cancel();
        }

        super.onStop();
    }

    /**
     * Releases the screen flag, the call listener, the ramp, the snooze countdown, the auto stop
     * and any queued tasks. A rotation recreates these from the saved state.
     */
    @Override
    public void onDestroy() {
        LogUtil.logDebug(logTag, "onDestroy()");
        // allow going to sleep
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (volumeIncrease != null) {
            volumeIncrease.stop();
        }

        if (snoozeCountdown != null) {
            snoozeCountdown.cancel();
        }

        // This cancellation is undone on a rotation, because onCreate schedules the saved auto
        // stop time again.
        if (autoStopIntent != null) {
            autoStopIntent.cancel();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Clears the orientation request. A recreated instance with a bundle stays unlocked, while
        // a fresh onCreate without a bundle locks it again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);


        super.onDestroy();
    }

}
