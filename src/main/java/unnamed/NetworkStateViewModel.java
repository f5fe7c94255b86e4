/*
 * Despite its name, a Paging PageKeyedDataSource that loads stream JSON objects page by page from
 * a remote API through Volley. Pages are keyed by start offset: loadInitial requests offset 0 and
 * loadAfter requests the given key, each asking for PAGE_SIZE items and passing the next offset to
 * the callback. Progress is published through two LiveData objects, one for the first page and one
 * for later pages. loadBefore does nothing, so paging only moves forward.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.PageKeyedDataSource;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateViewModel extends PageKeyedDataSource<Long, JSONObject> {

    private static String TAG = "StreamDataSource";

    /**
     * Public and not final, so it can be changed at runtime. It sets both the request limit and
     * the step between page keys.
     */
    public static long PAGE_SIZE = 20;

    private RequestQueue requestQueue;
    /**
     * Appended after the API base and followed by "&start=", so it must already contain a query.
     * For example, "search?q=x" with key 20 ends in "search?q=x&start=20&limit=20".
     */
    private String baseUrl;
    private MutableLiveData<LoadState> initialState;
    private MutableLiveData<LoadState> afterState;

    /**
     * Never calls the callback, and loadInitial passes null as the previous key, so no earlier
     * page is ever requested.
     */
    @Override
    public void loadBefore(PageKeyedDataSource.LoadParams<Long> params,
                           PageKeyedDataSource.LoadCallback<Long, JSONObject> callback) {
        // ignored
    }

    @Override
    public void loadAfter(PageKeyedDataSource.LoadParams<Long> params,
                          PageKeyedDataSource.LoadCallback<Long, JSONObject> callback) {
        // Uses postValue because paging calls this off the main thread. The response listeners use
        // setValue because Volley delivers responses on the main thread.
        afterState.postValue(LoadState.LOADING);
        String url = "https://api.streamhost.example/api/" + baseUrl + "&start=" + params.key + "&limit=" + PAGE_SIZE;
        Log.d(TAG, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {

                        try {
                            String status = json.getString("type");
                            // Any other "type" never calls the callback and leaves the state at
                            // LOADING. A JSONException reports FAILED.
                            if("success".equals(status)) {
                                JSONArray streams = json.getJSONObject("params").getJSONArray("streams");
                                Log.d(TAG, "streams: " + streams);
                                List<JSONObject> items = new ArrayList<>();
                                for(int i = 0; i < streams.length(); i++) {
                                    items.add(streams.getJSONObject(i));
                                }
                                // The next key is this offset plus PAGE_SIZE (20 becomes 40), no
                                // matter how many items came back. An empty page gives
                                // END_IS_REACHED.
                                callback.onResult(items, params.key + PAGE_SIZE);
                                afterState.setValue(items.size() > 0 ? LoadState.LOADED : LoadState.END_IS_REACHED);
                            }
                        } catch (JSONException ex){
                            ex.printStackTrace();
                            afterState.setValue(LoadState.FAILED);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors report FAILED without calling the callback.
                        afterState.setValue(LoadState.FAILED);
                    }
                }
        );
        // Every request from this source shares TAG, so the queue can cancel them as a group.
        req.setTag(TAG);
        requestQueue.add(req);
    }

    @Override
    public void loadInitial(PageKeyedDataSource.LoadInitialParams<Long> params,
                            PageKeyedDataSource.LoadInitialCallback<Long, JSONObject> callback) {
        initialState.postValue(LoadState.LOADING);

        Log.d(TAG, "loadinitial baseurl: " + baseUrl);
        String url = "https://api.streamhost.example/api/" + baseUrl + "&start=0&limit=" + PAGE_SIZE;
        Log.d(TAG, url);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            String status = json.getString("type");
                            // As in loadAfter, any other type leaves the initial state at LOADING.
                            if("success".equals(status)) {
                                JSONArray streams = json.getJSONObject("params").getJSONArray("streams");
                                Log.d(TAG, "streams: " + streams);
                                List<JSONObject> items = new ArrayList<>();
                                for(int i = 0; i < streams.length(); i++) {
                                    items.add(streams.getJSONObject(i));
                                }
                                    // Null previous key and PAGE_SIZE as next key, so the first
                                    // loadAfter starts at offset 20.
                                    callback.onResult(items, null, PAGE_SIZE);
                                    if(items.size() > 0) {
                                        initialState.setValue(LoadState.LOADED);
                                    }
                                    else {
                                        // An empty first page is NO_RESULTS, which sets it apart
                                        // from END_IS_REACHED on later pages.
                                        initialState.setValue(LoadState.NO_RESULTS);
                                    }
                            }
                        } catch (JSONException ex){
                            ex.printStackTrace();
                            initialState.setValue(LoadState.FAILED);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        initialState.setValue(LoadState.FAILED);
                    }
                }
        );
        req.setTag(TAG);
        requestQueue.add(req);
    }

    public MutableLiveData<LoadState> getInitialLoadState() {
        return initialState;
    }

    public MutableLiveData<LoadState> getNetworkState() {
        return afterState;
    }

    public NetworkStateViewModel(String baseUrl, Context context) {
        this.baseUrl = baseUrl;
        this.initialState = new MutableLiveData<>();
        this.afterState= new MutableLiveData<>();
        // Each source builds its own Volley request queue from the given context.
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * LOADED marks a non-empty page. NO_RESULTS is only used for the first page and END_IS_REACHED
     * only for later ones.
     */
    public enum LoadState {
        LOADING, LOADED, NO_RESULTS, END_IS_REACHED, FAILED
    }
}
