package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A "Tip" is a little message view added to an activity.
 */
public abstract class Tip {

    private static String TAG = "Tip";

    protected View view;
    protected Activity activity;
    private TextView titleView;
    private TextView messageView;
    protected Button closeButton;
    private boolean showPending;
    private Animation showAnimation;
    private Animation hideAnimation;
    private int tipHeight = 0;

    /**
     * This is static and keyed by Activity; the keys are weak, so destroyed activities are not kept
     * reachable.
     */
    private static Map<Activity, Boolean> shownActivities = new WeakHashMap<>();

    /**
     * Create a new Tip and add it to the given activity.
     * @param _activity The activity to place this tip in.
     * @param _view The view to display as this tip.
     * @param title  The title to display in the tip.
     * @param message The message to display in the tip.
     * @param closeButtonText The text inside the close button.
     * @throws TipException When the tip could not be created (the layout was not found in the activity)
     */
    public Tip(Activity _activity, View _view, String title, String message, String closeButtonText) throws TipException {
        activity = _activity;
        view = _view;
        // The margin-based positioning in onAnimationEnd casts these params to MarginLayoutParams;
        // it relies on the parent replacing them when the view is added.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This empty listener consumes clicks so they do not pass through the tip to the views
        // behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        titleView = (TextView) view.findViewById(AppResources.id.tvTitle);
        titleView.setText(title);

        //set the message text if one is given
        if (message.length() > 0) {
            messageView = (TextView) view.findViewById(AppResources.id.tvText);
            messageView.setText(message);
        }

        final Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int screenHeight = size.y;

        final ViewGroup layout = (ViewGroup)activity.findViewById(AppResources.id.layout);
        if (layout == null) {
            throw new TipException("Layout not found, skip showing the Tip!");
        }
        // The view is added last so it draws above the other children of the layout.
        layout.addView(view, layout.getChildCount());

        // attaches click listener to the close button
        closeButton = (Button) view.findViewById(AppResources.id.bClose); //not only closes the tip, but can be used to trigger another action (i.e. Rating Tip: "Not Now")
        closeButton.setText(closeButtonText);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // measure and position the tip once it has been laid out
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tipHeight = view.getMeasuredHeight();
                positionTip(screenHeight);
                // show() may be called before layout has given the tip a height; in that case it
                // waits, and this call finishes it.
                if (showPending) {
                    show();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //requires SDK min. 16
                    // The listener removes itself so measuring and positioning happen only after
                    // the first layout.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    public final View getView() {
        return view;
    }

    //positions the Tip off-screen at the bottom, creates the showAnimation and hideAnimation objects
    private void positionTip(final int screenHeight) {
        final int offsetPx;
        // When the layout fits system windows, the tip is lifted by the system bar height.
        if (((ViewGroup)activity.findViewById(AppResources.id.layout)).getFitsSystemWindows()) {
            offsetPx = getOffsetPx(activity.getResources());
        } else {
            offsetPx = 0;
        }
        // The fixed 238 px is added only for one package and does not scale with density.
        int partnerOffsetPx = 238;
        int totalOffsetPx;
        if (activity.getPackageName().equals("com.example.partnerapp")) {
            totalOffsetPx = offsetPx + partnerOffsetPx;
        } else {
            totalOffsetPx = offsetPx;
        }
        showAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, screenHeight, Animation.ABSOLUTE, screenHeight - tipHeight - totalOffsetPx
                );
        showAnimation.setDuration(1000);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.MarginLayoutParams positionParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // The final position is made permanent through the top margin, because a
                // TranslateAnimation only moves the drawing.
                positionParams.setMargins(0, screenHeight - tipHeight - totalOffsetPx, 0, 0);
                view.setLayoutParams(positionParams);

                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        hideAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, tipHeight + totalOffsetPx
        );
        hideAnimation.setDuration(1000);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tip is made GONE only once it has slid out of view.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    protected void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Show (i.e. animate into view) the Tip.
     */
    public void show() {
        shownActivities.put(activity, true);
        // While the height is 0 the tip has not been measured yet, and showAnimation is still
        // null.
        if (tipHeight == 0) {
            showPending = true;
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(showAnimation);
    }

    /**
     * Hide (i.e. animate out of view) the Tip.
     */
    public void hide() {
        view.startAnimation(hideAnimation);
        shownActivities.put(activity, false);
    }

    public static boolean isShowing(Activity activity) {
        Log.d(TAG, "isShowing(Activity activity) activity: "+activity+" showing: "+shownActivities+" count: "+shownActivities.size());
        // An activity that never showed a tip has no entry and counts as not showing.
        if (shownActivities.get(activity) == null) {
            Log.d(TAG, "isShowing(Activity activity) return false");
            return false;
        }
        return shownActivities.get(activity).booleanValue();
    }

    // manual, Android version specific offset for the system bars
    private static int getOffsetPx(Resources res) {
        // The bar height is 24 dp from API 23 and 25 dp before that, converted to px. For example,
        // at density 3.0 that is 72 px.
        return (int)((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?24:25) * res.getDisplayMetrics().density);
    }

    /**
     * This is an inner class, not a static one, so constructing it needs a Tip instance.
     */
    public class TipException extends Exception {
        public TipException(String msg) { super(msg); }
    }

}
