/*
 * Footer row for the paged stream list that shows a LoadState. The progress spinner appears only
 * for LOADING and the error text only for FAILED; every other state, including null, hides both.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class NetworkStateViewHolder extends RecyclerView.ViewHolder  {

    private final TextView errorView;
    private final ProgressBar progressBar;
    private static String TAG = "NetworkStateItemViewHolder";

    private Context context;

    public NetworkStateViewHolder(Context context,
                              View v) {
        super(v);
        this.context = context;
        errorView = (TextView) v.findViewById(R.id.error_msg);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
    }

    /**
     * Both views are set on every call, so a recycled row never keeps an earlier spinner or
     * message.
     */
    public void bind(NetworkStateViewModel.LoadState state) {

        if(state != null && state == NetworkStateViewModel.LoadState.LOADING) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.GONE);
        }
        if(state != null && state == NetworkStateViewModel.LoadState.FAILED) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(context.getString(R.string.selectStreamOverviewActivity_loading_error));
        }
        else {
            errorView.setVisibility(View.GONE);
        }
    }

}
