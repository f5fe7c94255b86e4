/*
 * Asks the server for a newer description of the stream used by the next alarm and writes it into
 * the saved alarm list. The first call only records a timestamp; later calls send a request once
 * more than 7200 seconds have passed since then. A success answer renews the timestamp, replaces
 * the stream of the first alarm with the same stream id while keeping that alarm's volume, and
 * asks the activity to sync its settings. A pending request is cancelled when the observed
 * activity stops.
 */
package com.dratara.base.tools;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.BaseActivity;
import unnamed.TimestampStore;

public class CheckUpdatedStream implements LifecycleObserver, Response.ErrorListener, Response.Listener<JSONObject> {
    private static String logTag = CheckUpdatedStream.class.getSimpleName();

    private static String baseUrl = "https://api.alarm-streams.example/api/";
    private static String streamPath = "stream/updatedStream";
    private static String updatedStreamCheckKey = "updatedStreamCheck";
    private static int checkIntervalSeconds = 7200; //check every two hours
    private RequestQueue requestQueue;
    private BaseActivity activity;
    private TimestampStore preferences;

    public CheckUpdatedStream(BaseActivity baseActivity) {
        this.activity = baseActivity;
        this.requestQueue = Volley.newRequestQueue(baseActivity);
        // Registers as a lifecycle observer, so onStop runs when the activity stops.
        baseActivity.getLifecycle().addObserver(this);
        this.preferences = new TimestampStore(baseActivity.getPrefs());
    }

    public void checkForUpdate() {
        if (!preferences.hasTimestamp(updatedStreamCheckKey)) {
            // With no earlier timestamp, only the current time is stored and nothing is sent, so
            // the first request waits a full interval.
            recordCheckTime();
            return;
        }
        // The timestamp is renewed when the server answers, so a request goes out at most every
        // two hours.
        if (preferences.getSecondsSince(updatedStreamCheckKey) > checkIntervalSeconds) {
            try {
                JSONObject currentAlarm = AlarmScheduler.getNextAlarm(activity.getPrefs());
                if (currentAlarm != null) {
                    // The query carries the stream id of the next alarm; with no next alarm
                    // nothing is sent. A stream without an id throws a JSONException, which is
                    // only printed.
                    String url = baseUrl + streamPath + "?streamid=" + currentAlarm.getJSONObject("stream").getInt("id");
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                    // The tag lets onStop cancel exactly these requests.
                    request.setTag(logTag);
                    requestQueue.add(request);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void recordCheckTime() {
        this.preferences.recordTimestamp(updatedStreamCheckKey);
    }

    // *********
    // ** updates list with updatedStreams
    // *********

    @Override
    public void onResponse(JSONObject response) {
        JSONArray alarms;
        int index;
        Log.d(logTag, "onResponse: " + response.toString());
        synchronized (this) {
            try {
                // Any type other than "success" leaves the timestamp as it was, so the next call
                // past the interval asks again.
                if ("success".equals(response.getString("type"))) {
                    recordCheckTime();
                    JSONObject updatedStream = response.getJSONObject("params");

                    alarms = AlarmScheduler.loadAlarms(activity.getPrefs(), true);
                    for (index = 0; index < alarms.length(); ++index) {
                        JSONObject alarm = alarms.getJSONObject(index);

                        if (alarm.getJSONObject("stream").getInt("id") == updatedStream.getInt("id")) {
                            // The alarm's own volume is copied into the new stream object, so the
                            // server's data does not change it.
                            updatedStream.put("volume", alarm.getJSONObject("stream").getDouble("volume"));
                            alarm.put("stream", updatedStream);
                            AlarmScheduler.updateAlarm(activity.getApplicationContext(), activity.getPrefs(), index, alarm);
                            activity.syncSettings();
                            // Only the first matching alarm in the list is replaced; the loop then
                            // ends.
                            break;
                        }
                    }
                }
            } catch(JSONException e){
                e.printStackTrace();
                Log.w(logTag, e.getMessage());
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure is only logged. The timestamp is not renewed, so the next call past the
        // interval tries again.
        Log.w(logTag, "onFailure: " + error.getMessage());
    }

    // *********
    // ** lifecycle
    // *********

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        Log.d(logTag, "onstop!");
        // Requests with this tag are dropped, and a cancelled request calls neither onResponse nor
        // onErrorResponse.
        this.requestQueue.cancelAll(logTag);
    }

}
