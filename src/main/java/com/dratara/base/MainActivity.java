/*
 * Runs the main clock screen: it shows the time, date and next alarm, and switches between a
 * default look and a black "nightmode" with a user-chosen text color, where a stream can be picked
 * and played under a sleep timer. The State field drives everything: enterNightmode and
 * exitNightmode change the views and window flags, dispatchTouchEvent takes over taps while not in
 * DEFAULT, and onActivityResult moves to NIGHTMODE_ON_PLAYER_ON once the stream picker returns.
 * Playback goes through the inherited player methods (playUrl, release, getService, the
 * foreground-notification calls), and the sleep timer ends it. State, the timer's remaining time
 * and the stream JSON are saved in onSaveInstanceState and rebuilt in onCreate.
 */
package com.dratara.base;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.gdpr.ConsentActivity;
import com.dratara.base.player.PlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.CheckUpdatedStream;
import com.dratara.base.tools.CheckUpdatedStreams;
import com.rtugeek.android.colorseekbar.ColorSeekBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.AppResources;
import unnamed.OneButtonTipDialog;
import unnamed.ScreenBrightnessController;
import unnamed.SleepCountDown;
import unnamed.TimestampStore;
import unnamed.Tip;

public abstract class MainActivity extends PlayerActivity implements View.OnTouchListener, ColorSeekBar.OnColorChangeListener {
    /**
     * Countdown for stream playback; at most one runs, since startSleepTimer cancels the old one
     * first, and exitNightmode and onDestroy cancel it too.
     */
    protected SleepCountDown sleepTimer;
    protected FrameLayout rootLayout;
    protected ScreenBrightnessController brightnessController;
    protected TextView streamInfoView;
    /**
     * Stream being played, as JSON; the code reads its "url", "volume" and "title" keys, and it is
     * saved as a string across recreation.
     */
    protected JSONObject currentStream;
    /**
     * Overwritten by the picker result (minutes times 60000) and, after recreation, by the saved
     * remaining time.
     */
    protected long sleepMillis = 3600000L; // one hour
    private TextClock textClock;
    private TextView textClockAmPm;
    private TextView textDate;
    private TextView textNextAlarm;
    private TextView tvNightmodeInfo;
    private Button settingsButton;
    private ImageButton nightmodeButton;
    private ImageButton infoButton;
    /**
     * True only while the release-notes dialog is open; it is set in showReleaseNotes and cleared
     * in the dialog's OK handler.
     */
    protected boolean releaseNotesShowing;
    private ImageView alarmIcon;
    private LinearLayout textClockWrapper;
    private ColorSeekBar colorSlider;
    private RelativeLayout colorSliderWrapper;
    private ImageButton nightmodeColorButton;
    /**
     * Counts how often each tooltip key has been shown, so the nightmode tip appears only while
     * its count is zero.
     */
    private TimestampStore tooltipStore;
    private Tip nightClockTooltip;

    private static String NIGHTMODE_TOOLTIP_KEY = "tip_nightmode_brightness_color";

    private static String LOG_TAG = "base\\MainActivity";

    /**
     * DEFAULT is the normal screen, NIGHTMODE_ON is the black screen with no playback, and
     * NIGHTMODE_ON_PLAYER_ON is the black screen while a stream plays under the sleep timer.
     */
    public enum State {
        DEFAULT, NIGHTMODE_ON, NIGHTMODE_ON_PLAYER_ON
    }
    protected MainActivity.State state = MainActivity.State.DEFAULT;

    /**
     * Guards against launching the stream picker twice; it is set when the picker starts and
     * cleared in onResume and onActivityResult.
     */
    private boolean streamPickerOpen;

    /**
     * Scratch buffers reused by isPointInView on every touch check, so no objects are allocated
     * per tap.
     */
    Rect tmpRect = new Rect();
    int[] locationOnScreen = new int[2];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, which is why this
        // comes ahead of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The consent screen opens on top when the privacy-policy pref is unset, but setup of this
        // screen still runs below it.
        if(!prefs.getBoolean(ConsentActivity.privacyPolicyPref, false)) {
            Intent gdprIntent = new Intent(this, ConsentActivity.class);
            startActivity(gdprIntent);
        }

