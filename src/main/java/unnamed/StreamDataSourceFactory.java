package unnamed;

/**
 * Builds HTTP data sources that pass stream metadata and end-of-playback events on to a
 * PlaybackListener.
 */
public class StreamDataSourceFactory extends aiw.a {
	private final String userAgent;
	private final aiz<? super ail> transferListener;
	private final int connectTimeoutMillis;
	private final int readTimeoutMillis;
	private final boolean crossProtocolRedirects;
	private final PlaybackListener playerListener;

	public StreamDataSourceFactory(String userAgent, aiz<? super ail> listener, PlaybackListener playerListener) {
		// Uses 8000 ms for both the connect and read timeouts and does not follow redirects
		// between protocols.
		this(userAgent, listener, 8000, 8000, false, playerListener);
	}

	public StreamDataSourceFactory(String userAgent, aiz<? super ail> listener, int connectTimeoutMillis,
	    int readTimeoutMillis, boolean allowCrossProtocolRedirects, PlaybackListener playerListener) {
		this.userAgent = userAgent;
		transferListener = listener;
		this.connectTimeoutMillis = connectTimeoutMillis;
		this.readTimeoutMillis = readTimeoutMillis;
		crossProtocolRedirects = allowCrossProtocolRedirects;
		this.playerListener = playerListener;
	}

	@Override
	protected aiw a(aiw.f defaultRequestProperties) {
		// Every source gets the same listener, so events from all connections reach one
		// PlaybackListener.
		HttpStreamDataSource dataSource = new HttpStreamDataSource(userAgent, null, transferListener,
		    connectTimeoutMillis, readTimeoutMillis, crossProtocolRedirects);
		dataSource.setPlaybackListener(playerListener);

		return dataSource;
	}
}
