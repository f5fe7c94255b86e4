package unnamed;

import android.content.SharedPreferences;

/**
 * A helper class to write and read timestamps and counters in SharedPreferences.
 */
public class TimestampStore {

    private static String TAG = "TimeHelper";

    private SharedPreferences prefs;

    public TimestampStore(SharedPreferences _prefs) {
        prefs = _prefs;
    }

    public boolean hasTimestamp(String key) {
        // The value -1 means absent, so a stored negative timestamp also counts as missing.
        return prefs.getLong("ts_" + key, -1) > -1;
    }

    public void recordTimestamp(String key) {
        setTimestamp(key, System.currentTimeMillis());
    }

    public void setTimestamp(String key, long timestamp) {
        // commit() writes synchronously on the calling thread; the value is persisted before the
        // method returns.
        prefs.edit().putLong("ts_" + key, timestamp).commit();
    }

    public long getTimestamp(String key) {
        return prefs.getLong("ts_" + key, -1);
    }

    //returns the number of seconds elapsed since the timestamp is set with the given key
    public int getSecondsSince(String key) {
        // The check uses contains, unlike hasTimestamp, so a key stored as -1 still counts here.
        if (prefs.contains("ts_" + key)) {
            long ts = prefs.getLong("ts_" + key, 0);
            // The cast to int wraps after about 68 years of seconds, and a timestamp in the future
            // gives a negative value.
            return (int)((System.currentTimeMillis() - ts) / 1000);
        } else {
            return -1;
        }
    }

    public boolean isOlderThanDays(String key, int days) {
        // A missing key returns -1, so this is false for any days value of at least 0. For days 0
        // and an existing key it is always true.
        return getSecondsSince(key) - days * 24 * 60 * 60 >= 0;
    }

    public int getCount(String key) {
        // Counters use the bare key without the "ts_" prefix, so they do not collide with
        // timestamps.
        return prefs.getInt(key, 0);
    }

    public void incrementCount(String key) {
        // Reading the old value and writing the new one are separate steps, so concurrent calls
        // can lose increments.
        prefs.edit().putInt(key, getCount(key) + 1).commit();
    }
}
