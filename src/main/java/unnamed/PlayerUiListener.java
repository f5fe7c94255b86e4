/*
 * Declares UI-facing callbacks for player state, errors, title and URL changes, and stopped
 * playback.
 */
package unnamed;

import com.dratara.base.player.PlayerService;

public interface PlayerUiListener {
    void onStateChanged(PlayerService.PlayerState playerState);
    void onError(PlayerService.PlayerError playerError);
    void onTitleChanged(String title);
    void onUrlChanged(String url);
    void onPlaybackStopped();
}
