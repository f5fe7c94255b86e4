/*
 * Applies the saved night-mode brightness to one window and can later put back the brightness that
 * was in effect before. The constructor records the current brightness before it overrides the
 * window, so restoreBrightness has the earlier value; reading it afterwards would return the night
 * value instead. When the preference is missing, the night brightness equals the recorded value.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

/**
 * manages the screen brightness, changes screen brightness via window objects
 * screen brightness property can be accessed with window.getAttributes().screenBrightness
 */

public class ScreenBrightnessController {

    private static String logTag = "ChangeBrightnessGesture";

    /**
     * Window brightness in the range 0 to 1, or negative when neither the window nor the system
     * setting gave a value.
     */
    private float systemBrightness;

    private Window window;

    private SharedPreferences preferences;

    private float nightBrightness;

    private ContentResolver contentResolver;

    public ScreenBrightnessController(SharedPreferences preferences, Window window, ContentResolver contentResolver) {
        this.preferences = preferences;
        this.window = window;
        this.contentResolver = contentResolver;

        systemBrightness = readSystemBrightness();

        nightBrightness = preferences.getFloat("nightModeBrightness", systemBrightness);

        Log.d(logTag, "systembrightness: " + systemBrightness);

        //apply the night mode brightness
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = nightBrightness;
        window.setAttributes(layoutParams);
    }

    private float readSystemBrightness() {
        float systemBrightness;
        systemBrightness = window.getAttributes().screenBrightness;
        // A negative window brightness means the window does not override the screen, so the
        // system setting is read and scaled from 0..255 to 0..1; for example, 128 gives about
        // 0.502.
        if (systemBrightness < 0) {
            try {
                //no window brightness set, read the system setting (0..255)
                int screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);

                systemBrightness = (float) (screenBrightness / 255.0);


            } catch (Settings.SettingNotFoundException e) {
                // If the setting is missing the value stays negative, and restoring it later lets
                // the window follow the system brightness again.
                e.printStackTrace();
            }
        }

        return systemBrightness;
    }

    public void restoreBrightness() {
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = systemBrightness;
        window.setAttributes(layoutParams);
        Log.d(logTag, "systembrightness restore: " + systemBrightness);
    }

}
