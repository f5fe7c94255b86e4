/*
 * Keeps favourite stations as a JSON array string in SharedPreferences, with duplicates recognised
 * by their integer id. addFavourite appends a station only when containsFavourite finds no entry
 * with the same id, and removeFavourite rewrites the array without matching ids. Every method
 * reads a freshly parsed copy under the class lock and commits the whole array back.
 */
package unnamed;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesStore {

    private static String favouritesKey = "favourites";

    /**
     * The class lock is reentrant, so containsFavourite's nested lock does not block, and the
     * check and the append happen without another writer in between.
     */
    public static synchronized void addFavourite(SharedPreferences preferences, JSONObject station) throws JSONException {

        boolean containsStation = FavouritesStore.containsFavourite(preferences, station);

        if (!containsStation) {
            JSONArray favouritesArray = FavouritesStore.loadFavourites(preferences);
            favouritesArray.put(station);

            preferences.edit().putString(favouritesKey, favouritesArray.toString()).commit();
        }
    }

    public static void removeFavourite(SharedPreferences preferences, int stationId) throws JSONException {
        synchronized (FavouritesStore.class) {
            JSONArray favouritesArray = FavouritesStore.loadFavourites(preferences);
            JSONArray newFavourites = new JSONArray();
            for (int position = 0; position < favouritesArray.length(); position++) {
                //if the loaded stationId is not the ID we want to remove, we write the JSONObject to a NEW JSONArray that we save afterwards
                //entries without a usable id are kept
                if (favouritesArray.getJSONObject(position).optLong("id", Long.MIN_VALUE) != stationId) {
                    newFavourites.put(favouritesArray.getJSONObject(position));
                }
            }

            preferences.edit().putString(favouritesKey, newFavourites.toString()).commit();

        }
    }


    public static boolean containsFavourite(SharedPreferences preferences, JSONObject station) throws JSONException {

        synchronized (FavouritesStore.class) {
            JSONArray favouritesArray = loadFavourites(preferences);

            for (int position = 0; position < favouritesArray.length(); position++) {
                try {
                    // If the station itself has no int id, every comparison throws and the method
                    // returns false, so addFavourite would append it.
                    if (favouritesArray.getJSONObject(position).getInt("id") == (station.getInt("id"))) {
                        return true;
                    }
                } catch (JSONException e) {
                    //entry or station without a usable id, skip it
                    continue;
                }
            }

            return false;
        }
    }


    public static synchronized JSONArray loadFavourites(SharedPreferences preferences) throws JSONException {
        // A missing key yields an empty array; changes to the returned array reach storage only
        // once a caller commits it.
        return new JSONArray(preferences.getString(favouritesKey, new JSONArray().toString()));
    }
}
