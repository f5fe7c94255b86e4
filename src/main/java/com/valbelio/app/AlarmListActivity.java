/*
 * Extends the base alarm list screen. On creation it builds the ad-consent extras, shows release
 * notes for the current version until OK is pressed, and prepares an interstitial that shows
 * itself as soon as it loads. When the add-alarm screen (request 1) returns OK, onActivityResult
 * reloads the alarms from prefs and then runs one follow-up: a battery-optimization request, a
 * staged rate tip or an interstitial load. Any OK result except request 2, the intro itself, that
 * the purchase controller does not consume also starts the intro, if its counter in launchPrefs is
 * still zero.
 */
package com.valbelio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dratara.base.gdpr.ConsentActivity;
import com.facebook.FacebookSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.AlarmScheduler;
import unnamed.BillingListener;
import unnamed.InAppPurchaseController;
import unnamed.RateTip;
import unnamed.Tip;
import unnamed.TimestampStore;
import unnamed.TipAction;
import unnamed.TipView;

/**
 * Extends the base alarm list with ads, release notes, a staged rate tip and the first-run intro.
 * It is its own BillingListener, so the purchase controller reports back here.
 */
public class AlarmListActivity extends com.dratara.base.AlarmListActivity implements BillingListener {

	private static String logTag = "AlarmListActivity";

	/**
	 * Counter key in launchPrefs for how many rate tips have been shown; its value picks which
	 * install-age threshold applies next.
	 */
	private static String tipRateKey = "tip_rate";
	/**
	 * Wraps the preferences from getPrefs() to keep per-key counts and timestamps, such as the
	 * install date, the rate-tip count and the intro counter.
	 */
	private TimestampStore launchPrefs;

	/**
	 * Created in onCreate but loaded only by loadInterstitialAd, so no ad is requested until an
	 * alarm has been added.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Sent as the AdMob adapter's network extras with every interstitial request.
	 */
	private Bundle adExtras;
	/**
	 * Answers isAdFree before an ad is loaded, and gets the first chance at each activity result,
	 * ahead of the intro logic.
	 */
	private InAppPurchaseController rateHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rateHelper = new InAppPurchaseController(this, this);
		this.adExtras = new Bundle();
		// The "npa" (non-personalized ads) extra is "1" unless the personalized-ads consent
		// preference, which defaults to true when the user has made no choice, is set. It is only
		// read later, when loadInterstitialAd builds the ad request.
		this.adExtras.putString("npa", prefs.getBoolean(ConsentActivity.personalizedAdsPref, true) ? "0" : "1");
		// Advertiser-ID collection in the Facebook SDK follows the same consent preference,
		// enabled when no choice has been made.
		FacebookSdk.setAdvertiserIDCollectionEnabled(prefs.getBoolean(ConsentActivity.personalizedAdsPref, true));
		this.launchPrefs = new TimestampStore(getPrefs());

		// Runs on every creation, so any stored true value for showNotifications is overwritten
		// with false.
		getPrefs().edit().putBoolean("showNotifications", false).apply();

		// The check runs again on every creation, so the dialog keeps appearing until its OK
		// button stores the flag for this version.
		if(isReleaseNotesPending()){
			showReleaseNotes();
		}

