/*
 * Backs a RecyclerView of alarms stored as JSONObjects and applies drag and swipe gestures to both
 * the stored alarms and the rows on screen. Rows use the layout passed in and are filled by
 * AlarmViewHolder. The list is kept by reference, so its order must match the stored alarms,
 * because both are addressed by the same positions. Each gesture changes the stored alarms through
 * AlarmScheduler first, and only then the list and the view.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.AlarmListActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmViewHolder> implements ItemTouchAdapter {
    private static String logTag = "AlarmListAdapter";

    private final List<JSONObject> alarms;

    private Context context;
    private int layoutRes;

    public AlarmListAdapter(Context context, int layoutRes, List<JSONObject> alarms) {
        this.alarms = alarms;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View alarmView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new AlarmViewHolder(this.context, alarmView);
    }

    @Override
    public void onBindViewHolder(AlarmViewHolder holder, int position) {
        holder.bind(alarms.get(position));
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The context must be an AlarmListActivity, since its preferences hold the stored alarms;
        // any other context fails this cast.
        AlarmListActivity alarmListActivity = (AlarmListActivity)this.context;
        try {
            // The stored order changes first. If that throws JSONException, the list and view stay
            // as they were, yet true is still returned.
            AlarmScheduler.moveAlarm(alarmListActivity.getPrefs(), fromPosition, toPosition);
            Collections.swap(alarms, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        AlarmListActivity alarmListActivity = (AlarmListActivity)this.context;

        try {
            AlarmScheduler.removeAlarm(this.context, alarmListActivity.getPrefs(), position);
            alarmListActivity.updateFooter();
            alarmListActivity.syncSettings();
            AlarmScheduler.showNextAlarmToast(alarmListActivity.getPrefs(), this.context);

            // The row leaves the list only after the stored alarm is removed and the footer,
            // schedule and toast are updated, so a JSONException at any of those steps keeps the
            // row on screen.
            alarms.remove(position);
            notifyItemRemoved(position);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage());
        }
    }

}
