/*
 * Edits one alarm in a form and saves it through AlarmScheduler. When the intent carries an
 * "alarm" JSON string, initViews fills the views from it through loadAlarm and the save button
 * reads as save instead of add; otherwise the form starts with defaults. The views hold the form
 * state, apart from streamJson, the chosen backup sound, which arrives from
 * SelectMusicPickerActivity or PlayerActivity through onActivityResult. On save, validateInput
 * gates persistAlarm, which builds the JSON from the views and either updates the alarm at the
 * "alarmpos" index or adds a new one. Helper pairs convert between picker indexes and stored
 * minutes or seconds in both directions.
 */
package com.valbelio.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.BaseActivity;
import unnamed.TipAction;
import unnamed.TipView;

public class AddAlarmActivity extends BaseActivity {
    private static String TAG = "AddAlarmActivity";
    private static String TIP_BACKUP_MUSIC = "tip_backup_music";

    private EditText nameInput;
    private TimePicker timePicker;
    private SwitchCompat repeatSwitch;
    private TextView weekdaysLabel;
    private LinearLayout weekdaysLayout;
    private ScrollView scrollView;
    private TextView selectedBackupSoundText;
    private TextView selectBackupSoundText;
    private TextView volumeIncreaseTimeText;
    private NumberPicker volumeIncreaseTimePicker;
    private SwitchCompat increaseVolumeSwitch;
    private TextView changeVolumeText;
    private NumberPicker snoozeTimePicker;
    private SwitchCompat vibrationSwitch;
    private SwitchCompat connectedSpeakerOnlySwitch;
    private SwitchCompat autoStopSwitch;
    private NumberPicker autoStopTimePicker;
    private TipView toolbar;

