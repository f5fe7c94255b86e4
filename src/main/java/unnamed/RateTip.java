/*
 * Runs a two-step rating prompt shown as a tip. The first tap on either button records whether the
 * user likes the app, and refresh swaps the title and button texts to match. The next tap on the
 * action button opens the store page or a feedback email chooser, while the close button hides the
 * tip. Every tap goes through onClick, which only updates choice, and refresh then acts on the new
 * value.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Show a tip to rate the app
 */

public class RateTip extends ActionTip {

    /**
     * States of the prompt: NO_CHOICE before any answer, LOVE_IT and COULD_BE_BETTER after the
     * first tap, RATE, SEND_FEEDBACK and NOT_NOW after the second.
     */
    enum RateChoice {NO_CHOICE, LOVE_IT, COULD_BE_BETTER, RATE, SEND_FEEDBACK, NOT_NOW}

    private RateChoice choice = RateChoice.NO_CHOICE;

    public RateTip(Activity activity) throws Tip.TipException {
        // The layout is inflated without a parent. The empty message makes Tip leave the layout's
        // message text unchanged.
        super(
                activity,
                (((LayoutInflater) activity.getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(AppResources.layout.tip_rate, null)),
                activity.getString(AppResources.string.rateTip_title1),
                "",
                activity.getString(AppResources.string.rateTip_leftbtn1),
                activity.getString(AppResources.string.rateTip_rightbtn1)
        );
        // This replaces the hide listener that Tip set on the close button. A first tap on close
        // then counts as COULD_BE_BETTER instead of hiding the tip.
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (choice == RateChoice.NO_CHOICE) {
            // For example, with no answer yet, tapping the close button ("could be better") gives
            // COULD_BE_BETTER, and the texts switch to the third set.
            choice = (view == actionButton ? RateChoice.LOVE_IT : RateChoice.COULD_BE_BETTER);
        } else {
            if (view == closeButton) {
                choice = RateChoice.NOT_NOW;
            } else {
                // After the first answer the action button leads on from it, LOVE_IT (or RATE
                // again) to RATE and COULD_BE_BETTER to SEND_FEEDBACK; the close button always
                // means NOT_NOW.
                choice = (choice == RateChoice.LOVE_IT || choice == RateChoice.RATE ? RateChoice.RATE : RateChoice.SEND_FEEDBACK);
            }
        }
        // RATE and SEND_FEEDBACK leave the tip visible, so another action tap repeats the same
        // intent.
        refresh();
    }

    private void refresh() {
        if (choice == RateChoice.LOVE_IT) {
            setTitle(activity.getString(AppResources.string.rateTip_title2));
            actionButton.setText(activity.getString(AppResources.string.rateTip_leftbtn2));
            closeButton.setText(activity.getString(AppResources.string.rateTip_rightbtn2));
        } else if (choice == RateChoice.COULD_BE_BETTER) {
            setTitle(activity.getString(AppResources.string.rateTip_title3));
            actionButton.setText(activity.getString(AppResources.string.rateTip_leftbtn3));
            closeButton.setText(activity.getString(AppResources.string.rateTip_rightbtn3));
        } else if (choice == RateChoice.NOT_NOW) {
            // Tip.hide slides the tip out and marks it as no longer showing for this activity.
            hide();
        } else if (choice == RateChoice.RATE) {
            rateApp();
        } else if (choice == RateChoice.SEND_FEEDBACK) {
            sendFeedback();
        }
    }

    private void rateApp() {
        // This needs an app that handles market URIs; without one nothing opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendFeedback() {
        // The subject is the app name followed by " (Android): Feedback", and the body is empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "info@streamapp.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(AppResources.string.app_name)+" (Android): Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        activity.startActivity(Intent.createChooser(intent, activity.getString(AppResources.string.rateTip_sendEmail)));
    }
}
