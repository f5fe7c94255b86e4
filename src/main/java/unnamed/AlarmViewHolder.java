/*
 * Binds one alarm, held as a JSONObject, to a list row and handles taps on the row and on its
 * switch. bind fills the title, the time and weekday line and the skipped marker from the JSON,
 * then attaches the switch listener. Tapping the row opens an alarm editor with the alarm and its
 * adapter position. Flipping the switch by hand stores the change through AlarmScheduler. The
 * context must be an Activity for clicks and an AlarmListActivity for the switch, because both
 * paths cast it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dratara.base.AlarmListActivity;
import com.valbelio.app.AddAlarmActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,RetryListener {

    private static String TAG = "AlarmListHolder";
    private final TextView nameView;
    private final TextView weekdaysView;
    private final TextView skippedView;
    private Context context;
    /**
     * Set by bind. onClick does nothing while it is null, and onCheckedChanged writes the new
     * enabled flag back into it.
     */
    private JSONObject alarm;
    private final SwitchCompat activeSwitch;

    public AlarmViewHolder(Context context, View itemView) {
        super(itemView);

        this.context = context;

        nameView = (TextView) itemView.findViewById(R.id.tvName);
        weekdaysView = (TextView) itemView.findViewById(R.id.tvWeekdays);
        skippedView = (TextView) itemView.findViewById(R.id.tvSkippedAlarm);
        activeSwitch = (SwitchCompat) itemView.findViewById(R.id.swActive);
        itemView.setOnClickListener(this);
    }

    /**
     * Rows are recycled, so bind resets each view it owns: weekdaysView is cleared first, and
     * skippedView is shown or hidden on every successful pass.
     */
    public void bind(JSONObject alarm) {
        this.alarm = alarm;
        weekdaysView.setText("");
        try {
            // With a name, the name becomes the title and the formatted time becomes the prefix of
            // the weekday line, as "<time> - <days>". With an empty name, the time itself is the
            // title.
            if(alarm.getString("name").length() > 0) {
                nameView.setText(alarm.getString("name"));
                weekdaysView.setText(AlarmScheduler.formatTime(context, alarm.getString("time")) + " - ");
            } else {
               nameView.setText(AlarmScheduler.formatTime(context, alarm.getString("time")));
            }
            activeSwitch.setChecked(alarm.getBoolean("enabled"));

            String daysText = "";

            // An alarm with no repeat key counts as repeating and must then have a weekdays array.
            // Only an explicit repeat false shows the fire-once text.
            if(alarm.has("repeat") && alarm.getBoolean("repeat") == false) {
                daysText = context.getString(R.string.alarmlistFireOnce);
            }
            else {
                String[] daysStrArray  = context.getResources().getStringArray(R.array.weekdays_array);

                // Example: weekdays [false,true,false,true] joins entries 1 and 3 of
                // weekdays_array with ", ".
                JSONArray days = alarm.getJSONArray("weekdays");
                for (int i = 0; i < days.length(); i++) {
                    if(days.getBoolean(i)) {
                        if (daysText != ""){
                            daysText += ", ";
                        }
                        // Index i of the JSON array picks entry i of weekdays_array, so the
                        // resource array needs at least as many entries as the JSON array.
                        daysText += daysStrArray[i];
                    }
                }
            }

            // Only the presence of skipUntil matters here; its value is not read.
            if(alarm.has("skipUntil")) {
                skippedView.setVisibility(View.VISIBLE);
                skippedView.setText(context.getString(R.string.alarmListActivity_skipAlarm));
            }
            else {
                skippedView.setVisibility(View.GONE);
            }

            // Appends to the time prefix set in the name branch, or to the empty text set at the
            // top of bind.
            weekdaysView.setText(weekdaysView.getText() + daysText);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Attached last. On a recycled row the previous listener is still in place when setChecked
        // runs, so onCheckedChanged depends on isPressed to ignore that programmatic change.
        activeSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {

        // Nothing happens before bind has stored an alarm.
        if(alarm != null) {

            Intent detailIntent;

            // Two package names get their own editor class, loaded by reflection. If that class is
            // missing, com.valbelio.app.AddAlarmActivity is used.
            if(context.getPackageName().equals("com.valbelio.app")) {

                try {
                    Class clazz = Class.forName("com.valbelio.app.AddAlarmActivity");
                    detailIntent = new Intent(context, clazz);
                }
                catch(ClassNotFoundException e) {
                    e.printStackTrace();
                    detailIntent = new Intent(context, AddAlarmActivity.class);
                }
            }
            else if(context.getPackageName().equals("eu.shiwa.sunrisealarm")) {
                try {
                    Class clazz = Class.forName("eu.shiwa.sunrisealarm.AddAlarmActivity");
                    detailIntent = new Intent(context, clazz);
                }
                catch(ClassNotFoundException e) {
                    e.printStackTrace();
                    detailIntent = new Intent(context, AddAlarmActivity.class);
                }
            }
            else {
                detailIntent = new Intent(context, AddAlarmActivity.class);
            }
            // The editor gets the row's adapter position and the alarm as JSON text, and it is
            // started for a result with request code 1.
            detailIntent.putExtra("alarmpos", this.getAdapterPosition());
            detailIntent.putExtra("alarm", alarm.toString());
            ((Activity) context).startActivityForResult(detailIntent, 1);
            ((Activity) context).overridePendingTransition(R.anim.right_in_animation, R.anim.left_out_animation);
        }
    }

    /**
     * Greys the row; onItemClear sets it back to transparent.
     */
    @Override
    public void onItemSelected() {
        itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
        itemView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView,
                                  boolean isChecked)
    {
        // isPressed separates a toggle by the user from setChecked calls made in bind.
        if(buttonView.isPressed()) {
            AlarmListActivity activity = (AlarmListActivity)this.context;
            try {
                // Saves the change by adapter position in the preferences, then syncs settings and
                // shows the next-alarm toast, and only then updates the in-memory JSON. If any
                // step throws, the local alarm keeps its old enabled value while the switch shows
                // the new one.
                AlarmScheduler.setAlarmEnabled(activity.getApplicationContext(),activity.getPrefs(),this.getAdapterPosition(), isChecked);
                activity.syncSettings();
                AlarmScheduler.showNextAlarmToast(activity.getPrefs(), activity);
                alarm.put("enabled", isChecked);
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
            }
        }
    }
}
