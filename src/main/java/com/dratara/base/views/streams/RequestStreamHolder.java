/*
 * Backs the request-a-stream form row. On a submit tap it POSTs the trimmed station name and the
 * device's ANDROID_ID as form parameters. A JSON answer whose type is "success" clears the field
 * and shows a toast. Any other answer, a body that is not JSON, or a network error shows an error
 * dialog instead. Each tap creates a new Volley queue.
 */
package com.dratara.base.views.streams;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppResources;

/**
 * The request-a-stream form: sends the station name the user typed, with the device id, so the
 * station can be added and reported back later (CheckUpdatedStreams, type "request").
 */
public class RequestStreamHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private static String TAG = "RequestStreamHolder";
    private static String requestStreamUrl = "https://api.alarm-streams.example/api/report/requestStream";

    private Context context;
    private EditText nameField;

    public RequestStreamHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        nameField = (EditText) itemView.findViewById(AppResources.id.etStreamName);
        Button submitButton = (Button) itemView.findViewById(AppResources.id.bSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A name that is empty or only whitespace returns here silently, and no request is sent.
        final String name = nameField.getText().toString().trim();
        if (name.length() == 0) {
            return;
        }
        // The id is read at tap time and held in a final local so the anonymous getParams can
        // capture it.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringRequest req = new StringRequest(Request.Method.POST, requestStreamUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // getString throws JSONException when the body is not JSON or has no
                            // "type" key. That case is logged and falls through to showError, just
                            // as an answer like {"type":"error"} does.
                            if ("success".equals(new JSONObject(response).getString("type"))) {
                                nameField.setText("");
                                Toast.makeText(context, AppResources.string.requestStreamController_submit_success, Toast.LENGTH_SHORT).show();
                                // This return is the only path that skips the error dialog.
                                return;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        showError();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "requestStream failed: " + error.getMessage());
                        showError();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                params.put("name", name);
                params.put("device_id", deviceId);
                return params;
            }
        };
        req.setTag(TAG);
        // Every submit creates a fresh request queue with Volley.newRequestQueue.
        Volley.newRequestQueue(context).add(req);
    }

    private void showError() {
        // The error dialog has a title and a close button only, with no message or retry.
        new MaterialDialog.Builder(context).title(AppResources.string.requestStreamController_submit_errortitle).positiveText(AppResources.string.general_close).show();
    }
}
