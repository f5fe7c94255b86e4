/*
 * Looks up a single song for a search term in the iTunes search API and reports the first result's
 * artist, collection and artwork URL to a Listener. If the request fails, or the results array is
 * missing or empty, it calls onNoItunesDataAvailable instead. Every request is tagged with this
 * instance, so cancel removes all of them from the queue this instance owns.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up artist, album and artwork URL for a track title in the iTunes search API. Volley
 * answers on the main thread.
 */
public class ITunesSearch {
    private static String tag = "ITunesSearch";
    private final RequestQueue requestQueue;
    private final Listener listener;

    public ITunesSearch(Context context, Listener listener) {
        // Each instance has its own queue, so cancel never touches requests made by another
        // instance.
        this.requestQueue = Volley.newRequestQueue(context);
        this.listener = listener;
    }

    public void search(String term) {
        Log.d(tag, "search() term: " + term);
        // The term is URL-encoded, and limit=1 means at most one result comes back.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://itunes.apple.com/search?term=" + Uri.encode(term) + "&media=music&entity=song&limit=1", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray results = response.optJSONArray("results");
                        // A missing results array and an empty array both leave item null, and
                        // both end in onNoItunesDataAvailable.
                        JSONObject item = results != null ? results.optJSONObject(0) : null;
                        if (item == null) {
                            listener.onNoItunesDataAvailable();
                        } else {
                            // optString returns an empty string for a missing key, so the listener
                            // can receive empty values rather than nulls.
                            listener.onItunesDataReceived(item.optString("artistName"),
                                    item.optString("collectionName"), item.optString("artworkUrl100"));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(tag, "search() error: " + error.getMessage());
                        listener.onNoItunesDataAvailable();
                    }
                });
        // Tagging with this instance is what lets cancel find the request through cancelAll.
        request.setTag(this);
        requestQueue.add(request);
    }

    // Drops the answer of a search still running.
    public void cancel() {
        requestQueue.cancelAll(this);
    }

    public interface Listener {
        void onItunesDataReceived(String artist, String album, String artworkUrl);

        void onNoItunesDataAvailable();
    }

    /**
     * Callback adds nothing to Listener, so code written for either type gets the same two
     * methods.
     */
    public interface Callback extends Listener {
    }
}
