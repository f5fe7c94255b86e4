/*
 * Asks the server which streams were added or updated since the last check and lists them in a
 * dialog. The first call only stores a timestamp; later calls send a request once more than 7200
 * seconds have passed. The request carries the stored time as a formatted date together with the
 * device's Android id. A success answer with at least one entry shows up to five of them and
 * renews the timestamp. Pending requests are cancelled when the observed activity stops.
 */
package com.dratara.base.tools;

import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.TimestampStore;

public class CheckUpdatedStreams implements LifecycleObserver, Response.ErrorListener, Response.Listener<JSONObject> {
    private static String logTag = CheckUpdatedStreams.class.getSimpleName();

    private static String baseUrl = "https://api.alarm-streams.example/api/";
    private static String reportPath = "report/getUpdatedStreams";
    private static String updatedStreamsCheckKey = "updatedStreamsCheck";
    private static int checkIntervalSeconds = 7200; //check every two hours
    private RequestQueue requestQueue;
    private BaseActivity activity;
    private TimestampStore preferences;
    private String deviceId;

    public CheckUpdatedStreams(BaseActivity baseActivity) {
        this.activity = baseActivity;
        this.requestQueue = Volley.newRequestQueue(baseActivity);
        baseActivity.getLifecycle().addObserver(this);
        this.preferences = new TimestampStore(baseActivity.getPrefs());
        // The Android id is sent as device_id with each request.
        deviceId = Settings.Secure.getString(baseActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void checkForUpdates() {
        if (!preferences.hasTimestamp(updatedStreamsCheckKey)) {
            recordCheckTime();
            return;
        }
        if (preferences.getSecondsSince(updatedStreamsCheckKey) > checkIntervalSeconds) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // The stored timestamp is read as milliseconds since the epoch, and the date is
            // formatted in the device's time zone.
            cal.setTimeInMillis(preferences.getTimestamp(updatedStreamsCheckKey));
            String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
            // Uri.encode turns the space and colons of the date into percent escapes.
            String url = baseUrl + reportPath + "?date_since=" + Uri.encode(date) + "&device_id=" + deviceId;
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
            request.setTag(logTag);
            requestQueue.add(request);
        }
    }

    private void recordCheckTime() {
        this.preferences.recordTimestamp(updatedStreamsCheckKey);
    }

    // *********
    // ** shows the updated streams in a dialog
    // *********

    @Override
    public void onResponse(JSONObject response) {
        Log.d(logTag, "onResponse: " + response.toString());
        try {
            if ("success".equals(response.getString("type"))) {
                String message = "";
                JSONArray updatedStreams= response.getJSONArray("params");
                // An empty list shows no dialog and leaves the timestamp as it was, so the next
                // call past the interval sends the same date again.
                if(updatedStreams.length() > 0) {
                    // At most five entries are shown: seven entries give five lines, and three
                    // give three.
                    int limit = 5;
                    if(updatedStreams.length() < 5){
                        limit = updatedStreams.length();
                    }
                    for(int i = 0; i < limit; i++) {
                        JSONObject updatedStream = updatedStreams.getJSONObject(i);
                        message += activity.getString(AppResources.string.checkUpdatedStreams_text)
                                .replace("%STREAMNAME%", updatedStream.getString("name")) + " ";
                        // The type "request" is worded as a newly added stream, and any other type
                        // as an update. A missing "type" or "name" throws a JSONException, which
                        // is logged, and no dialog is shown.
                        if( updatedStream.getString("type").equals("request")){
                            message += activity.getString(AppResources.string.checkUpdatedStreams_text_added);
                        }else{
                            message += activity.getString(AppResources.string.checkUpdatedStreams_text_update);
                        }
                        message += "\n";
                    }
                    new MaterialDialog.Builder(activity)
                            .title(AppResources.string.checkUpdatedStreams_title)
                            .content(message)
                            .positiveText(AppResources.string.general_close).show();
                    // Renewed only after the dialog has been shown.
                    recordCheckTime();
                }
            }
        } catch(JSONException e){

            e.printStackTrace();
            Log.w(logTag, e.getMessage());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.w(logTag, "onFailure: " + error.getMessage());
    }

    // *********
    // ** lifecycle
    // *********

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        Log.d(logTag, "onstop!");
        // Pending requests with this tag are dropped when the activity stops.
        this.requestQueue.cancelAll(logTag);
    }

}
