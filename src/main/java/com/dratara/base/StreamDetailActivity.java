/*
 * Plays a single stream or file described by a JSON "stream" intent extra, and lets the user set
 * its volume, mark it as a favourite and optionally choose a sleep timer before returning the
 * updated JSON. Playback, release and volume go through the GuiPlayerActivity superclass; this
 * class reacts to its error and url-change callbacks. The volume slider is read as a fraction by
 * dividing its progress by 100, and that fraction is saved into the JSON on Done and into
 * preferences as the default for the next stream. A ringing or active call stops playback while it
 * is preparing, buffering or ready.
 */
package com.dratara.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dratara.base.player.GuiPlayerActivity;
import com.dratara.base.player.PlayerService;
import com.dratara.base.tools.ITunesSearch;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.FavouritesStore;
import unnamed.TipAction;
import unnamed.TipView;
import unnamed.WifiHelper;

public class StreamDetailActivity extends GuiPlayerActivity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ITunesSearch.Listener {
    private TipView toolbar;
    private TextView stationNameView;
    private SeekBar volumeSeekBar;
    private ToggleButton favouriteToggle;
    private Button playButton;
    private JSONObject streamJson;
    private Toast toast;
    private String logTag = "StreamDetailActivity";
    /**
     * Alarm stream when the caller asks for playback through the speaker, otherwise the music
     * stream; every volume change targets this stream.
     */
    private int streamType;
    private AudioManager audioManager;

    public static String volumeChangedAction = "android.media.VOLUME_CHANGED_ACTION";
    private TextView sleepTimerDurationView;
    private Spinner sleepTimerSpinner;
    public static String showSleepTimerSpinnerKey = "showSleepTimerSpinner";
    /**
     * Result extra key for the sleep timer duration, in minutes.
     */
    public static String sleepTimerDurationKey = "showSleepTimerSpinnerDuration";
    /**
     * Preference key for the last volume fraction, used when the stream JSON carries no "volume".
     */
    private static String defaultVolumeKey = "streamDetailDefaultVolume";

    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Off-hook and ringing share the same check; idle and other states are ignored.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Playback is released only while preparing, buffering or ready; the play
                    // button then lets the user restart it.
                    if (StreamDetailActivity.super.getCurrentState() == PlayerService.PlayerState.STATE_PREPARING ||
                            StreamDetailActivity.super.getCurrentState() == PlayerService.PlayerState.STATE_BUFFERING ||
                            StreamDetailActivity.super.getCurrentState() == PlayerService.PlayerState.STATE_READY) {
                        StreamDetailActivity.super.release();
                        StreamDetailActivity.this.showPlayButton(getString(AppResources.string.streamDetailActivity_playbtn));
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is set before super.onCreate, so any view lookups the superclass makes in its
        // own onCreate find this layout.
        setContentView(AppResources.layout.activity_streamdetail);
        super.onCreate(savedInstanceState);

        try {
            this.initViews();

            // A fresh start takes volume from the JSON or the saved default and may autoplay; a
            // recreated activity restores saved widget state and does not start playback.
            if (savedInstanceState == null) {
                try {
                    // JSON volume 0.35 becomes progress 35; a missing "volume" throws and falls
                    // back to the saved default, 0.5 when none is stored.
                    volumeSeekBar.setProgress((int) (streamJson.getDouble("volume") * 100));
                } catch (JSONException e) {
                    float defVolume = prefs.getFloat(defaultVolumeKey, 0.5f);
                    volumeSeekBar.setProgress(Math.round(defVolume * 100));
                }
                volumeSeekBar.setOnSeekBarChangeListener(this);

                // Autoplay happens only on Wi-Fi; otherwise the user must tap play.
                if (new WifiHelper(this).isWifiConnected()) {
                    playButton.setVisibility(View.GONE);
                    // The volume passed is slider progress over 100, so 35 gives 0.35.
                    this.playUrlThroughSpeaker(this.streamJson, new String[] { this.streamJson.getString("url") }, (float) volumeSeekBar.getProgress() / 100, getIntent().getBooleanExtra("playThroughSpeaker", false));
                } else {
                    this.showPlayButton(getString(AppResources.string.streamDetailActivity_playbtn));
                }
            } else {
                volumeSeekBar.setProgress(savedInstanceState.getInt("sbVolume"));
                volumeSeekBar.setOnSeekBarChangeListener(this);

                // Only a saved value of exactly VISIBLE shows the button; INVISIBLE and GONE both
                // hide it.
                playButton.setVisibility(savedInstanceState.getInt("playBtn") == View.VISIBLE ? View.VISIBLE : View.GONE);
                infoText.setText(savedInstanceState.getString("infotext"));

                // The spinner position is restored only when it was saved.
                if (sleepTimerSpinner != null && savedInstanceState.containsKey("sleepTimerDurationPos"))
                    sleepTimerSpinner.setSelection(savedInstanceState.getInt("sleepTimerDurationPos"));
            }
        } catch (JSONException e) {
            // Reached when initViews or the autoplay call find no "url"; the rest of the try is
            // skipped, but audioManager below is still set.
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so no further volume callbacks reach this activity during
        // teardown.
        this.volumeSeekBar.setOnSeekBarChangeListener(null);
        // Unregisters the call listener that initViews registered.
        if (this.telephonyManager != null) this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    private void initViews() throws JSONException {
        Drawable drawable;
        // The activity's getDrawable(int) exists from Lollipop on; older versions use the
        // Resources call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            drawable = getDrawable(AppResources.drawable.toolbar_arrow_left);
        } else {
            drawable = getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        }
        TipAction backAction = new TipAction(getString(AppResources.string.general_back), drawable, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                StreamDetailActivity.this.onBackPressed();
            }
        });