        // Only NIGHTMODE_ON_PLAYER_ON restores the timer's remaining time and the stream; the
        // other states restore just the state value.
        if(savedInstanceState != null && savedInstanceState.getSerializable("currentState") != null) {
            state = (MainActivity.State) savedInstanceState.getSerializable("currentState");
            if(state == MainActivity.State.NIGHTMODE_ON_PLAYER_ON) {
                sleepMillis = savedInstanceState.getLong("millisUntilFinished");
                try {
                    currentStream = new JSONObject(savedInstanceState.getString("stream"));
                } catch(JSONException ex) {
                    ex.printStackTrace();
                    Log.e(LOG_TAG,ex.getMessage());
                }
                hideSystemUi();
            }
        }

        setContentView(AppResources.layout.activity_main);

        try {
            initViews();
        } catch(JSONException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG,ex.getMessage());
        }

        // Must exist before the enterNightmode call below, which reads the tooltip count.
        this.tooltipStore = new TimestampStore(getPrefs());

        // On a launch that shows the release notes, both update checks are skipped until a later
        // launch.
        if(shouldShowReleaseNotes()) {
            showReleaseNotes();
        } else {
            CheckUpdatedStreams checkUpdatedStreams = new CheckUpdatedStreams(this);
            checkUpdatedStreams.checkForUpdates();

            CheckUpdatedStream checkUpdatedStream = new CheckUpdatedStream(this);
            checkUpdatedStream.checkForUpdate();
        }

        String streamInfo = streamInfoView.getText().toString();
        // enterNightmode always sets NIGHTMODE_ON, so the restored state is kept and written back;
        // otherwise NIGHTMODE_ON_PLAYER_ON would be lost. If a brightness controller already
        // exists, its brightness is restored before enterNightmode makes a new one.
        if(state != MainActivity.State.DEFAULT) {
            MainActivity.State tempstate = state;
            if(brightnessController != null) {
                brightnessController.restoreBrightness();
            }
            enterNightmode();
            state = tempstate;
        }
        // With a stream restored, the settings button is hidden in favour of the stream line, and
        // the timer restarts from the saved sleepMillis.
        if(state ==  MainActivity.State.NIGHTMODE_ON_PLAYER_ON) {
            settingsButton.setVisibility(View.INVISIBLE);
            streamInfoView.setText(streamInfo);
            streamInfoView.setVisibility(View.VISIBLE);
            try {
                startSleepTimer();
            } catch(JSONException ex) {
                ex.printStackTrace();
                Log.e(LOG_TAG,ex.getMessage());
            }
        } else {
            settingsButton.setVisibility(View.VISIBLE);
            streamInfoView.setVisibility(View.GONE);
        }

        // Landscape shows only the nightmode hint; portrait adds the landscape hint in front of
        // it, the same text initViews sets.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tvNightmodeInfo.setText(getString(AppResources.string.mainActivity_nightModeInfo));
        } else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            tvNightmodeInfo.setText(getString(AppResources.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(AppResources.string.mainActivity_nightModeInfo));
        }

        // If the inherited check reports alarm notifications off, the system notification settings
        // are opened at once.
        if(!areAlarmNotificationsEnabled()) {
            openNotificationSettings();
        }
    }

    /**
     * Returns true when no "shown" flag is stored under the key "releaseNotesShown_" plus the
     * installed version name, so each new version name shows the notes once. If the package lookup
     * fails, it logs and returns false.
     */
    private boolean shouldShowReleaseNotes() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            if(!prefs.getBoolean("releaseNotesShown_" + version,false)) {
                return true;
            }
        } catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG,ex.getMessage());
        }

        return false;
    }

    /**
     * The flag is stored only from the OK button, so closing the dialog another way leaves it
     * unset and the notes come back on the next launch.
     */
    private void showReleaseNotes() {
        releaseNotesShowing = true;
        new MaterialDialog.Builder(this)
                .title(AppResources.string.releasenotes_title)
                .content(AppResources.string.releasenotes_text)
                .positiveText(AppResources.string.general_okay)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        try {
                            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            // Writes the same per-version key that shouldShowReleaseNotes reads;
                            // commit writes it at once.
                            prefs.edit().putBoolean("releaseNotesShown_" + version,true).commit();
                        } catch(PackageManager.NameNotFoundException ex) {
                            ex.printStackTrace();
                            Log.e(LOG_TAG,ex.getMessage());
                        }
                        releaseNotesShowing = false;
                    }
                })
        .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        streamPickerOpen = false;
        try {
            textNextAlarm.setText(nextAlarmText());
        } catch(JSONException ex) {
            Log.e(LOG_TAG,ex.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("currentState", state);
        if(state == MainActivity.State.NIGHTMODE_ON_PLAYER_ON) {
            savedInstanceState.putLong("millisUntilFinished", sleepTimer.millisUntilFinished);
        }
        if(currentStream != null) {
            savedInstanceState.putString("stream", currentStream.toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Subclasses supply the settings screen that onSettingsBtnTouched opens.
     */
    protected abstract Class getSettingsActivityClass();

    /**
     * Looks up all views, wires touch and color listeners, and sets the first texts; onCreate
     * calls it right after setContentView, and every other method depends on the fields it fills.
     * It throws JSONException only through nextAlarmText.
     */
    private void initViews() throws JSONException {
        rootLayout = (FrameLayout) findViewById(AppResources.id.layout);
        settingsButton = (Button) findViewById(AppResources.id.settingsBtn);

        // set button outline (useful when on default background, i.e. outside nightmode)
        Drawable buttonBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId(), getTheme());
        } else {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId());
        }

        // Assumes the button background resource is a state list whose current item is a gradient
        // shape; the stroke is 2 pixels wide. The same pattern appears in exitNightmode and
        // applyClockColor with other colors.
        StateListDrawable stateListDrawable = (StateListDrawable)buttonBackground;
        GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setStroke(2, Color.WHITE);

        settingsButton.setBackground(buttonBackground);

        nightmodeButton = (ImageButton) findViewById(AppResources.id.nightmodeBtn);
        nightmodeButton.setOnTouchListener(this);
        infoButton = (ImageButton) findViewById(AppResources.id.infoBtn);
        infoButton.setOnTouchListener(this);

        textClock = (TextClock) findViewById(AppResources.id.textClock);
        textClockAmPm = (TextView) findViewById(AppResources.id.textClockAMPM);
        textDate = (TextView) findViewById(AppResources.id.textDate);
        textNextAlarm = (TextView) findViewById(AppResources.id.textNextAlarm);
        textNextAlarm.setText(nextAlarmText());
        tvNightmodeInfo = (TextView) findViewById(AppResources.id.tvNightmodeInfo);
        tvNightmodeInfo.setVisibility(View.GONE);
        tvNightmodeInfo.setText(getString(AppResources.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(AppResources.string.mainActivity_nightModeInfo));
        streamInfoView = (TextView) findViewById(AppResources.id.tvStreamInfo);
        streamInfoView.setVisibility(View.GONE);
        alarmIcon = (ImageView) findViewById(AppResources.id.ivAlarmIcon);
        colorSliderWrapper = (RelativeLayout) findViewById(AppResources.id.colorSliderWrapper);
        colorSlider = (ColorSeekBar) findViewById(AppResources.id.colorSlider);
        colorSlider.setOnColorChangeListener(this);
        // Restores the slider position saved under "nightClockColorBarPosition", or 50 if none is
        // stored.
        colorSlider.setColorBarPosition(prefs.getInt("nightClockColorBarPosition", 50));
        colorSlider.setShowAlphaBar(true);
        colorSlider.setBarHeight(10f);
        colorSlider.setThumbHeight(40f);

        textDate.setText(formatDate());
        nightmodeColorButton = (ImageButton) findViewById(AppResources.id.nightmodeColorBtn);

        // In 12-hour mode the clock shows "hh:mm" and the AM/PM marker goes in a separate view,
        // set once here from the current time; in 24-hour mode that view is hidden.
        if(!DateFormat.is24HourFormat(this)) {
            textClock.setFormat12Hour("hh:mm");
            SimpleDateFormat sdf = new SimpleDateFormat("a");
            Date date = new Date();
            textClockAmPm.setText(sdf.format(date));
        } else {
            textClockAmPm.setVisibility(View.GONE);
        }

        // Only portrait aligns the wrapper to the drawn clock text, and it has to wait until the
        // clock has a measured size.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            textClockWrapper = (LinearLayout) findViewById(AppResources.id.textClockWrapper2);
            // align the wrapper with the rendered clock text once the clock has been laid out
            textClock.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener stays attached until the clock has a non-zero width, then
                    // removes itself so the sizing runs on that pass only.
                    if (textClock.getViewTreeObserver().isAlive() && textClock.getWidth() > 0) {
                        textClock.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    if(textClock.getWidth() > 0) {
                        Rect bounds = new Rect();
                        Paint textPaint = textClock.getPaint();
                        textPaint.getTextBounds(textClock.getText().toString(),0,textClock.getText().length(),bounds);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textClockWrapper.getLayoutParams();
                        layoutParams.width = bounds.width();
                        // The top margin places the wrapper at the text's bottom edge, assuming
                        // the text is centered vertically: with a clock height of 200 and text
                        // bounds 120 high, the margin is 120 + (200 - 120) / 2 = 160.
                        layoutParams.topMargin = bounds.height() + (textClock.getHeight() - bounds.height()) / 2;
                        textClockWrapper.setLayoutParams(layoutParams);
                    }

                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }
    }

    /**
     * Formats today's date for the first configured locale: "EEE, MMM d" by default (e.g. "Mon,
     * Jan 5" in English), or "EEE, d. MMM" when the language is "de".
     */
    private String formatDate() {
        Locale current;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            current = getResources().getConfiguration().getLocales().get(0);
        } else {
            current = getResources().getConfiguration().locale;
        }
        Log.d(LOG_TAG,"language: " + current.getLanguage());

        String pattern = "EEE, MMM d";
        if(current.getLanguage().toLowerCase().equals("de")) {
            pattern = "EEE, d. MMM";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = new Date();

        return sdf.format(date);
    }

    /**
     * Builds the next-alarm line from the alarm the scheduler reports as next, or the "no alarm
     * set" string when there is none. The time text replaces "%TIME%" in the localized template.
     */
    private String nextAlarmText() throws JSONException{
        JSONObject nextAlarmJson = AlarmScheduler.getNextAlarm(prefs);

        String nextAlarmText = "";
        if(nextAlarmJson != null) {
            GregorianCalendar nextTrigger = AlarmScheduler.computeNextTrigger(nextAlarmJson);
            String timeStr = "";
            if(!DateFormat.is24HourFormat(this)) {
                SimpleDateFormat sdf = new SimpleDateFormat("E, hh:mm");
                timeStr = sdf.format(nextTrigger.getTime());
                // The suffix comes from the 24-hour field: a trigger at 14:30 on Monday gives
                // "Mon, 02:30" plus " pm", and 09:05 gives " am".
                timeStr += nextTrigger.get(GregorianCalendar.HOUR_OF_DAY) >= 12 ? " pm" : " am";
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("E, HH:mm");
                timeStr = sdf.format(nextTrigger.getTime());
            }
            nextAlarmText = getString(AppResources.string.mainActivity_nextAlarm_Time).replace("%TIME%", timeStr);
        } else {
            nextAlarmText = getString(AppResources.string.mainActivity_noAlarmSet);
        }
        return nextAlarmText;
    }

    /**
     * Cancels notification 18 before opening the subclass's settings screen with a slide-in
     * animation.
     */
    public void onSettingsBtnTouched(View view) {
        Log.d("nightclock", "onSettingsBtnTouched");
        NotificationManager notMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notMgr.cancel(18);

        Intent intent = new Intent(this, getSettingsActivityClass());
        startActivity(intent);
        overridePendingTransition(AppResources.anim.right_in_animation, AppResources.anim.left_out_animation);
    }

    public void onNightmodeBtnTouched(View view) {
        toggleNightmode();
    }

    /**
     * Opens InfoActivity in this package when no class named "com.dratara.app.InfoActivity" can be
     * loaded.
     */
    public void onInfoBtnTouched(View view) {
        Intent infoActivityIntent;
        try {
            infoActivityIntent = new Intent(this, Class.forName("com.dratara.app.InfoActivity"));
        } catch(ClassNotFoundException ex) {
            infoActivityIntent = new Intent(this, InfoActivity.class);
        }
        startActivity(infoActivityIntent);
    }

    /**
     * Turns nightmode on from DEFAULT. In the other states it turns it off only when the color
     * slider is hidden, so a tap with the slider open leaves nightmode on.
     */
    private void toggleNightmode() {
        if(state == MainActivity.State.DEFAULT) {
            enterNightmode();
        } else if(colorSliderWrapper.getVisibility() != View.VISIBLE) {
            exitNightmode();
        }
    }

    /**
     * Sets NIGHTMODE_ON, keeps the screen awake, blacks the background and recolors the views with
     * the saved night color. It also makes a new brightness controller and shows the nightmode tip
     * once.
     */
    protected void enterNightmode() {
        state = MainActivity.State.NIGHTMODE_ON;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout.setBackgroundColor(Color.BLACK);
        nightmodeButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);

        nightmodeColorButton.setVisibility(View.VISIBLE);
        // The color saved under "nightClockColor" is used, or blue if none is stored.
        applyClockColor(prefs.getInt("nightClockColor", Color.BLUE));

        tvNightmodeInfo.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setText(getString(AppResources.string.mainActivity_button_sleeptimer));
        brightnessController = new ScreenBrightnessController(prefs, getWindow(), getContentResolver());

        // The tip shows only while no other tip is up and it has never been shown; the count rises
        // only after show succeeds, so a failed show is tried again next time.
        if(!Tip.isShowing(this) && tooltipStore.getCount(NIGHTMODE_TOOLTIP_KEY) == 0) {
            try {
                nightClockTooltip = new OneButtonTipDialog(this,
                        getString(AppResources.string.tooltip_nightclock_title),
                        getString(AppResources.string.tooltip_nightclock_text));
                nightClockTooltip.show();
                tooltipStore.incrementCount(NIGHTMODE_TOOLTIP_KEY);
            } catch (Tip.TipException exception) {
                exception.printStackTrace();
            }
        }

        hideSystemUi();
    }

    /**
     * Undoes enterNightmode and stops playback as well: it cancels the timer, restores default
     * colors and brightness, and releases the player. It also removes this listener from the
     * service and drops the foreground notification.
     */
    protected void exitNightmode() {
        state = MainActivity.State.DEFAULT;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rootLayout.setBackgroundResource(AppResources.drawable.bg);
        if(sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
        }
        nightmodeButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        nightmodeColorButton.setVisibility(View.INVISIBLE);

        int defaultColor;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            defaultColor = getColor(AppResources.color.baseColorBlue);
        } else {
            defaultColor = getResources().getColor(AppResources.color.baseColorBlue);
        }
        textClock.setTextColor(defaultColor);
        textClockAmPm.setTextColor(defaultColor);
        textDate.setTextColor(defaultColor);
        textNextAlarm.setTextColor(Color.WHITE);
        tvNightmodeInfo.setVisibility(View.GONE);
        streamInfoView.setVisibility(View.GONE);
        settingsButton.setTextColor(Color.WHITE);

        // set button outline (exists outside nightmode too)
        Drawable buttonBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId(), getTheme());
        } else {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId());
        }

        StateListDrawable stateListDrawable = (StateListDrawable)buttonBackground;
        GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setStroke(2, defaultColor);

        settingsButton.setBackground(buttonBackground);

        settingsButton.setVisibility(View.VISIBLE);
        settingsButton.setText(getString(AppResources.string.mainActivity_button_settings));
        alarmIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        colorSliderWrapper.setVisibility(View.GONE);

        if(brightnessController != null) {
            brightnessController.restoreBrightness();
        }
        // Playback is released before the listener is removed from the service; the service may be
        // null, hence the check.
        release();
        if(getService() != null) {
            getService().removeListener(this);
        }
        stopForegroundNotification(false);
        showSystemUi();
    }

    /**
     * Landscape uses the rounded-corners background and portrait the round one, so the outline
     * matches the layout in use.
     */
    private int getButtonBackgroundResId() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? AppResources.drawable.button_bg_rounded_corners
                : AppResources.drawable.button_bg_round;
    }

    /**
     * Applies one color to every text view, the settings button outline and the two icon tints.
     * MULTIPLY tinting scales the icon pixels by this color rather than replacing them.
     */
    protected void applyClockColor(int color) {
        textClock.setTextColor(color);
        textClockAmPm.setTextColor(color);
        textDate.setTextColor(color);
        textNextAlarm.setTextColor(color);
        tvNightmodeInfo.setTextColor(color);
        streamInfoView.setTextColor(color);
        settingsButton.setTextColor(color);

        // set button outline
        Drawable buttonBackground;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId(), getTheme());
        } else {
            buttonBackground = getResources().getDrawable(getButtonBackgroundResId());
        }

        StateListDrawable stateListDrawable = (StateListDrawable)buttonBackground;
        GradientDrawable gradientDrawable = (GradientDrawable) stateListDrawable.getCurrent();
        gradientDrawable.setStroke(2, color);

        settingsButton.setBackground(buttonBackground);

        alarmIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        nightmodeColorButton.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Taps on the background toggle nightmode only outside DEFAULT, so a tap never turns nightmode
     * on.
     */
    public void onScreenTapped(View v) {
        if(state != MainActivity.State.DEFAULT) {
            toggleNightmode();
        }
    }

    /**
     * Only hides the slider; the chosen color is saved in the listener callbacks, not here.
     */
    public void onCloseColorSliderButtonTouched(View v) {
        colorSliderWrapper.setVisibility(View.GONE);
    }

    /**
     * Handles the stream picker started from dispatchTouchEvent with request code 92. Only an OK
     * result moves to NIGHTMODE_ON_PLAYER_ON and starts or resumes playback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(LOG_TAG, "onActivityResult() intent data: " + data);
        streamPickerOpen = false;
        if(requestCode == 92) {
            if(resultCode == RESULT_OK) {
                try {
                    state = MainActivity.State.NIGHTMODE_ON_PLAYER_ON;
                    this.currentStream = new JSONObject(data.getStringExtra("stream"));
                    // The picker returns minutes: the default of 60 becomes 60 * 60000 = 3,600,000
                    // ms.
                    this.sleepMillis = data.getIntExtra(StreamDetailActivity.sleepTimerDurationKey, 60) * 60000;
                    PlayerService.PlayerState playerState = (PlayerService.PlayerState) data.getSerializableExtra("playerState");
                    // A new stream starts only when nothing is playing, or the player state is
                    // unknown or missing; in any other state the current playback keeps running
                    // and only the notification and timer are set up again.
                    boolean startNewStream = playerState == PlayerService.PlayerState.STATE_ENDED ||
                            playerState == PlayerService.PlayerState.STATE_IDLE ||
                            playerState == PlayerService.PlayerState.STATE_STOPPED_BY_USER ||
                            playerState == PlayerService.PlayerState.STATE_UNKNOWN ||
                            playerState == null;
                    resumeStreamPlayback(startNewStream);

                    if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        tvNightmodeInfo.setText(getString(AppResources.string.mainActivity_nightModeInfo_landscape) + "\n" + getString(AppResources.string.mainActivity_nightModeInfo));
                    } else {
                        tvNightmodeInfo.setText(getString(AppResources.string.mainActivity_nightModeInfo));
                    }
                } catch(JSONException ex) {
                    ex.printStackTrace();
                    Log.e(LOG_TAG,ex.getMessage());
                }
            }
        }
    }

    /**
     * With startNewStream false, no playUrl call is made. In both cases it shows the notification,
     * swaps the settings button for the stream line and restarts the sleep timer; a JSON key
     * missing from currentStream aborts the remaining steps.
     */
    private void resumeStreamPlayback(boolean startNewStream) {
        try {
            if(startNewStream) {
                playUrl(currentStream, new String[]{currentStream.getString("url")}, (float)currentStream.getDouble("volume"));
            }
            startForegroundNotification(AppResources.drawable.ic_logo_notif,
                    getString(AppResources.string.instructions_general_5_title),
                    "You are listening to " + currentStream.getString("title"));
            settingsButton.setVisibility(View.INVISIBLE);
            streamInfoView.setVisibility(View.VISIBLE);
            startSleepTimer();
        } catch(JSONException ex) {
            ex.printStackTrace();
            Log.e(LOG_TAG,ex.getMessage());
        }
    }

    /**
     * Starts a countdown of sleepMillis that ticks every 60000 ms and writes into streamInfoView;
     * currentStream must have a "title" key or JSONException is thrown.
     */
    protected void startSleepTimer() throws JSONException{


        if(sleepTimer != null) {
            sleepTimer.cancel();
        }
        sleepTimer = new SleepCountDown(this, sleepMillis, 60000L, streamInfoView, currentStream.getString("title")) {

            @Override
            public void onFinish() {
                // When the countdown runs out, playback stops but nightmode stays on, returning to
                // NIGHTMODE_ON with the settings button back.
                release();
                getService().removeListener(MainActivity.this);
                stopForegroundNotification(false);
                settingsButton.setVisibility(View.VISIBLE);
                streamInfoView.setVisibility(View.INVISIBLE);
                state = MainActivity.State.NIGHTMODE_ON;
            }

        };
        sleepTimer.start();
    }

    /**
     * Only ACTION_UP outside DEFAULT is handled here; every other event, and every event in
     * DEFAULT, goes through normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.d(LOG_TAG,"dispatchTouchEvent");
        // in nightmode, taps are handled here instead of by the individual views
        if(state != MainActivity.State.DEFAULT && event.getAction() == MotionEvent.ACTION_UP) {
            // The order of the checks decides which target wins: slider, then tooltip, color
            // button, settings button, and otherwise a nightmode toggle. So a tap inside the open
            // slider never toggles nightmode.
            if ( colorSliderWrapper.getVisibility() == View.VISIBLE &&
                    isPointInView(colorSliderWrapper, (int) event.getRawX(), (int) event.getRawY())) {
                super.dispatchTouchEvent(event);
            } else if(Tip.isShowing(this) && nightClockTooltip != null &&
                    isPointInView(nightClockTooltip.getView(), (int) event.getRawX(), (int) event.getRawY())) {
                super.dispatchTouchEvent(event);
                // Tooltip taps reach the tooltip's own views and are then reported as not
                // consumed.
                return false;
            } else if(isPointInView(nightmodeColorButton, (int) event.getRawX(), (int) event.getRawY())){
                colorSliderWrapper.setVisibility(View.VISIBLE);
            } else if ( settingsButton.getVisibility() == View.VISIBLE
                    && !streamPickerOpen
                    && isPointInView(settingsButton, (int) event.getRawX(), (int) event.getRawY())) {
                release();
                if(getService() != null) {
                    getService().removeListener(this);
                }
                stopForegroundNotification(false);
                // Playback is stopped before the picker opens, and the guard blocks a second
                // launch until the result or onResume clears it.
                streamPickerOpen = true;
                Intent intent = new Intent(this, SelectStreamOverviewActivity.class);
                intent.putExtra(StreamDetailActivity.showSleepTimerSpinnerKey, true);
                startActivityForResult(intent, 92);
            } else {
                toggleNightmode();
            }
            // The event has been handled here, so it is not passed on to the views.
            return false;
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Converts the view's local rectangle to screen coordinates to compare with raw touch points:
     * a 50x40 view at screen position (100, 300) covers (100, 300) to (150, 340), so the point
     * (120, 320) is inside.
     */
    private boolean isPointInView(View view, int x, int y) {
        view.getDrawingRect(tmpRect);
        view.getLocationOnScreen(locationOnScreen);
        tmpRect.offset(locationOnScreen[0], locationOnScreen[1]);

        return tmpRect.contains(x, y);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG,"onDestroy()");
        // A recreated screen restarts the sleep timer from the saved remaining time.
        if(sleepTimer != null) {
            sleepTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Low-profile mode dims the system bars rather than hiding them.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    protected void showSystemUi() {
        // Clears the low-profile flag set by hideSystemUi.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }


}
