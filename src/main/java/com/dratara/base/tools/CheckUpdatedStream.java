package com.dratara.base.tools;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmScheduler;
import unnamed.BaseActivity;
import unnamed.TimestampStore;
import unnamed.ka;
import unnamed.kb;
import unnamed.kj;
import unnamed.qc;
import unnamed.qd;
import unnamed.qi;
import unnamed.qu;
import unnamed.qy;

/**
 * Re-fetches the stream of the next alarm at most every two hours and copies it into matching
 * saved alarms.
 */
public class CheckUpdatedStream implements kb, qd.a, qd.b<JSONObject> {
    private static String logTag = CheckUpdatedStream.class.getSimpleName();

    private static String baseUrl = "https://api.alarm-streams.example/api/";
    private static String streamPath = "stream/updatedStream";
    private static String updatedStreamCheckKey = "updatedStreamCheck";
    private static int checkIntervalSeconds = 7200; //check every two hours
    private qc ml;
    private BaseActivity bc;
    private TimestampStore preferences;

    public CheckUpdatedStream(BaseActivity baseActivity) {
        this.bc = baseActivity;
        this.ml = qy.a(baseActivity);
        // Registered with the lifecycle so onStop cancels pending requests.
        baseActivity.getLifecycle().a(this);
        this.preferences = new TimestampStore(baseActivity.getPrefs());
    }

    public void checkForUpdate() {
        // On the first run only the timestamp is recorded; the first request waits for the
        // interval to pass.
        if (!preferences.hasTimestamp(updatedStreamCheckKey)) {
            clearCheckTimestamp();
            return;
        }
        // The timestamp is never renewed here, so once two hours have passed every call sends a
        // request.
        if (preferences.getSecondsSince(updatedStreamCheckKey) > checkIntervalSeconds) {
            try {
                JSONObject currentAlarm = AlarmScheduler.getNextAlarm(bc.getPrefs());
                if (currentAlarm != null) {
                    String url = baseUrl + streamPath + "?streamid=" + currentAlarm.getJSONObject("stream").getInt("id");
                    qu cb = new qu(0, url, null, this, this);
                    // The log tag is used as the request tag so onStop can cancel by it.
                    cb.a((Object) logTag);
                    ml.a(cb);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void clearCheckTimestamp() {
        this.preferences.recordTimestamp(updatedStreamCheckKey);
    }

    // *********
    // ** updates list with updatedStreams
    // *********

    @Override
    public void a(JSONObject response) {
        JSONArray alarms;
        int index;
        Log.d(logTag, "onResponse: " + response.toString());
        // Synchronized so that two responses do not interleave their load and save of the alarm
        // list.
        synchronized (this) {
            try {
                if ("success".equals(response.getString("type"))) {
                    JSONObject updatedStream = response.getJSONObject("params");

                    alarms = AlarmScheduler.loadAlarms(bc.getPrefs(), true);
                    for (index = 0; index < alarms.length(); ++index) {
                        JSONObject alarm = alarms.getJSONObject(index);

                        if (alarm.getJSONObject("stream").getInt("id") == updatedStream.getInt("id")) {
                            // The server stream does not carry the user's volume, so the saved
                            // volume is copied into it.
                            updatedStream.put("volume", alarm.getJSONObject("stream").getDouble("volume"));
                            alarm.put("stream", updatedStream);
                            AlarmScheduler.updateAlarm(bc.getApplicationContext(), bc.getPrefs(), index, alarm);
                            bc.syncSettings();
                            // Only the first alarm with that stream id is updated.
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
