/*
 * Tests the privacy consent flow. A first start of MainActivity opens ConsentActivity, accepting
 * stores the consent in the app's shared preferences, and a later start reports the choices to
 * StubServer. Each consent key has a companion _logged flag that is cleared when the choice
 * changes and set once the report has gone through, so tests wait on that flag before reading the
 * recorded reports. Reports pile up in the server across tests, so each test notes the count first
 * and then reads the entry at that index.
 */
package com.dratara.base.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.valbelio.app.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import testing.Host;
import unnamed.AppResources;

/** Jobs 2 and 3: the consent gate on the first start, its report to the API and the consent settings. */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    /**
     * The preferences file holding the consent keys, opened by name so tests can preset and read
     * keys directly.
     */
    private SharedPreferences prefs;

    @BeforeClass
    public static void server() {
        StubServer.start();
    }

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.dratara.app", Context.MODE_PRIVATE);
        Host.bindPlayerService();
    }

    /**
     * findViewsWithText matches substrings, ignoring case, so the filter keeps only Buttons whose
     * text equals the string exactly. The first of these is clicked, and an empty result throws.
     */
    private static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !(v instanceof Button) || !((Button) v).getText().toString().equals(activity.getString(textId)));
        found.get(0).performClick();
    }

    private static JSONArray consents() throws Exception {
        // Each entry is one reportConsent call the server recorded, with the choices as its
        // fields.
        return new JSONObject(StubServer.recorded()).getJSONArray("reportConsent");
    }

    @Test
    public void firstStartAsksForConsentAndTheNextStartReportsIt() throws Exception {
        int reported = consents().length();
        MainActivity clock = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no consent stored, the first start of MainActivity launches the consent gate.
        Intent gate = shadowOf(clock).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), gate.getComponent().getClassName());

        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, gate).setup().get();
        // Back on the gate is swallowed, and the activity keeps running until a choice is made.
        consent.onBackPressed();
        assertFalse(consent.isFinishing());
        // Waits two seconds of real time so a report sent too early would have arrived before the
        // count is compared.
        long later = System.currentTimeMillis() + 2000;
        Host.await(() -> System.currentTimeMillis() > later);
        assertEquals("nothing is reported before the policy is accepted", reported, consents().length());
        click(consent, AppResources.string.gdpr_continue);
        assertTrue(consent.isFinishing());
        assertTrue(prefs.getBoolean("consent_privacy_policy", false));

        Robolectric.buildActivity(MainActivity.class).setup();
        // With consent stored, the second start opens no gate.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The report is sent asynchronously, and the privacy-policy logged flag turns true once it
        // has gone through; the personalized-ads flag is set by then as well.
        Host.await(() -> prefs.getBoolean("consent_privacy_policy_logged", false));
        assertTrue(prefs.getBoolean("consent_personalized_ads_logged", false));
        JSONObject report = consents().getJSONObject(reported);
        assertEquals("com.valbelio.app", report.getString("app"));
        // The choices are recorded as the strings 1 and 0, not as booleans.
        assertEquals("1", report.getString("privacy_policy"));
        assertEquals("1", report.getString("analytics"));
    }

    @Test
    public void settingsStoreEachChoiceAndReportItAgain() throws Exception {
        // Only the privacy policy is accepted and every _logged flag is true. Error reporting
        // still shows as checked with its key absent, so it defaults to on, while analytics and
        // personalized ads default to off.
        prefs.edit().putBoolean("consent_privacy_policy", true).putBoolean("consent_privacy_policy_logged", true)
                .putBoolean("consent_error_reporting_logged", true).putBoolean("consent_analytics_logged", true)
                .putBoolean("consent_personalized_ads_logged", true).commit();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class).setup().get();
        click(consent, AppResources.string.gdpr_settings);
        Intent next = shadowOf(consent).getNextStartedActivityForResult().intent;
        ConsentSettingsActivity settings = Robolectric.buildActivity(ConsentSettingsActivity.class, next).setup().get();
        CompoundButton errorReporting = settings.findViewById(AppResources.id.swErrorReporting);
        CompoundButton analytics = settings.findViewById(AppResources.id.swAnalytics);
        assertTrue(errorReporting.isChecked());
        assertFalse(analytics.isChecked());
        assertFalse(((CompoundButton) settings.findViewById(AppResources.id.swPersonalizedAds)).isChecked());

        // A switch stores its new value at once and clears only its own logged flag; the analytics
        // flag stays set.
        errorReporting.performClick();
        assertFalse(prefs.getBoolean("consent_error_reporting", true));
        assertFalse(prefs.getBoolean("consent_error_reporting_logged", true));
        assertTrue(prefs.getBoolean("consent_analytics_logged", false));
        click(settings, AppResources.string.gdpr_settings_save);
        assertTrue(settings.isFinishing());

        int reported = consents().length();
        // Opening the settings screen again leads to the pending report being sent. Once error
        // reporting is marked logged, the new entry carries 0.
        Robolectric.buildActivity(ConsentSettingsActivity.class).setup();
        Host.await(() -> prefs.getBoolean("consent_error_reporting_logged", false));
        assertEquals("0", consents().getJSONObject(reported).getString("error_reporting"));

        ConsentSettingsActivity again = Robolectric.buildActivity(ConsentSettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(AppResources.id.swErrorReporting)).isChecked());
        // Accept all turns on all three choices and clears their logged flags, so each will be
        // reported again.
        click(again, AppResources.string.gdpr_settings_accept_all);
        assertTrue(again.isFinishing());
        for (String key : new String[] {"error_reporting", "analytics", "personalized_ads"}) {
            assertTrue(prefs.getBoolean("consent_" + key, false));
            assertFalse(prefs.getBoolean("consent_" + key + "_logged", true));
        }
    }
}
