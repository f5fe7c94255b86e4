/*
 * Feeds a RecyclerView with countries given as JSONObjects, inflating the layout passed in for
 * each row and leaving the filling to CountryViewHolder.bind.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;

public class CountryListAdapter extends RecyclerView.Adapter<CountryViewHolder> {
    private static String logTag = "CountryListAdapter";

    private final List<JSONObject> countries;

    private Context context;
    private int layoutRes;

    public CountryListAdapter(Context context, int layoutRes, List<JSONObject> countries) {
        // The caller's list is kept by reference, so changes to it show up only after the caller
        // notifies this adapter.
        this.countries = countries;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View countryView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new CountryViewHolder(this.context, countryView);
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {
        holder.bind(countries.get(position));
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

}
