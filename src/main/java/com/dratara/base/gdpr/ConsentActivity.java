/*
 * Stores the user's consent choices in shared preferences and reports them to a server. Each
 * choice has a value key and a "logged" key, and hasAllConsents is true only once all four logged
 * flags are set, which happens only when reportConsent gets a "success" reply. The activity shows
 * the consent text with clickable links; Continue records privacy policy acceptance and closes,
 * Settings opens ConsentSettingsActivity, and Back does nothing.
 */
package com.dratara.base.gdpr;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.R;

public class ConsentActivity extends BaseActivity {
    /**
     * Each value key below is paired with a "_logged" key that records whether that choice has
     * been reported successfully.
     */
    public static String privacyPolicyPref = "consent_privacy_policy";
    public static String privacyPolicyLoggedPref = "consent_privacy_policy_logged";
    public static String errorReportingPref = "consent_error_reporting";
    public static String errorReportingLoggedPref = "consent_error_reporting_logged";
    public static String analyticsPref = "consent_analytics";
    public static String analyticsLoggedPref = "consent_analytics_logged";
    public static String personalizedAdsPref = "consent_personalized_ads";
    public static String personalizedAdsLoggedPref = "consent_personalized_ads_logged";

    public static String TAG = "ConsentActivity";
    private static String reportConsentPath = "report/reportConsent";
    private static int settingsRequestCode = 232111;

    /**
     * Reads only the logged flags, not the choices themselves; a key that was never written counts
     * as false.
     */
    public static boolean hasAllConsents(SharedPreferences prefs) {
        boolean allPrefsSet = prefs.getBoolean(ConsentActivity.privacyPolicyLoggedPref, false)
                && prefs.getBoolean(ConsentActivity.errorReportingLoggedPref, false)
                && prefs.getBoolean(ConsentActivity.analyticsLoggedPref, false)
                && prefs.getBoolean(ConsentActivity.personalizedAdsLoggedPref, false);
        return allPrefsSet;
    }

    /**
     * Sends the current choices as a POST form; the four logged flags are set only in the success
     * callback, so a failed or rejected report leaves hasAllConsents false.
     */
    public static void reportConsent(final Application application, final SharedPreferences prefs, RequestQueue requestQueue) {
        StringRequest req = new StringRequest(Request.Method.POST, "https://api.streaming-app.example/api/"+reportConsentPath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "reportConsent onSuccess");
                        try {
                            JSONObject json = new JSONObject(response);
                            // Any type other than "success" leaves the flags untouched; a body
                            // that is not a JSON object or has no "type" ends in the catch below.
                            if ("success".equals(json.getString("type"))) {
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // commit() writes all four flags at once and synchronously, so
                                // they are never partly set.
                                prefsEditor.putBoolean(ConsentActivity.privacyPolicyLoggedPref, true)
                                            .putBoolean(ConsentActivity.errorReportingLoggedPref, true)
                                            .putBoolean(ConsentActivity.analyticsLoggedPref, true)
                                            .putBoolean(ConsentActivity.personalizedAdsLoggedPref, true)
                                            .commit();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError errorInfo) {
                        // A network or HTTP error is only logged; nothing is retried here.
                        Log.d(TAG, "consent onFailure");
                    }
                })
            {
                @Override
                public Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("app", application.getPackageName());
                    params.put("privacy_policy", "1");
                    params.put("error_reporting", prefs.getBoolean(errorReportingPref, true) ? "1" : "0");
                    params.put("analytics", prefs.getBoolean(analyticsPref, true) ? "1" : "0");
                    params.put("personalized_ads", prefs.getBoolean(personalizedAdsPref, true) ? "1" : "0");
                    return params;
                }
            };
        // The tag lets callers cancel this request with requestQueue.cancelAll(TAG).
        req.setTag(TAG);
        requestQueue.add(req);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent);

        TextView title = (TextView)findViewById(R.id.tvTitle);
        title.setText(getString(R.string.gdpr_title) + "\n" + getString(R.string.app_name));

        TextView linkText = (TextView)findViewById(R.id.tvLinks);
        // Without this movement method, links in the HTML text would render but not respond to
        // taps.
        linkText.setMovementMethod(LinkMovementMethod.getInstance());

        String htmlText = getString(R.string.gdpr_privacy_consent);
        // Swaps a fixed site address in the consent text for the address held in the
        // privacy_policy_url resource.
        htmlText = htmlText.replace("http://www.streaming-app.example", getString(R.string.privacy_policy_url));

        // Html.fromHtml with a flags argument needs API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            linkText.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            linkText.setText(Html.fromHtml(htmlText));
        }
    }

    // Back is ignored so the user has to choose on the consent screen.
    @Override
    public void onBackPressed() {
    }

    public void onContinueBtnClicked(View v) {
        // Sets only the acceptance value, not its logged flag, so hasAllConsents is unaffected
        // until reportConsent succeeds.
        prefs.edit().putBoolean(privacyPolicyPref, true).commit();


        finish();
    }

    public void onSettingsBtnClicked(View v) {
        Intent intent = new Intent(this, ConsentSettingsActivity.class);
        startActivityForResult(intent, settingsRequestCode);
    }
}
