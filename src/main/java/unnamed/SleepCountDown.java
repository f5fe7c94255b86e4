package unnamed;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

/**
 * Countdown for the sleep timer
 */

public abstract class SleepCountDown extends CountDownTimer {

    private static String TAG = "SleepCountDownTimer";

    private Activity activity;
    private TextView infoView;
    /**
     * This starts at the full duration so formatInfoText gives a full value before the first tick
     * arrives.
     */
    public long millisUntilFinished;
    private String streamName;

    public SleepCountDown(Activity activity, long millisInFuture, long countDownInterval, TextView infoView, String streamName) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.infoView = infoView;
        this.millisUntilFinished = millisInFuture;
        this.streamName = streamName;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.millisUntilFinished = millisUntilFinished;
        infoView.setText(formatInfoText());
    }

    //formats a localized message including the minutes remaining and the name of the radio stream
    public String formatInfoText() {
        // Started minutes count as whole ones, so 119999 ms shows as 2 minutes and the last
        // minute before finishing shows 1.
        String minutes = String.format("%d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished + 59999));
        // The localized string must contain the literal placeholders %MINUTES% and %STREAMNAME%;
        // any placeholder missing from the string is simply not filled.
        return activity.getString(AppResources.string.mainActivity_sleeptimer_infotext).replace("%MINUTES%", minutes).replace("%STREAMNAME%",streamName);
    }
}
