/*
 * Counts down a snooze and, once per interval, writes the time left into a TextView as mm:ss
 * between two localized text parts.
 */
package unnamed;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SnoozeCountDownTimer extends CountDownTimer {
    private String logTag = "SnoozeCountDownTimer";
    private TextView textView;
    private Context context;

    public SnoozeCountDownTimer(Context context, long startTime, long interval, TextView textView) {
        super(startTime, interval);
        this.context = context;
        this.textView = textView;
        // The TextView becomes visible as soon as the timer is built, before start is called.
        this.textView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        // Only logs; the text keeps the value from the last tick.
        Log.d(logTag, "onFinish()");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
        // Whole minutes are subtracted first. For example, 125000 ms gives 2 minutes and 125 - 120
        // = 5 seconds, shown as 02:05; 100 minutes or more shows three digits.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 60L * minutes;
        String newM = (minutes>=10L) ? String.valueOf(minutes) : "0"+String.valueOf(minutes);
        String newS = (seconds>=10L) ? String.valueOf(seconds) : "0"+String.valueOf(seconds);
        String hms = newM+":"+newS;

        this.textView.setText(context.getString(AppResources.string.alarmActivity_snoozetimer_part1)+hms+" "+context.getString(AppResources.string.alarmActivity_snoozetimer_part2));
    }
}