        TipAction doneAction = new TipAction(getString(AppResources.string.general_done), new TipAction.ActionCallback() {
            @Override
            public void perform() {
                StreamDetailActivity.this.saveAndReturn();
            }
        });
        this.toolbar = new TipView(findViewById(AppResources.id.toolbar), "", backAction, doneAction);

        this.stationNameView = (TextView) findViewById(AppResources.id.tvStationName);
        this.volumeSeekBar = (SeekBar) findViewById(AppResources.id.seekBarVolume);

        try {
            this.streamJson = new JSONObject(getIntent().getStringExtra("stream"));
            // The title may contain HTML entities or tags, which are rendered rather than shown
            // raw.
            stationNameView.setText(Html.fromHtml(this.streamJson.getString("title")));
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
            e.printStackTrace();
        }

        // Decided once here; the same speaker flag also chooses the output in every
        // playUrlThroughSpeaker call.
        this.streamType = getIntent().getBooleanExtra("playThroughSpeaker", false) ? AudioManager.STREAM_ALARM : AudioManager.STREAM_MUSIC;

        try {
            // Same volume fallback as in onCreate, which later sets it again on a fresh start or
            // replaces it with the saved progress.
            this.volumeSeekBar.setProgress((int) (streamJson.getDouble("volume") * 100));
        } catch (JSONException e) {
            float defVolume = this.prefs.getFloat(defaultVolumeKey, 0.5f);
            volumeSeekBar.setProgress(Math.round(defVolume * 100));
        }
        this.volumeSeekBar.setOnSeekBarChangeListener(this);

        this.favouriteToggle = (ToggleButton) findViewById(AppResources.id.toggleFavourite);
        // Only http or https urls can be favourites; file paths from the music picker hide the
        // toggle.
        if (this.streamJson.getString("url").startsWith("http")) {
            // The checked state is set before the listener is attached, so the initial value does
            // not add or remove a favourite.
            this.favouriteToggle.setChecked(FavouritesStore.containsFavourite(this.prefs, this.streamJson));
            this.favouriteToggle.setOnCheckedChangeListener(this);
        } else {
            this.favouriteToggle.setVisibility(View.INVISIBLE);
        }

        this.playButton = (Button) findViewById(AppResources.id.bPlay);

        this.sleepTimerDurationView = (TextView) findViewById(AppResources.id.tvSleepTimerDuration);
        this.sleepTimerSpinner = (Spinner) findViewById(AppResources.id.spSleepTimerDuration);
        // The sleep timer views stay hidden unless the caller asks for them.
        if (this.getIntent().getBooleanExtra(showSleepTimerSpinnerKey, false)) {
            this.sleepTimerDurationView.setVisibility(View.VISIBLE);
            this.sleepTimerSpinner.setVisibility(View.VISIBLE);
        }

