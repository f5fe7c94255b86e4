/*
 * Overrides taps on three rows of the base info list: position 1 opens the privacy policy URL in a
 * browser, 2 opens the consent settings, and 4 calls exportFiles. Every other position goes to the
 * base handler.
 */
package com.valbelio.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.dratara.base.gdpr.ConsentSettingsActivity;

public class InfoActivity extends com.dratara.base.InfoActivity {
	private static String logTag = "InfoActivity";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if(position == 1){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
			this.startActivity(browserIntent);
		}else if(position == 2){
			startActivity(new Intent(this, ConsentSettingsActivity.class));
		}else if(position == 4){
			exportFiles();
		}else {
			super.onItemClick(parent, view, position, id);
		}
	}
}
