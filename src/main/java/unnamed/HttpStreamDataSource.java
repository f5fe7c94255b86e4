package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.base.Predicate;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HttpDataSource that asks the server for ICY (shoutcast) metadata, strips the metadata blocks
 * out of the audio it returns and reports the stream title and the end of the stream to a
 * PlaybackListener. The HTTP work is done by a wrapped DefaultHttpDataSource.
 */
public class HttpStreamDataSource implements HttpDataSource {
	private static final String METADATA_INTERVAL_HEADER = "icy-metaint";
	/**
	 * Lazy matching stops at the first "';", so a title containing that sequence is cut there.
	 * DOTALL lets a title span line breaks.
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);
	private final DefaultHttpDataSource dataSource;
	private PlaybackListener playbackListener;
	// Audio bytes between two metadata blocks, 0 when the server sends no metadata.
	private int metadataInterval;
	private int bytesUntilMetadata;

	public HttpStreamDataSource(String userAgent, Predicate<String> contentTypePredicate, TransferListener listener,
	    int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
		dataSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent)
			.setContentTypePredicate(contentTypePredicate).setTransferListener(listener)
			.setConnectTimeoutMs(connectTimeoutMillis).setReadTimeoutMs(readTimeoutMillis)
			.setAllowCrossProtocolRedirects(allowCrossProtocolRedirects).createDataSource();
	}

	public void setPlaybackListener(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;
	}

	@Override
	public long open(DataSpec dataSpec) throws HttpDataSourceException {
		// The header has to be set before open, since open sends the request.
		dataSource.setRequestProperty("Icy-MetaData", "1");
		long length = dataSource.open(dataSpec);
		// The interval is reset first, so a server without icy-metaint gets plain pass-through
		// with no stripping.
		metadataInterval = 0;
		for (Map.Entry<String, List<String>> header : dataSource.getResponseHeaders().entrySet()) {
			if (METADATA_INTERVAL_HEADER.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
				metadataInterval = Integer.parseInt(header.getValue().get(0).trim());
			}
		}
		// The first metadata block follows the first metadataInterval audio bytes.
		bytesUntilMetadata = metadataInterval;
		// With metadata in between, the length of the audio alone is unknown.
		return metadataInterval > 0 ? C.LENGTH_UNSET : length;
	}

	@Override
	public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
		// At a block boundary, the block is consumed before any more audio is read.
		if (metadataInterval > 0 && bytesUntilMetadata == 0) {
			if (!readMetadata()) {
				return endOfInput();
			}
			bytesUntilMetadata = metadataInterval;
		}
		// Reads are capped at the bytes left before the next block, so audio and metadata never
		// mix in one read. For example, with 10 bytes left and readLength 4096, at most 10 bytes
		// are read.
		int read = dataSource.read(buffer, offset,
			metadataInterval > 0 ? Math.min(readLength, bytesUntilMetadata) : readLength);
		if (read == C.RESULT_END_OF_INPUT) {
			// The end of the stream is reported to the listener once it reaches the player.
			return endOfInput();
		}
		if (metadataInterval > 0) {
			bytesUntilMetadata -= read;
		}
		return read;
	}

	// A metadata block is one length byte (in units of 16 bytes) followed by text like
	// StreamTitle='Artist - Title';StreamUrl='';
	private boolean readMetadata() throws HttpDataSourceException {
		byte[] lengthByte = new byte[1];
		if (!readFully(lengthByte)) {
			return false;
		}
		// The & 0xFF undoes Java's signed byte. A length byte of 255 gives 4080 bytes. A length
		// byte of 0 gives an empty block, which carries no title.
		byte[] metadata = new byte[(lengthByte[0] & 0xFF) * 16];
		if (!readFully(metadata)) {
			return false;
		}
		Matcher matcher = STREAM_TITLE.matcher(new String(metadata, Charset.forName("UTF-8")));
		// Blocks without a StreamTitle are consumed silently.
		if (matcher.find() && playbackListener != null) {
			playbackListener.onMetadataReceived(matcher.group(1));
		}
		return true;
	}

	private boolean readFully(byte[] target) throws HttpDataSourceException {
		int done = 0;
		// A read may return fewer bytes than asked, hence the loop. The input ending mid-block is
		// treated as the end of the stream.
		while (done < target.length) {
			int read = dataSource.read(target, done, target.length - done);
			if (read == C.RESULT_END_OF_INPUT) {
				return false;
			}
			done += read;
		}
		return true;
	}

	private int endOfInput() {
		if (playbackListener != null) {
			playbackListener.onPlaybackEnded();
		}
		return C.RESULT_END_OF_INPUT;
	}

	@Override
	public Uri getUri() {
		return dataSource.getUri();
	}

	// The metadata interval is hidden, since this source already took the metadata out.
	@Override
	public Map<String, List<String>> getResponseHeaders() {
		// The removal works on a copy, so the wrapped source's headers stay as they are. Keys are
		// matched without regard to case, as in open.
		Map<String, List<String>> headers = new HashMap<>(dataSource.getResponseHeaders());
		for (String key : dataSource.getResponseHeaders().keySet()) {
			if (METADATA_INTERVAL_HEADER.equalsIgnoreCase(key)) {
				headers.remove(key);
			}
		}
		return headers;
	}

	@Override
	public void close() throws HttpDataSourceException {
		// Clearing the interval stops a later read from expecting metadata before the next open.
		metadataInterval = 0;
		dataSource.close();
	}

	@Override
	public void addTransferListener(TransferListener transferListener) {
		dataSource.addTransferListener(transferListener);
	}

	@Override
	public void setRequestProperty(String name, String value) {
		dataSource.setRequestProperty(name, value);
	}

	@Override
	public void clearRequestProperty(String name) {
		dataSource.clearRequestProperty(name);
	}

	@Override
	public void clearAllRequestProperties() {
		dataSource.clearAllRequestProperties();
	}

	@Override
	public int getResponseCode() {
		return dataSource.getResponseCode();
	}
}