    /**
     * The backup sound as a JSON object with at least a "title" key; null until one is loaded or
     * picked. It gates validation and the speaker warning, and it is stored under "stream" on
     * save.
     */
    private JSONObject streamJson;
    /**
     * Rebuilt by each validateInput call and read by showValidationErrors, so the dialog only
     * lists the errors of the latest attempt.
     */
    private List<String> validationErrors;
    /**
     * Limits the connected-speaker warning to one dialog per activity instance.
     */
    private boolean speakerWarningShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addalarm2);

        // After a recreation, the alarm built in onSaveInstanceState is put back as the "alarm"
        // extra, so initViews reloads the unsaved edits through loadAlarm instead of the values
        // the activity was first started with.
        if (savedInstanceState != null) {
            // Store the alarm JSON string as an intent extra, we are needing it later
            // when the user saves the alarm.
            getIntent().putExtra("alarm", savedInstanceState.getString("alarm"));
        }

        // Configure views.
        try {
            initViews();
            setupEditTextAccessibility();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * On API 21 to 23 only, puts a delegate on each touchable EditText of the layout so that
     * set-text requests from accessibility services are handled here.
     */
    private void setupEditTextAccessibility() {
        // On API 21-23, text set by an accessibility service is cut to the EditText's length filter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            ViewGroup layout = findViewById(R.id.layout);
            for (View view : layout.getTouchables()) {
                if (view instanceof EditText) {
                    final EditText editText = (EditText) view;
                    editText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                        @Override
                        public boolean performAccessibilityAction(View host, int action, Bundle args) {
                            if (action == AccessibilityNodeInfoCompat.ACTION_SET_TEXT) {
                                // The limit comes from the last LengthFilter in the filter list;
                                // with a filter of max 20 and a 30 character text, only the first
                                // 20 characters are kept.
                                int allowedLength = 0;
                                for (InputFilter filter : editText.getFilters()) {
                                    // Get max text lengths from active filters.
                                    if (filter instanceof InputFilter.LengthFilter) {
                                        allowedLength = ((InputFilter.LengthFilter) filter).getMax();
                                    }
                                }
                                // Cut the given text to the allowed length.
                                for (String key: args.keySet()) {
                                    // Each CharSequence argument is cut, written back into args
                                    // and shown in the field.
                                    if ((args.get(key) instanceof CharSequence)
                                            && args.get(key) != null) {
                                        CharSequence text = (CharSequence) args.get(key);
                                        args.putCharSequence(
                                                key,
                                                text.subSequence(
                                                        0,
                                                        Math.min(allowedLength, text.length())
                                                )
                                        );
                                        editText.setText(args.getCharSequence(key));
                                    }
                                }
                                // Returning true marks the action as handled, so the default
                                // set-text handling does not run and cannot overwrite the cut
                                // text.
                                return true;
                            }
                            // Every other action gets the default handling.
                            return super.performAccessibilityAction(host, action, args);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        try {
            // The current form is saved as the same JSON that a save would store; onCreate puts it
            // back as the intent extra.
            state.putString("alarm", buildAlarmJson().toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        super.onSaveInstanceState(state);
    }


    private void initViews() throws JSONException {
        // The keyboard stays hidden when the screen opens; with the name cleared of focus it only
        // appears once the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        scrollView = findViewById(R.id.scrollView);
        nameInput = findViewById(R.id.alarmName);


        nameInput.clearFocus();

// listen for done and hide keyboard
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent e) {

                if (action == EditorInfo.IME_ACTION_DONE) {
                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);

// and remove focus from view
                    nameInput.setFocusable(false);
                    nameInput.setFocusableInTouchMode(true);
                    return true;
                }
                return false;
            }
        });



        timePicker = findViewById(R.id.timePicker);
        // Follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(this));

        repeatSwitch = findViewById(R.id.swRepeat);
        repeatSwitch.setChecked(false);
        weekdaysLabel = findViewById(R.id.tvWeekdays);
        weekdaysLayout = findViewById(R.id.weekdays);
        // The first seven children of the weekday layout must be ToggleButtons in day order; each
        // gets the weekdayN string resource (weekday1 for the first child) as its text in both
        // states, so the toggle never shows a default on or off label.
        for (int i = 0; i < 7; i++) {
            ToggleButton onOffButton = (ToggleButton) weekdaysLayout.getChildAt(i);
            int weekdayId = getResources().getIdentifier("weekday" + (i + 1), "string", getPackageName());
            String weekDayString = getResources().getString(weekdayId);
            onOffButton.setText(weekDayString);
            onOffButton.setTextOff(weekDayString);
            onOffButton.setTextOn(weekDayString);

            // Update the ToggleState values.
            onOffButton.setChecked(true);
        }
        weekdaysLabel.setVisibility(View.GONE);
        weekdaysLayout.setVisibility(View.GONE);


        selectedBackupSoundText = findViewById(R.id.tvSelectedBackupSound);
        selectBackupSoundText = findViewById(R.id.tvSelectBackupSound);
        changeVolumeText = findViewById(R.id.tvChangeBackupSoundVolume);
        // The volume button stays hidden until a backup sound exists, since
        // onChangeBackupSoundVolumeBtnTapped reads streamJson.
        changeVolumeText.setVisibility(View.GONE);

        snoozeTimePicker = findViewById(R.id.snoozeTimePicker);
        // Indexes 0 to 15 stand for 16 snooze lengths converted by getSnoozeMinutes and
        // snoozeToPickerIndex; the string array must supply a label for each index.
        snoozeTimePicker.setMinValue(0);
        snoozeTimePicker.setMaxValue(15);
        snoozeTimePicker.setDisplayedValues(getResources().getStringArray(R.array.snoozetime_array));

        increaseVolumeSwitch = findViewById(R.id.swIncreaseVolume);
        volumeIncreaseTimeText = findViewById(R.id.tvVolumeIncreaseTime);
        volumeIncreaseTimePicker = findViewById(R.id.volumeIncreaseTimePicker);
        // Attached before loadAlarm runs; loadAlarm also sets the visibility directly after
        // setting the switch.
        increaseVolumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateVolumeIncreaseVisibility(isChecked);
            }
        });
        // Index 0 means 30 seconds and index n means n minutes, see getVolumeIncreaseSeconds.
        volumeIncreaseTimePicker.setMinValue(0);
        volumeIncreaseTimePicker.setMaxValue(5);
        volumeIncreaseTimePicker.setDisplayedValues(getResources().getStringArray(R.array.volumeincreasetime_array));

        vibrationSwitch = findViewById(R.id.swVibration);
        connectedSpeakerOnlySwitch = findViewById(R.id.swConnectedSpeakerOnly);

        autoStopSwitch = findViewById(R.id.swAutoStop);
        autoStopTimePicker = findViewById(R.id.autostopTimePicker);
        // Six auto stop choices, from 10 to 120 minutes; the picker stays hidden until the switch
        // is on.
        autoStopTimePicker.setMinValue(0);
        autoStopTimePicker.setMaxValue(5);
        autoStopTimePicker.setDisplayedValues(getResources().getStringArray(R.array.autostoptime_array));
        autoStopTimePicker.setVisibility(View.GONE);

        // Initialize the cancel button.
        TipAction cancelAction = new TipAction(getString(R.string.general_cancel), new TipAction.ActionCallback() {
            @Override
            public void perform() {
                finish();
                overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
            }
        });

        // Initialize the save/add button.
        TipAction saveAction;
        // An existing alarm is recognised by the presence of the "alarm" extra alone.
        int saveResId = (getIntent().getStringExtra("alarm") != null) ? R.string.addAlarmActivity_button_save : R.string.addAlarmActivity_button_add;
        saveAction = new TipAction(getString(saveResId), new TipAction.ActionCallback() {
            @Override
            public void perform() {
                try {
                    saveAlarm();
                    overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        // Set up the toolbar.
        int titleResId = R.string.addAlarmActivity_toolbar_new;
        if (getIntent().getStringExtra("alarm") != null) {
            titleResId = R.string.addAlarmActivity_toolbar_edit;
            // loadAlarm runs before the repeat, auto stop and speaker listeners below are
            // attached, so setting those switches from the stored alarm neither resets the loaded
            // weekdays nor shows the speaker warning.
            loadAlarm();
        }
        String title = getString(titleResId);

        toolbar = new TipView(findViewById(R.id.toolbar), title, cancelAction, saveAction);

        // Set callback for the repeat switch.
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning repeat on shows the days and unchecks all of them, so the user must pick
                // at least one; turning it off hides them and checks all seven again.
                weekdaysLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                weekdaysLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                for (int i = 0; i < 7; i++) {
                    ToggleButton weekdayButton = (ToggleButton) weekdaysLayout.getChildAt(i);
                    int weekdayId = getResources().getIdentifier("weekday" + (i + 1), "string", getPackageName());
                    String weekDayString = getResources().getString(weekdayId);
                    weekdayButton.setText(weekDayString);
                    weekdayButton.setTextOff(weekDayString);
                    weekdayButton.setTextOn(weekDayString);
                    weekdayButton.setChecked(!isChecked);
                }
            }
        });

        // Set a callback for the auto stop switch that will show the stop time picker as soon
        // as the auto stop switch is toggled to on. Additionally, the scroll view is scrolled
        // down to the picker.
        autoStopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                autoStopTimePicker.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    // Posted so the scroll happens after layout, when the newly visible picker has
                    // its real bottom position.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, autoStopTimePicker.getBottom());
                        }
                    });
                }
            }
        });

        // Set a warning dialog for this preference.
        connectedSpeakerOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The warning appears on the first toggle in either direction, and only once a
                // backup sound has been set.
                if (!speakerWarningShown && streamJson != null) {
                    new MaterialDialog.Builder(AddAlarmActivity.this)
                            .title(R.string.addAlarmActivity_systemSpeakerSwitch_warning_title)
                            .content(R.string.addAlarmActivity_systemSpeakerSwitch_warning_text)
                            .positiveText(R.string.general_okay)
                            .show();
                    speakerWarningShown = true;
                }
            }
        });
    }


    /**
     * Fills every view from the "alarm" extra. The keys name, time, weekdays, snoozetime,
     * increasevolume, increasevolumetime, vibration and autostop must be present, and a missing
     * one throws JSONException and stops the load; repeat defaults to true, connSpeakerOnly to
     * false, and a missing stream leaves no sound selected.
     */
    private void loadAlarm() throws JSONException {
        final JSONObject alarm = new JSONObject(getIntent().getStringExtra("alarm"));
        nameInput.setText(alarm.getString("name"));

        // The time is stored as "HH:mm", so "07:30" gives hour 7 and minute 30; from API 23
        // setHour and setMinute are used instead of the older setters.
        String time[] = alarm.getString("time").split(":");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            timePicker.setHour(Integer.valueOf(time[0]));
            timePicker.setMinute(Integer.valueOf(time[1]));
        } else {
            timePicker.setCurrentHour(Integer.valueOf(time[0]));
            timePicker.setCurrentMinute(Integer.valueOf(time[1]));
        }

        boolean repeat = alarm.has("repeat") ? alarm.getBoolean("repeat") : true;
        repeatSwitch.setChecked(repeat);
        weekdaysLabel.setVisibility(repeat ? View.VISIBLE : View.GONE);
        weekdaysLayout.setVisibility(repeat ? View.VISIBLE : View.GONE);

        JSONArray weekdays = alarm.getJSONArray("weekdays");
        // Stored flags are applied by position; a shorter array leaves the remaining buttons
        // checked, as initViews set them.
        for (int i = 0; i < weekdays.length(); i++) {
            ToggleButton weekdayButton = (ToggleButton) weekdaysLayout.getChildAt(i);
            weekdayButton.setChecked(weekdays.getBoolean(i));
        }

        // The stream can be unset; then no backup sound is shown as selected.
        try {
            streamJson = alarm.getJSONObject("stream");
            selectedBackupSoundText.setText(streamJson.getString("title"));
            changeVolumeText.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
        }
        // Stored values are minutes or seconds and are turned back into picker indexes by the
        // helpers below.
        snoozeTimePicker.setValue(snoozeToPickerIndex(alarm.getInt("snoozetime")));
        increaseVolumeSwitch.setChecked(alarm.getBoolean("increasevolume"));
        volumeIncreaseTimePicker.setValue(volumeIncreaseToPickerIndex(alarm.getInt("increasevolumetime")));
        updateVolumeIncreaseVisibility(increaseVolumeSwitch.isChecked());
        vibrationSwitch.setChecked(alarm.getBoolean("vibration"));
        connectedSpeakerOnlySwitch.setChecked(alarm.has("connSpeakerOnly") && alarm.getBoolean("connSpeakerOnly"));
        // An autostop of 0 or less means the switch is off; the picker index then falls back to 0.
        autoStopSwitch.setChecked(alarm.getInt("autostop") > 0);
        autoStopTimePicker.setValue(autoStopToPickerIndex(alarm.getInt("autostop")));
        autoStopTimePicker.setVisibility(alarm.getInt("autostop") <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows or hides the ramp time label and picker together.
     */
    private void updateVolumeIncreaseVisibility(boolean visible) {
        volumeIncreaseTimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        volumeIncreaseTimePicker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Called from the layout. On API 23 and up without storage read permission, it asks for it
     * under request code 99 and stops; onRequestPermissionsResult calls it again once granted. The
     * picker plays through the speaker unless the connected-speaker-only switch is on, and its
     * result returns as request code 2.
     */
    public void onSelectBackupSoundBtnTapped(View v) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)  != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 99 /* requestCode */);
                return;
            }
        }
        Intent intent = new Intent(this, SelectMusicPickerActivity.class);
        intent.putExtra("playThroughSpeaker", !connectedSpeakerOnlySwitch.isChecked());
        startActivityForResult(intent, 2);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }

    /**
     * Reachable only through the volume button, which becomes visible once streamJson is set.
     * PlayerActivity gets the current stream and returns an updated one under request code 5.
     */
    public void onChangeBackupSoundVolumeBtnTapped(View v) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream", streamJson.toString());
        intent.putExtra("playThroughSpeaker", !connectedSpeakerOnlySwitch.isChecked());
        startActivityForResult(intent, 5);
        overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results leave the current sound unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 2) {
                try {
                    streamJson = new JSONObject(data.getStringExtra("stream"));
                    selectedBackupSoundText.setText(streamJson.getString("title"));
                    changeVolumeText.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else if (requestCode == 5) {
                // Set backup stream.
                try {
                    // Only the stream JSON is replaced here; the shown title is not updated.
                    streamJson = new JSONObject(data.getStringExtra("stream"));

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            }

        }
    }


    /**
     * On success the alarm is stored, the next-alarm toast is refreshed, RESULT_OK goes back to
     * the caller and the activity closes; on failure it stays open behind an error dialog.
     */
    public void saveAlarm() throws JSONException {
        // Validate alarm, and return to previous activity if everything was successful.
        if(validateInput()) {
            persistAlarm();

            // Update the "alarm toast" if applicable.
            AlarmScheduler.showNextAlarmToast(prefs, this);

            setResult(RESULT_OK);
            finish();

        } else {
            showValidationErrors();
        }
    }


    /**
     * Writes the form through AlarmScheduler, then calls syncSettings.
     */
    private void persistAlarm() throws JSONException {
        JSONObject alarmJson = buildAlarmJson();

        // A position smaller than zero means that we have a new
        // alarm, while a bigger position value means that we want to update an alarm.
        int position = getIntent().getIntExtra("alarmpos", -1);
        if (position >= 0) {
            AlarmScheduler.updateAlarm(getApplicationContext(), prefs, position, alarmJson);
        } else {
            AlarmScheduler.addAlarm(getApplicationContext(), prefs, alarmJson);
        }

        syncSettings();

    }

    /**
     * Builds the stored alarm from the current views; loadAlarm reads the same keys back. Snooze
     * and auto stop are in minutes, the volume ramp in seconds, the time as "HH:mm", and weekdays
     * as seven booleans in button order.
     */
    private JSONObject buildAlarmJson() throws JSONException {
        JSONObject alarm = new JSONObject();
        alarm.put("name", (nameInput.getText()));
        alarm.put("time", getTimeString());
        alarm.put("repeat", repeatSwitch.isChecked());
        JSONArray weekdays = new JSONArray();
        for (int i = 0; i < 7; i++) {
            weekdays.put(((ToggleButton)weekdaysLayout.getChildAt(i)).isChecked());
        }
        alarm.put("weekdays", weekdays);
        // A null streamJson leaves the "stream" key out, since JSONObject.put removes a name given
        // null; loadAlarm then shows no sound selected.
        alarm.put("stream", streamJson);
        alarm.put("snoozetime", getSnoozeMinutes());
        alarm.put("increasevolume", increaseVolumeSwitch.isChecked());
        alarm.put("increasevolumetime", getVolumeIncreaseSeconds());
        alarm.put("vibration", vibrationSwitch.isChecked());
        alarm.put("wifionly", false);
        alarm.put("connSpeakerOnly", connectedSpeakerOnlySwitch.isChecked());
        // 0 when the auto stop switch is off.
        alarm.put("autostop", getAutoStopMinutes());

        // The alarm is saved enabled and without a skipUntil key.
        alarm.remove("skipUntil");
        alarm.put("enabled", true);

        return alarm;
    }


    /**
     * Pads both parts to two digits: hour 7 and minute 5 give "07:05", while 23 and 45 give
     * "23:45". The hour is always 0 to 23, whether the picker shows a 12 or 24 hour view.
     */
    private String getTimeString() {
        int hour;
        int minute;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();
        }
        String timeString = String.valueOf(hour);
        if (hour<10) {
            timeString = "0" + timeString;
        }
        timeString += ":";
        if (minute<10) {
            timeString += "0" + minute;
        } else {
            timeString += minute;
        }
        return timeString;
    }


    private void showValidationErrors() {
        // No dialog is built for an activity that is already closing.
        if (isFinishing()) return;

        // Join the validation errors to a single string.
        String errorString = "";
        // One line per error, each ending with a newline.
        for (String error : validationErrors) {
            errorString += error + "\n";
        }

        // Show error dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.addAlarmActivity_validation_errorTitle)
                .content(errorString)
                .neutralText(R.string.general_okay)
                .show();
    }


    /**
     * Index to minutes: 0 to 9 give 1 to 10 minutes, 10 to 13 give 15, 20, 25 and 30 (index 11
     * gives 10+5*2 = 20), 14 gives 45 and 15 gives 60.
     */
    private int getSnoozeMinutes() {
        int snoozeIndex = snoozeTimePicker.getValue();
        int snoozeMinutes;
        if (snoozeIndex <= 9) {
            snoozeMinutes = snoozeIndex+1;
        } else if (snoozeIndex <= 13) {
            snoozeMinutes = 10+5*(snoozeIndex-9);
        } else if (snoozeIndex == 14) {
            snoozeMinutes = 45;
        } else {
            snoozeMinutes = 60;
        }
        return snoozeMinutes;
    }

    /**
     * Inverse of getSnoozeMinutes for the values it produces: 10 gives 9, 20 gives 7+20/5 = 11, 45
     * gives 14, and any other value above 30 gives 15.
     */
    private int snoozeToPickerIndex(int value) {
        if (value <= 10) {
            return value-1;
        } else if (value <= 30) {
            return 7+value/5;
        } else if (value == 45) {
            return 14;
        } else {
            return 15;
        }
    }

    /**
     * Index 0 means 30 seconds; index 3 means 3*60 = 180 seconds.
     */
    private int getVolumeIncreaseSeconds() {
        int value = volumeIncreaseTimePicker.getValue();
        return value > 0 ? value * 60 : 30;
    }

    /**
     * Inverse of getVolumeIncreaseSeconds: 30 or less gives 0, 180 gives 3.
     */
    private int volumeIncreaseToPickerIndex(int value) {
        return value > 30 ? value/60 : 0;
    }


    /**
     * With the switch on, indexes 0 to 2 give 10, 20 and 30 minutes, 3 gives 45, 4 gives 60 and 5
     * gives 120; with it off the result is 0.
     */
    private int getAutoStopMinutes() {
        if (autoStopSwitch.isChecked()) {
            int autostopIndex = autoStopTimePicker.getValue();
            int autoStopMinutes;
            if (autostopIndex <= 2) {
                autoStopMinutes = 10*(1 + autostopIndex);
            } else if (autostopIndex == 3) {
                autoStopMinutes = 45;
            } else if (autostopIndex == 4) {
                autoStopMinutes = 60;
            } else {
                autoStopMinutes = 120;
            }
            return autoStopMinutes;
        } else {
            return 0;
        }
    }

    /**
     * Inverse of getAutoStopMinutes: 20 gives 20/10-1 = 1, 45 gives 3, 60 gives 4, other values
     * above 30 give 5, and 0 or less gives 0 for the hidden picker.
     */
    private int autoStopToPickerIndex(int value) {
        if (value > 0) {
            if (value <= 30) {
                return value / 10 - 1;
            } else if (value == 45) {
                return 3;
            } else if (value == 60) {
                return 4;
            } else {
                return 5;
            }
        } else {
            return 0;
        }
    }


    // Validates the input. On failure, the respective errors are collected,
    // so that they can be shown with showValidationErrors().
    private boolean validateInput() {
        // The alarm name is optional and not validated.

        validationErrors = new ArrayList<>();

        // The weekday selection must not be empty.
        boolean weekdaySelectionValid = false;
        // Reads the state of all seven buttons, which are all checked while repeat is off.
        for (int i = 0; i < 7; i++) {
            if (((ToggleButton)weekdaysLayout.getChildAt(i)).isChecked()) {
                weekdaySelectionValid = true;
                break;
            }
        }
        if (!weekdaySelectionValid) {
            validationErrors.add(getString(R.string.addAlarmActivity_validation_noWeekDaySelected));
        }

        // We need a selected stream.
        boolean streamSelectionValid = true;
        if (streamJson==null) {
            validationErrors.add(getString(R.string.addAlarmActivity_validation_noStreamSelected));
            streamSelectionValid = false;
        }

        // Both checks always run, so the dialog can list both problems at once.
        return weekdaySelectionValid && streamSelectionValid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made for the backup sound picker is handled here; a denial leads to no
        // further action.
        if (requestCode==99 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // That method does not use its view argument, so null is passed.
            onSelectBackupSoundBtnTapped(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same closing animation as the cancel action.
        overridePendingTransition(R.anim.left_in_animation, R.anim.right_out_animation);

    }

}
