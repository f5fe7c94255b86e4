/*
 * Base for list screens. onCreateView inflates the subclass layout and sets up a vertical
 * RecyclerView with a divider plus a hidden empty-text view; onActivityCreated then asks the
 * subclass to load its data. Paginated subclasses get onListReady during setupViews, before
 * loadData runs. When a child activity started with request code 1 returns RESULT_OK, the host
 * activity finishes with the same result data.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseListFragment extends FragmentBase {
    protected View rootView;
    protected TextView emptyView;
    public RecyclerView recyclerView;

    protected SharedPreferences prefs;

    protected abstract void loadData();
    public abstract int getLayoutId();
    protected abstract void onListReady();
    protected abstract boolean isPaginated();


    /**
     * Returns null unless a subclass overrides it; the result is handed to list adapters as their
     * click listener.
     */
    protected ItemListener createItemListener() {
        return null;
    }

    protected void setupViews() {
        // The host activity must be a BaseActivity whose onCreate has run, or this cast or the
        // prefs read fails.
        prefs = ((BaseActivity)getActivity()).prefs;

        emptyView = (TextView) rootView.findViewById(AppResources.id.emptyElement);
        emptyView.setVisibility(View.GONE);

        recyclerView = (RecyclerView) rootView.findViewById(AppResources.id.listView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        // Activity.getDrawable exists only from API 21; older devices use the deprecated Resources
        // call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            itemDecoration.setDrawable(getActivity().getDrawable(AppResources.drawable.line_divider));
        } else {
            //noinspection deprecation
            itemDecoration.setDrawable(getResources().getDrawable(AppResources.drawable.line_divider));
        }
        recyclerView.addItemDecoration(itemDecoration);

        if(isPaginated()) onListReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and results are ignored.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
