/*
 * Lets the user turn error reporting, analytics and personalized ads on or off, one switch each.
 * Every switch change is written to prefs at once together with clearing that choice's logged
 * flag, so hasAllConsents becomes false until the choices are reported again. Save just closes
 * because nothing is pending, and Accept all sets every option in one write. For one specific
 * package name the personalized ads option is hidden and forced off.
 */
package com.dratara.base.gdpr;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import unnamed.BaseActivity;
import unnamed.R;

public class ConsentSettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat errorReportingSwitch;
    private SwitchCompat analyticsSwitch;
    private SwitchCompat personalizedAdsSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consent_settings);

        TextView errorReportingDescr = (TextView)findViewById(R.id.tvErrorReportingDescription);
        setDescriptionHtml(errorReportingDescr, R.string.gdpr_privacy_consent_settings_option_error_reporting_description);

        errorReportingSwitch = (SwitchCompat)findViewById(R.id.swErrorReporting);
        // When no value has been stored, error reporting starts switched on, while analytics and
        // personalized ads start off.
        boolean errorReportingChecked = prefs.getBoolean(ConsentActivity.errorReportingPref, true);
        errorReportingSwitch.setChecked(errorReportingChecked);
        // The listener is attached after setChecked, so showing the stored state does not trigger
        // a write.
        errorReportingSwitch.setOnCheckedChangeListener(this);

        TextView analyticsDescr = (TextView)findViewById(R.id.tvAnalyticsDescription);
        setDescriptionHtml(analyticsDescr, R.string.gdpr_privacy_consent_settings_option_analytics_description);

        analyticsSwitch = (SwitchCompat)findViewById(R.id.swAnalytics);
        boolean analyticsChecked = prefs.getBoolean(ConsentActivity.analyticsPref, false);
        analyticsSwitch.setChecked(analyticsChecked);
        analyticsSwitch.setOnCheckedChangeListener(this);

        TextView personalizedAdsDescr = (TextView)findViewById(R.id.tvPersonalizedAdsDescription);
        setDescriptionHtml(personalizedAdsDescr, R.string.gdpr_privacy_consent_settings_option_personalized_ads_description);

        personalizedAdsSwitch = (SwitchCompat)findViewById(R.id.swPersonalizedAds);
        boolean personalizedAdsChecked = prefs.getBoolean(ConsentActivity.personalizedAdsPref, false);
        personalizedAdsSwitch.setChecked(personalizedAdsChecked);
        personalizedAdsSwitch.setOnCheckedChangeListener(this);

        if (getApplication().getPackageName().equals("com.dratara.proapp")) {
            ((TextView)findViewById(R.id.tvPersonalizedAdsTitle)).setVisibility(View.GONE);
            personalizedAdsDescr.setVisibility(View.GONE);
            // The listener is already attached, so if the switch was on this writes
            // personalizedAdsPref as false and clears its logged flag.
            personalizedAdsSwitch.setChecked(false);
            personalizedAdsSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Html.fromHtml with a flags argument needs API 24; older devices use the single-argument
     * form.
     */
    private void setDescriptionHtml(TextView descr, int stringId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descr.setText(Html.fromHtml(getString(stringId), Html.FROM_HTML_MODE_COMPACT));
        } else {
            descr.setText(Html.fromHtml(getString(stringId)));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // View.equals is identity, so this picks the exact switch that fired; any other button is
        // ignored.
        if (buttonView.equals(errorReportingSwitch)) {
            prefs.edit().putBoolean(ConsentActivity.errorReportingPref, isChecked)
                    .putBoolean(ConsentActivity.errorReportingLoggedPref, false).commit();
        } else if (buttonView.equals(analyticsSwitch)) {
            prefs.edit().putBoolean(ConsentActivity.analyticsPref, isChecked)
                    .putBoolean(ConsentActivity.analyticsLoggedPref, false).commit();
        } else if (buttonView.equals(personalizedAdsSwitch)) {
            prefs.edit().putBoolean(ConsentActivity.personalizedAdsPref, isChecked)
                    .putBoolean(ConsentActivity.personalizedAdsLoggedPref, false).commit();
        }
    }

    public void onSaveBtnTapped(View v) {
        // Each switch change was already committed in onCheckedChanged, so closing is enough.
        finish();
    }

    public void onAcceptAllBtnTapped(View v) {
        // Turns all options on and clears every logged flag so all of them are reported again; in
        // the package where ads are hidden, personalized ads stay off.
        prefs.edit().putBoolean(ConsentActivity.errorReportingPref, true)
                .putBoolean(ConsentActivity.errorReportingLoggedPref, false)
                .putBoolean(ConsentActivity.analyticsPref, true)
                .putBoolean(ConsentActivity.analyticsLoggedPref, false)
                .putBoolean(ConsentActivity.personalizedAdsPref, personalizedAdsSwitch.getVisibility() == View.VISIBLE)
                .putBoolean(ConsentActivity.personalizedAdsLoggedPref, false)
                .commit();

        finish();
    }
}
