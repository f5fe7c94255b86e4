package unnamed;

import android.util.Log;

import java.text.SimpleDateFormat;

public class LogUtil {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Returns the result of Log.d unchanged.
     */
    public static int logDebug(String TAG, String s) {

        return Log.d(TAG, s);
    }

}
