/*
 * Binds the notifications checkbox to the showNotifications preference. The constructor loads the
 * stored value (true when unset) into the checkbox, and each later change writes it back and then
 * calls syncSettings on the activity.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.json.JSONException;

public class NotificationToggle implements CompoundButton.OnCheckedChangeListener {

    private static String TAG = "SettingsView";

    private BaseActivity settings;
    private View view;

    public NotificationToggle(BaseActivity _settings, View _view) {
        settings = _settings;
        view = _view;
        CheckBox notificationsToggle = (CheckBox)view.findViewById(AppResources.id.cbNotifications);
        boolean enabled = settings.getPrefs().getBoolean("showNotifications", true);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write or a sync.
        notificationsToggle.setChecked(enabled);
        notificationsToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        Log.d(TAG, "onCheckedChanged: " + b);
        // commit writes synchronously, so the new value is stored before syncSettings is called.
        settings.getPrefs().edit().putBoolean("showNotifications", b).commit();
        try {
            settings.syncSettings();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

}
