/*
 * Callbacks for stream metadata text and the end of playback, implemented by
 * MediaPlayerController.
 */
package unnamed;

public interface PlaybackListener {
	void onMetadataReceived(String metaInfoString);
	void onPlaybackEnded();
}
