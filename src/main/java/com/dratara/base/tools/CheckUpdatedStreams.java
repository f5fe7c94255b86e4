package com.dratara.base.tools;

import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.TimestampStore;
import unnamed.ka;
import unnamed.kb;
import unnamed.kj;
import unnamed.oy;
import unnamed.qc;
import unnamed.qd;
import unnamed.qi;
import unnamed.qu;
import unnamed.qy;

/**
 * Reports streams added or updated since the last check, in a dialog, at most every two hours.
 */
public class CheckUpdatedStreams implements kb, qd.a, qd.b<JSONObject> {
    private static String logTag = CheckUpdatedStreams.class.getSimpleName();

    private static String baseUrl = "https://api.alarm-streams.example/api/";
    private static String reportPath = "report/getUpdatedStreams";
    private static String updatedStreamsCheckKey = "updatedStreamsCheck";
    private static int checkIntervalSeconds = 7200; //check every two hours
    private qc ml;
    private BaseActivity bc;
    private TimestampStore preferences;
    private String deviceId;

    public CheckUpdatedStreams(BaseActivity baseActivity) {
        this.bc = baseActivity;
        this.ml = qy.a(baseActivity);
        baseActivity.getLifecycle().a(this);
        this.preferences = new TimestampStore(baseActivity.getPrefs());
        deviceId = Settings.Secure.getString(baseActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void checkForUpdates() {
        if (!preferences.hasTimestamp(updatedStreamsCheckKey)) {
            clearCheckTimestamp();
            return;
        }
        if (preferences.getSecondsSince(updatedStreamsCheckKey) > checkIntervalSeconds) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            // The date of the last check is sent and URL-encoded because it holds a space and
            // colons.
            cal.setTimeInMillis(preferences.getTimestamp(updatedStreamsCheckKey));
            String date = DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
            // The Android ID is sent so the server can give results for this device.
            String url = baseUrl + reportPath + "?date_since=" + Uri.encode(date) + "&device_id=" + deviceId;
            qu cb = new qu(0, url, null, this, this);
            cb.a((Object) logTag);
            ml.a(cb);
        }
    }

    private void clearCheckTimestamp() {
        this.preferences.recordTimestamp(updatedStreamsCheckKey);
    }

    // *********
    // ** shows the updated streams in a dialog
    // *********

    @Override
    public void a(JSONObject response) {
        Log.d(logTag, "onResponse: " + response.toString());
        try {
            if ("success".equals(response.getString("type"))) {
                String message = "";
                JSONArray updatedStreams= response.getJSONArray("params");
                if(updatedStreams.length() > 0) {
                    // Lists at most the first 5 streams; e.g. 8 results give 5 lines.
                    int limit = 5;
                    if(updatedStreams.length() < 5){
                        limit = updatedStreams.length();
                    }
                    for(int i = 0; i < limit; i++) {
                        JSONObject updatedStream = updatedStreams.getJSONObject(i);
                        message += bc.getString(AppResources.string.checkUpdatedStreams_text)
                                .replace("%STREAMNAME%", updatedStream.getString("name")) + " ";
                        if( updatedStream.getString("type").equals("request")){
                            message += bc.getString(AppResources.string.checkUpdatedStreams_text_added);
                        }else{
                            message += bc.getString(AppResources.string.checkUpdatedStreams_text_update);
                        }
                        message += "\n";
                    }
                    new oy.a(bc)
                            .a(AppResources.string.checkUpdatedStreams_title)
                            .b(message)
                            .c(AppResources.string.general_close).c();
                    // The timestamp moves forward only after a dialog is shown; an empty result
                    // keeps the old date so the same window is asked for again.
                    clearCheckTimestamp();
                }
            }
        } catch(JSONException e){

            e.printStackTrace();
            Log.w(logTag, e.getMessage());
        }
    }

    @Override
    public void a(qi error) {
        Log.w(logTag, "onFailure: " + error.getMessage());
    }

    // *********
    // ** lifecycle
    // *********

    @kj(a = ka.a.ON_STOP)
    public void onStop() {
        Log.d(logTag, "onstop!");
        this.ml.a(logTag);
    }

}
