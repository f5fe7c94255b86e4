/*
 * Writes each debug message both to LogUtils with a timestamp and level prefix, and to logcat,
 * returning Log.d's result.
 */
package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static int logDebug(String TAG, String s) {
        LogUtils.write(dateFormat.format(new Date()) + " D/" + TAG + ": " + s);

        return Log.d(TAG, s);
    }

}
