/*
 * Shows the saved alarms in a swipe-to-delete list and lets the user add new ones. On creation it
 * sends the user to the consent screen, or, once consent is given, to notification settings when
 * alarm notifications are off, and then builds the list either way. The alarms come from
 * preferences through AlarmScheduler. The list is refilled in place on resume and after a
 * successful child result, and the adapter is notified each time so it keeps drawing the same list
 * object. A successful result also schedules the intro on first use and may ask the user to exempt
 * the app from battery optimization.
 */
package com.dratara.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.gdpr.ConsentActivity;
import com.valbelio.app.AddAlarmActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmListAdapter;
import unnamed.AlarmScheduler;
import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.IntroActivity;
import unnamed.NotificationToggle;
import unnamed.SwipeToDeleteCallback;
import unnamed.TimestampStore;
import unnamed.TipAction;
import unnamed.TipView;

public class AlarmListActivity extends BaseActivity {
    private static String TAG = "AlarmListActivity";
    /**
     * Key in TimestampStore whose count records how many times the intro was scheduled; zero means
     * it never was.
     */
    protected static String INTRO_SHOWN_KEY = "APP_INTRO_SHOWN";
    protected RecyclerView recyclerView;
    protected AlarmListAdapter adapter;
    protected TipView toolbar;
    private TextView footerView;
    /**
     * Backing list given to the adapter. It is cleared and refilled rather than replaced, so the
     * adapter always sees the current alarms.
     */
    protected ArrayList<JSONObject> alarms;
    private ItemTouchHelper itemTouchHelper;
    private Paint paint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_alarmlist);

        /*
         * check privacy policy consent
         */
        Boolean policyAccepted = prefs.getBoolean(ConsentActivity.privacyPolicyPref, false);
        // A missing preference counts as not accepted. The list below is built in both branches,
        // so it is ready when the user comes back.
        if (!policyAccepted) {
            startActivity(new Intent(this, ConsentActivity.class));
        } else if (!areAlarmNotificationsEnabled()) {
            openNotificationSettings();
        }

        try {
            // If loading throws, the adapter stays null, which onResume and onActivityResult check
            // before touching the list.
            initList();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    protected void initList() throws JSONException {
        this.setupToolbar();

        this.recyclerView = findViewById(AppResources.id.listView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setHasFixedSize(true);

        this.alarms = new ArrayList<JSONObject>();

        // Each element of the returned array becomes one row, in array order.
        JSONArray list = AlarmScheduler.loadAlarms(prefs, true);
        for (int i = 0; i < list.length(); i++) {
            this.alarms.add(list.getJSONObject(i));
        }

        this.adapter = new AlarmListAdapter(this, AppResources.layout.listitem_alarm, this.alarms);
        this.recyclerView.setAdapter(this.adapter);

        paint = new Paint();
        SwipeToDeleteCallback swipeHandler = new SwipeToDeleteCallback(adapter, this.paint);
        itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // Context.getDrawable(int) exists from API 21 (Lollipop); older releases fall back to the
        // Resources call, the same pattern used for every drawable here.
        dividerItemDecoration.setDrawable((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getDrawable(AppResources.drawable.line_divider) : this.getResources().getDrawable(AppResources.drawable.line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        this.footerView = findViewById(AppResources.id.tvFooter);
        // Must follow the findViewById above, since updateFooter writes to footerView.
        this.updateFooter();
    }

    protected void setupToolbar() {
        final Drawable backDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getDrawable(AppResources.drawable.toolbar_arrow_left) : this.getResources().getDrawable(AppResources.drawable.toolbar_arrow_left);
        Drawable addDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getDrawable(AppResources.drawable.toolbar_plus) : this.getResources().getDrawable(AppResources.drawable.toolbar_plus);

        TipAction backAction = new TipAction(getString(AppResources.string.general_back), backDrawable, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                finish();
                overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
            }
        });

        TipAction addAction = new TipAction(addDrawable, new TipAction.ActionCallback() {
            @Override
            public void perform() {
                Intent intent = new Intent(AlarmListActivity.this, AddAlarmActivity.class);
                // Request code 1; onActivityResult reloads on any RESULT_OK without checking which
                // code returned.
                startActivityForResult(intent, 1);
                overridePendingTransition(AppResources.anim.right_in_animation, AppResources.anim.left_out_animation);
            }
        });

        toolbar = new TipView(this.findViewById(AppResources.id.toolbar), this.getString(AppResources.string.alarmListActivity_toolbar_title), backAction, addAction);

        Drawable settingsDrawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? this.getDrawable(AppResources.drawable.ic_action_settings) : this.getResources().getDrawable(AppResources.drawable.ic_action_settings);

        // The settings icon is added only on API 26 (O) and lower; newer releases get no settings
        // dialog from this screen.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            toolbar.setExtraIcon(settingsDrawable, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onsetttingsclicked");
                    showSettingsDialog();
                }
            });
        }

    }

    @Override
    public void onResume() {
        // adapter is null when initList failed, and then nothing is reloaded. Reloading here picks
        // up alarms that other screens changed while this one was paused.
        if (this.adapter != null) {
            try {
                this.alarms.clear();

                JSONArray list = AlarmScheduler.loadAlarms(this.prefs, true);
                for (int i = 0; i < list.length(); i++) {
                    this.alarms.add(list.getJSONObject(i));
                }

                this.adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        super.onResume();
    }

    /**
     * Reads the stored alarms again instead of the list field. When parsing fails, the count stays
     * 0 and the empty-list text is shown.
     */
    public void updateFooter() {
        int alarmsCount = 0;
        try {
            JSONArray list = AlarmScheduler.loadAlarms(this.prefs, true);
            alarmsCount = list.length();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        this.footerView.setText((alarmsCount > 0) ? this.getText(AppResources.string.alarmlistFooterNotEmpty) : this.getText(AppResources.string.alarmlistFooterEmpty));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so both the add screen (1) and the intro (2) cause a
        // reload when they finish with RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (this.adapter != null) {
                this.alarms.clear();

                try {
                    JSONArray list = AlarmScheduler.loadAlarms(this.prefs, true);
                    for (int i = 0; i < list.length(); i++) {
                        this.alarms.add(list.getJSONObject(i));
                    }

                    this.adapter.notifyDataSetChanged();
                    this.updateFooter();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            /*
             * Show the intro only the first time.
             */
            TimestampStore timestampStore = new TimestampStore(getPrefs());
            int introShownCount = timestampStore.getCount(INTRO_SHOWN_KEY);

            // The count is raised at once, not when the intro opens, so a second OK result during
            // the 300 ms delay cannot schedule it again. For example, count 0 posts the intro and
            // the count becomes 1, so later results skip this block.
            if (introShownCount == 0) {
                // The no-argument Handler uses the current thread's looper, here the main thread,
                // so the intro starts on the UI thread after 300 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startIntroActivity();
                    }
                }, 300);

                timestampStore.incrementCount(INTRO_SHOWN_KEY);
            }

            PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
            // isIgnoringBatteryOptimizations exists from API 23 (M), hence the version check
            // first. The prompt comes back after each OK result for as long as the app is still
            // optimized.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    powerManager != null &&
                    !powerManager.isIgnoringBatteryOptimizations( this.getPackageName() ) ) {
                this.requestIgnoreBatteryOptimization();
            }
        }
    }

    protected void requestIgnoreBatteryOptimization() {
        // only ask if the settings screen can be opened
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        // The dialog waits for the user; the settings screen opens only after a tap on the
        // positive button.
        if (intent.resolveActivity(getPackageManager()) != null) {
            new MaterialDialog.Builder(this)
                    .title(AppResources.string.batteryoptimization_dialog_title)
                    .content(AppResources.string.batteryoptimization_dialog_text)
                    .positiveText(AppResources.string.general_okay)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            startActivity(intent);
                        }
                    })
                    .show();
        }
    }

    private void startIntroActivity() {
        Intent introActivityIntent = new Intent(this, IntroActivity.class);
        // Request code 2 comes back through onActivityResult, where RESULT_OK reloads the list
        // again and reruns the battery check.
        startActivityForResult(introActivityIntent, 2);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(AppResources.anim.left_in_animation, AppResources.anim.right_out_animation);
    }

    private void showSettingsDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(AppResources.string.alarmListActivity_settings_title)
                .customView(AppResources.layout.view_settings, true)
                .positiveText(AppResources.string.general_close)
                .show();
        // The toggle is built from the dialog's custom view and not stored, so any effect it has
        // comes from its constructor.
        new NotificationToggle(this, dialog.getCustomView());
    }
}