		// interstitial ad //
		MobileAds.initialize(this);
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// The listener shows the ad as soon as it loads. A failed load or a close does nothing, so
		// a failed request simply shows no ad.
		interstitialAd.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
				if(interstitialAd.isLoaded()){
					interstitialAd.show();
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
			@Override
			public void onAdClosed(){

			}
		});
	}

	/**
	 * Builds the toolbar with an info action that opens InfoActivity and an add action that opens
	 * AddAlarmActivity, and assigns the result to the inherited toolbar field.
	 */
	@Override
	public void setupToolbar(){
		Drawable infoDrawable;
		// Activity.getDrawable(int) exists only from Lollipop, so older versions go through
		// Resources instead.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			infoDrawable = getDrawable(R.drawable.info_icon);
		}else{
			infoDrawable = getResources().getDrawable(R.drawable.info_icon);
		}
		TipAction infoTip = new TipAction(infoDrawable , new TipAction.ActionCallback(){
			@Override
			public void perform(){
				Intent intent = new Intent(AlarmListActivity.this, InfoActivity.class);
				startActivity(intent);
			}
		});

		Drawable addAlarmDrawable;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			addAlarmDrawable = getDrawable(R.drawable.toolbar_plus);
		}else{
			addAlarmDrawable = getResources().getDrawable(R.drawable.toolbar_plus);
		}
		TipAction addTip = new TipAction(addAlarmDrawable, new TipAction.ActionCallback() {
			@Override
			public void perform() {
				Intent intent = new Intent(AlarmListActivity.this, AddAlarmActivity.class);
				// Request code 1 is the one onActivityResult checks before reloading the list and
				// running a follow-up prompt.
				startActivityForResult(intent, 1);
				AlarmListActivity.this.overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
			}
		});

		toolbar = new TipView(findViewById(R.id.toolbar), getString(R.string.alarmListActivity_toolbar_title), infoTip, addTip);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful return from the add-alarm screen reloads the list and triggers one
		// follow-up.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Without an adapter the reload is skipped, but the battery, tip and ad steps below
			// still run.
			if (adapter != null) {
				// The list is cleared before parsing, so a JSON error partway through leaves only
				// the alarms parsed so far and skips notifyDataSetChanged.
				alarms.clear();
				try {
					JSONArray alarmsJ = AlarmScheduler.loadAlarms(prefs, true);
					for (int i = 0; i < alarmsJ.length(); i++) {
						alarms.add(alarmsJ.getJSONObject(i));
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					Log.e(logTag, e.getMessage());
				}
			}
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// On Android M and later, an app still under battery optimization gets that request
			// first, and no tip or ad follows on this result.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
				requestIgnoreBatteryOptimization();
			}else if (!Tip.isShowing(AlarmListActivity.this)) {
				// && binds tighter than ||, so each line pairs a shown-count with an install age
				// of 3, 14 or 30 days. For example, count 1 with an install 10 days old matches no
				// line and the ad path runs; once the count reaches 3, no line ever matches again.
				if (launchPrefs.getCount(tipRateKey)==0 && launchPrefs.isOlderThanDays("installdate", 3)
						|| launchPrefs.getCount(tipRateKey)==1 && launchPrefs.isOlderThanDays("installdate", 14)
						|| launchPrefs.getCount(tipRateKey)==2 && launchPrefs.isOlderThanDays("installdate", 30)) {

					 try {
						 new RateTip(this).show();
						 // The count rises only after show() succeeds, so a TipException leaves
						 // the same stage to be tried on a later result.
						 launchPrefs.incrementCount(tipRateKey);
					 } catch (Tip.TipException e) {
						 Log.e(logTag, e.getMessage());
					 }
				} else if(!rateHelper.isAdFree()) {
					loadInterstitialAd();
				}
			}
		}
		// Results that the purchase controller consumes stop here and never trigger the intro.
		if (rateHelper.handleActivityResult(requestCode, resultCode, data)) return;
		// Request 2 is the intro itself, so its own OK result cannot start it again.
		if (resultCode == Activity.RESULT_OK && requestCode != 2) {
			if (launchPrefs.getCount(INTRO_SHOWN_KEY)==0) {
				// The intro starts after a 300 ms delay, but the counter is raised right away,
				// before the delayed launch runs.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						launchAppIntro();
					}
				}, 300);
				launchPrefs.incrementCount(INTRO_SHOWN_KEY);
			}
		}
	}

	/**
	 * Uses request code 2, which onActivityResult excludes from its intro check.
	 */
	private void launchAppIntro() {
		Intent intent = new Intent(this, AppIntroActivity.class);
		startActivityForResult(intent, 2);
	}

	/**
	 * Nothing is done here; ad-free status is read only when an ad is about to be requested.
	 */
	@Override
	public void onBillingReady() {
	}

	/**
	 * Requests an ad only when checkInstallDate(5) passes and the stored install timestamp lies
	 * after a fixed cutoff. The consent extras built in onCreate go with the request, and the
	 * listener set there shows the ad.
	 */
	private void loadInterstitialAd(){
		if(checkInstallDate(5)) {
			if (this.launchPrefs.getTimestamp("installdate") > 1524348000956L && this.interstitialAd != null) {
				this.interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, this.adExtras).build());
			}
		}
	}

	/**
	 * Pending means no releaseNotesShown_ flag is stored for the current version name. If the
	 * package lookup fails, the result is false and no notes are shown.
	 */
	private boolean isReleaseNotesPending(){
		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (!prefs.getBoolean("releaseNotesShown_" + versionName, false)) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}

		return false;
	}

	/**
	 * The shown flag is written only in the OK callback, keyed by the version name read at that
	 * moment.
	 */
	private void showReleaseNotes(){
		new MaterialDialog.Builder(this)
				.title(R.string.releasenotes_title)
				.content(R.string.releasenotes_text)
				.positiveText(R.string.general_okay)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
						try {
							String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
							// commit() writes synchronously, unlike the apply() used for
							// showNotifications in onCreate.
							prefs.edit().putBoolean("releaseNotesShown_"+ versionName, true).commit();
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
							Log.e(logTag, e.getMessage());
						}
					}
				}).show();
	}
}
