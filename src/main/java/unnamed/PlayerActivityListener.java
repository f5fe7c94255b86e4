/*
 * Extends PlayerCallback with playback commands: play from a JSON object and stream URLs with a
 * volume and speaker routing, toggle auto-play, and stop. It can also start or resume a player
 * activity with an icon, a title, text and a foreground action.
 */
package unnamed;

import com.dratara.base.player.PlayerActivity;

import org.json.JSONObject;

public interface PlayerActivityListener extends PlayerCallback {
	void playFromJson(JSONObject jsonObject, String[] streamUrls, float volume, boolean playThroughSpeaker);
	void setAutoPlay(boolean autoPlay);
	void stopPlayback();
	void resumePlayerActivity(PlayerActivity playerActivity, int smallIcon, String contentTitle,
	                          String contentText, StartForegroundCommand.ForegroundAction foregroundAction);
	void startPlayerActivity(PlayerActivity playerActivity, int smallIcon, String contentTitle,
	                         String contentText, StartForegroundCommand.ForegroundAction foregroundAction);
}
