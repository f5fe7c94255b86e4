/*
 * Opens PlayerActivity for the tapped track with a JSON of its title and its path as url in the
 * "stream" extra, the form that activity parses. The playThroughSpeaker flag from this activity's
 * own intent is passed along, and the player is started with request code 2.
 */
package com.valbelio.app;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMusicPickerActivity extends com.dratara.base.SelectMusicPickerActivity {

	private static String logTag = "MusicPicker";

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MediaTrack media = tracks.get(position);

		try {
			Intent intent = new Intent(this, PlayerActivity.class);
			JSONObject streamJson = new JSONObject();
			streamJson.put("title", media.getTitle());
			streamJson.put("url", media.getPath());
			intent.putExtra("stream", streamJson.toString());
			intent.putExtra("playThroughSpeaker", getIntent().getBooleanExtra("playThroughSpeaker", false));
			startActivityForResult(intent, 2);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(logTag, e.getMessage());
		}
	}
}
