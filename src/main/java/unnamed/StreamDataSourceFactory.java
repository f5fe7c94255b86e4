/*
 * Builds HttpStreamDataSource instances that share one user agent, transfer listener, pair of
 * timeouts and redirect setting, and hands each one the PlaybackListener. MediaPlayerController
 * passes itself as that listener, so metadata from each stream reaches the controller.
 */
package unnamed;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

public class StreamDataSourceFactory extends HttpDataSource.BaseFactory {
	private final String userAgent;
	private final TransferListener transferListener;
	private final int connectTimeoutMillis;
	private final int readTimeoutMillis;
	private final boolean crossProtocolRedirects;
	private final PlaybackListener playerListener;

	public StreamDataSourceFactory(String userAgent, TransferListener listener, PlaybackListener playerListener) {
		// Defaults to 8000 ms for both the connect and read timeouts, with redirects between HTTP
		// and HTTPS not followed.
		this(userAgent, listener, 8000, 8000, false, playerListener);
	}

	public StreamDataSourceFactory(String userAgent, TransferListener listener, int connectTimeoutMillis,
	    int readTimeoutMillis, boolean allowCrossProtocolRedirects, PlaybackListener playerListener) {
		this.userAgent = userAgent;
		transferListener = listener;
		this.connectTimeoutMillis = connectTimeoutMillis;
		this.readTimeoutMillis = readTimeoutMillis;
		crossProtocolRedirects = allowCrossProtocolRedirects;
		this.playerListener = playerListener;
	}

	@Override
	protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
		HttpStreamDataSource dataSource = new HttpStreamDataSource(userAgent, null, transferListener,
		    connectTimeoutMillis, readTimeoutMillis, crossProtocolRedirects);
		dataSource.setPlaybackListener(playerListener);

		return dataSource;
	}
}