        this.telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        this.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void showPlayButton(String playButtonText) {
        // Any cover search and image load in flight is stopped so no cover appears while the play
        // button is shown.
        if (this.iTunesSearch != null) this.iTunesSearch.cancel();
        Picasso.get().cancelRequest(coverView);

        playButton.setText(playButtonText);
        playButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
        coverView.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses the current slider value, so a volume change made while stopped applies
                    // on restart.
                    playUrlThroughSpeaker(streamJson, new String[] { streamJson.getString("url") }, (float) volumeSeekBar.getProgress() / 100, getIntent().getBooleanExtra("playThroughSpeaker", false));
                    playButton.setVisibility(View.GONE);
                    infoText.setVisibility(View.VISIBLE);
                    coverView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(logTag, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Playback is released and the volume default saved before finishing, with no result set,
        // so the caller sees a cancel.
        super.release();
        // commit writes synchronously, so the value is stored before finish.
        this.prefs.edit().putFloat(defaultVolumeKey, (float) this.volumeSeekBar.getProgress() / 100).commit();
        finish();
        overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Runs for programmatic changes too, so the progress set in onCreate after initViews also
        // reaches setVolume.
        super.setVolume((float) seekBar.getProgress() / 100, this.streamType);
    }

    /**
     * Builds the OK result: the stream JSON with the current volume under "volume", plus sleep
     * timer and player state when the timer was shown.
     */
    public void saveAndReturn() {
        try {
            Intent intent = new Intent();
            this.streamJson.put("volume", (double) this.volumeSeekBar.getProgress() / 100);
            intent.putExtra("stream", this.streamJson.toString());
            if (this.getIntent().getBooleanExtra(showSleepTimerSpinnerKey, false)) {
                // sleep timer duration in minutes
                int durationInMinutes = (this.sleepTimerSpinner.getSelectedItemPosition() + 1) * 10;
                // Positions 0 to 5 give 10 to 60 minutes from the formula; position 6 would give
                // 70, so it is set to 90; position 7 gives 120 and each further step adds 60, so 8
                // gives 180.
                if (this.sleepTimerSpinner.getSelectedItemPosition() == 6)  // 90
                    durationInMinutes = 90;
                else if (this.sleepTimerSpinner.getSelectedItemPosition() > 6) {
                    // 120 and up in 60 minute steps
                    durationInMinutes = 120 + (this.sleepTimerSpinner.getSelectedItemPosition() - 7) * 60;
                }
                intent.putExtra(sleepTimerDurationKey, durationInMinutes);
                // The player is not released in this branch, so playback continues and the caller
                // receives its current state.
                intent.putExtra("playerState", super.getCurrentState());
            } else super.release();
            this.prefs.edit().putFloat(defaultVolumeKey, (float) this.volumeSeekBar.getProgress() / 100).commit();
            this.setResult(RESULT_OK, intent);
            this.finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public void onError(PlayerService.PlayerError error) {
        this.showPlayButton(getString(AppResources.string.streamDetailActivity_reconnectbtn));

        Log.d(logTag, "onPlayerError " + error);
        this.infoText.setText(getString(AppResources.string.player_state_error));

        // Forbidden streams get a dialog, skipped if the activity is already finishing.
        if (error == PlayerService.PlayerError.FORBIDDEN) {
            if (!this.isFinishing()) new MaterialDialog.Builder(this).title(AppResources.string.requestStreamController_submit_errortitle).content(AppResources.string.streamDetailActivity_error_forbidden).positiveText(AppResources.string.general_okay).show();
        } else {
            try {
                // Any other error reports the stream id as broken; a stream without an "id" only
                // logs the exception.
                super.reportBrokenStream(this.streamJson.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUrlChanged(String newUrl) {
        // Reapplies the slider volume when the player switches url.
        super.setVolume((float) this.volumeSeekBar.getProgress() / 100, this.streamType);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // The previous toast is cancelled so quick toggles don't queue messages.
            if (this.toast != null) this.toast.cancel();
            if (isChecked) {
                // Adding stores the whole JSON, while removing uses only its "id"; without an id
                // the removal throws and no toast is shown.
                FavouritesStore.addFavourite(this.prefs, this.streamJson);

                this.toast = Toast.makeText(this, getString(AppResources.string.streamDetailActivity_addedToFavourites), Toast.LENGTH_SHORT);
            } else {
                FavouritesStore.removeFavourite(this.prefs, this.streamJson.getInt("id"));

                this.toast = Toast.makeText(this, getString(AppResources.string.streamDetailActivity_removedFromFavourites), Toast.LENGTH_SHORT);
            }
            this.toast.show();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are read back in onCreate when the activity is recreated.
        savedInstanceState.putInt("sbVolume", this.volumeSeekBar.getProgress());
        savedInstanceState.putInt("playBtn", this.playButton.getVisibility());
        savedInstanceState.putString("infotext", this.infoText.getText().toString());

        if (this.sleepTimerSpinner != null)
            savedInstanceState.putInt("sleepTimerDurationPos", this.sleepTimerSpinner.getSelectedItemPosition());
        super.onSaveInstanceState(savedInstanceState);
    }
}
