package unnamed;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds one NetworkStateViewModel per invalidation and publishes the newest one through
 * sourceHolder.
 */
public class StreamViewModel extends DataSource.Factory<Long, JSONObject> {

    private String streamName;
    private MutableValue<NetworkStateViewModel> sourceHolder;
    private Context context;

    public StreamViewModel(String streamName, Context context) {
        this.streamName = streamName;
        this.context = context;
        this.sourceHolder = new MutableValue<>();
    }

    @Override
    public DataSource<Long, JSONObject> create() {
        NetworkStateViewModel source = new NetworkStateViewModel(streamName, context);
        // Published so observers can follow the load states of the source now in use.
        sourceHolder.setValue(source);
        return source;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
        // Invalidating the current source makes the paging library call create() again, which
        // picks up the new name.
        sourceHolder.getValue().invalidate();
    }

    public MutableValue<NetworkStateViewModel> getSourceHolder() {
        return sourceHolder;
    }
}
