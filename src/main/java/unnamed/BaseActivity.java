/*
 * Common base for the app's activities. In onCreate it creates a Volley request queue, the app's
 * private SharedPreferences and a TimestampStore over them, installs the default font through
 * ViewPump, and applies the consent and error-reporting settings. It serves as its own
 * LifecycleOwner by forwarding each platform lifecycle callback to a LifecycleRegistry, so
 * LiveData and other lifecycle-aware code can observe a plain Activity. Subclasses and fragments
 * read the preferences through prefs or getPrefs. They can also reschedule alarms, test the
 * install age, check whether alarm notifications can appear and send the user to the notification
 * settings.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dratara.base.gdpr.ConsentActivity;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.acra.ErrorReporter;
import org.json.JSONException;

public class BaseActivity extends Activity implements LifecycleOwner {
    private static String logTag = "BaseActivity";

    public SharedPreferences prefs;
    private TimestampStore prefsHelper;

    /**
     * Receives the events pushed by the lifecycle overrides below; each push comes after the
     * matching super call.
     */
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Static, so any activity can call it, including activities that do not extend this class.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        //Find the currently focused view, so we can grab the correct window token
        View activeView = activity.getCurrentFocus();

        //If no view currently has focus, create a new one just so we can grab a window token from it
        if (activeView == null) {
            activeView = new View(activity);
        }
        imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
    }

    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        // The queue and preferences come first in onCreate because the consent report further down
        // uses both.
        this.requestQueue = Volley.newRequestQueue(this);
        // prefs and prefsHelper stay null until onCreate has run, so getPrefs, syncSettings and
        // checkInstallDate must not be called before then.
        prefs = getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        prefsHelper = new TimestampStore(prefs);

        // Text views inflated through the context wrapped in attachBaseContext get this default
        // font unless their fontPath attribute names another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/OpenSans-Regular.ttf")
                                .setFontAttrId(AppResources.attr.fontPath)
                                .build()))
                .build());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // report consent if it is incomplete
        if(prefs.getBoolean(ConsentActivity.privacyPolicyPref, false) && !ConsentActivity.hasAllConsents(prefs))
        {
            ConsentActivity.reportConsent(getApplication(), prefs, requestQueue);
        }

        // error reporting
        if(prefs.getBoolean(ConsentActivity.errorReportingPref, true))
        {
            ErrorReporter.getInstance().setEnabled(true);
        }

        // setNavigationBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pending consent requests are cancelled each time the activity stops.
        requestQueue.cancelAll(ConsentActivity.TAG);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is not saved
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Passes the preferences and this activity to AlarmScheduler.rescheduleNextAlarm; any
     * JSONException it throws reaches the caller.
     */
    public void syncSettings() throws JSONException {
        AlarmScheduler.rescheduleNextAlarm(getPrefs(), this);
    }

    /**
     * Returns the TimestampStore's answer for the key installdate with the given number of days.
     */
    public boolean checkInstallDate(int intervalInDays)
    {
        return this.prefsHelper.isOlderThanDays("installdate", intervalInDays);
    }

    /**
     * @return true if alarm notifications are allowed or device is below API 26
     */
    public boolean areAlarmNotificationsEnabled() {
        // The checks run in order. A package name with this prefix, or any device below API 26,
        // counts as enabled before any system state is read. From API 26, both the app-wide switch
        // and the StartAlarmInfoChannel channel must allow notifications.
        if(getPackageName().startsWith("com.waave_radio.app")) {
            return true;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(!notificationManager.areNotificationsEnabled()) return false;

        NotificationChannel startAlarmInfoChannel = notificationManager.getNotificationChannel("StartAlarmInfoChannel");
        Log.d(logTag, "notification channel: "+startAlarmInfoChannel.getName().toString());
        // IMPORTANCE_NONE means the channel is blocked; any other importance counts as enabled.
        if(startAlarmInfoChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            Log.d(logTag, "notification channel: " + startAlarmInfoChannel.getName().toString()+" FALSE!");
            return false;
        }

        return true;
    }

    /**
     * Picks the settings screen by API level. From API 26 it opens the app notification screen
     * with the standard package extra. On 21 to 25 it uses the same action with app_package and
     * app_uid extras. Below 21 it opens the app details screen for this package.
     */
    protected void openNotificationSettings() {
        Intent intent = new Intent();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //for Android 5-7
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            // for Android 4
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }

        // The dialog appears only if some activity can handle the intent; otherwise nothing is
        // shown. Pressing OK closes the dialog and then opens the screen.
        if(intent.resolveActivity(getPackageManager()) != null) {
            new MaterialDialog.Builder(this)
                    .title(AppResources.string.show_notification_dialog_title)
                    .content(AppResources.string.show_notification_dialog_text)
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

}
