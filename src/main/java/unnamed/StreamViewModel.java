/*
 * Despite its name, a Paging DataSource.Factory that builds a NetworkStateViewModel for the
 * current stream query and publishes each new source through LiveData. fetchStreams replaces the
 * query and invalidates the current source, which makes paging call create again with the new
 * query.
 */
package unnamed;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import org.json.JSONObject;

public class StreamViewModel extends DataSource.Factory<Long, JSONObject> {

    private String streamName;
    private MutableLiveData<NetworkStateViewModel> sourceHolder;
    private Context context;

    public StreamViewModel(String streamName, Context context) {
        this.streamName = streamName;
        this.context = context;
        this.sourceHolder = new MutableLiveData<>();
    }

    @Override
    public DataSource<Long, JSONObject> create() {
        NetworkStateViewModel source = new NetworkStateViewModel(streamName, context);
        // Uses postValue because create may run off the main thread, so getValue called right
        // afterwards can still return the previous source.
        sourceHolder.postValue(source);
        return source;
    }

    public void fetchStreams(String streamName) {
        this.streamName = streamName;
        // Throws NullPointerException if no source has been published yet, that is, before create
        // has run or before its postValue has taken effect.
        sourceHolder.getValue().invalidate();
    }

    public MutableLiveData<NetworkStateViewModel> getDataSource() {
        return sourceHolder;
    }
}
