/*
 * Receives MediaPlayerController's events: stream start, playlist end, metadata, state changes,
 * and errors, where the exception may be null.
 */
package unnamed;

import com.dratara.base.player.PlayerService;

public interface PlayerCallback {
    void onStreamStarted(String streamUrl);
    void onPlaylistEnded();
    void onMetadataUpdated(String metaInfoString);
    void onStateChanged(PlayerService.PlayerState playerState);
    PlayerService.PlayerError reportPlayerError(Exception exception);
}
