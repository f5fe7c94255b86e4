/*
 * Keeps a recently played list in SharedPreferences, newest first and with each id at most once.
 * addLastPlayed puts the new item in front, followed by older entries with a different int id, and
 * commits the result; loadLastPlayed never returns null.
 */
package unnamed;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LastPlayedStore {

    private static String logTag = "LastPlayedHelper";

    private static String storageKey = "lastPlayedItems";
    private static int maxItems = 50;

    public static JSONArray loadLastPlayed(SharedPreferences preferences) {

        JSONArray lastPlayedItems = null;

        String lastPlayedString = preferences.getString(storageKey, null);

        Log.d(logTag, "lastPlayedItems: " + lastPlayedString);

        if (lastPlayedString != null) {
            try {
                // An unparseable stored string is logged and treated as an empty list.
                lastPlayedItems = new JSONArray(lastPlayedString);
            } catch (JSONException e) {
                Log.e(logTag, e.getMessage());
            }
        }

        if (lastPlayedItems == null) {
            lastPlayedItems = new JSONArray();
        }

        return lastPlayedItems;
    }


    public static void addLastPlayed(SharedPreferences preferences, JSONObject mediaItem) throws JSONException {
        synchronized (LastPlayedStore.class) {
            JSONArray lastPlayed = loadLastPlayed(preferences);

            if (lastPlayed == null) {
                lastPlayed = new JSONArray();
            }

            JSONArray newLastPlayed = new JSONArray();
            newLastPlayed.put(mediaItem);

            for (int position = 0; position < lastPlayed.length(); position++) {
                // Older entries at positions 0 through maxItems are kept, so the list holds at
                // most maxItems + 2 items. Example: [3,5,7] plus item 5 becomes [5,3,7].
                if (position <= maxItems) {
                    if (lastPlayed.getJSONObject(position).getInt("id") != mediaItem.getInt("id")) {

                        newLastPlayed.put(lastPlayed.get(position));
                    }
                }
            }

            preferences.edit().putString(storageKey, newLastPlayed.toString()).commit();

        }
    }

}
