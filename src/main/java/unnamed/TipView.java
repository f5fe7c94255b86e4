package unnamed;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The bar with two buttons that is shown on tips for user interaction.
 */
public class TipView implements View.OnTouchListener {

    protected View view;
    protected TextView titleLabel;
    protected Button leftButton;
    protected ImageView leftIcon;
    protected Button rightButton;
    protected ImageView rightIcon;
    protected ImageView extraIcon;

    /**
     * This is a public static field, so changing it affects every user.
     */
    public static int iconSize = 24;

    /**
     * Create a new TipView on a container view.
     * @param container The container holding the toolbar views.
     * @param title The title to show.
     */
    public TipView(View container, String title) {
        this(container, title, null, null);
    }

    /**
     * Create a new TipView on a container view and bind button actions to the given callbacks.
     * @param container The container holding the toolbar views.
     * @param title The title to show.
     * @param leftAction The action for the left button.
     * @param rightAction The action for the right button.
     */
    public TipView(View container, String title, TipAction leftAction, TipAction rightAction) {
        this.view = container;

        // The container must provide all of these IDs; a missing one causes a null dereference
        // below.
        titleLabel = (TextView)view.findViewById(AppResources.id.tvLabel);
        titleLabel.setText(title);

        //cache buttons from layout
        leftButton = (Button)view.findViewById(AppResources.id.bLeft);
        leftIcon = (ImageView)view.findViewById(AppResources.id.bIconLeft);
        rightButton = (Button)view.findViewById(AppResources.id.bRight);
        rightIcon = (ImageView)view.findViewById(AppResources.id.bIconRight);
        extraIcon = (ImageView)view.findViewById(AppResources.id.bIconRight2);
        extraIcon.setVisibility(View.GONE);

        //add actions
        if (leftAction == null) {
            leftButton.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
        } else {
            bindAction(leftAction, leftButton, leftIcon);
        }
        if (rightAction == null) {
            rightButton.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        } else {
            bindAction(rightAction, rightButton, rightIcon);
        }
    }

    /**
     * Add the possibility to bind a third action
     * @param draw The image for the extra icon.
     * @param action The action to bind to an onClick event.
     */
    public void setExtraIcon(Drawable draw, View.OnClickListener action) {
        extraIcon.setImageDrawable(draw);
        extraIcon.setVisibility(View.VISIBLE);
        extraIcon.setOnClickListener(action);
    }

    /**
     * Binds the click event for a button with an action.
     * @param action The action to perform when the button is clicked.
     * @param button The button that will be used.
     * @param icon The image that is shown.
     */
    private void bindAction(final TipAction action, Button button, ImageView icon) {
        // A TipAction with a null callback still gets a listener here and throws only when
        // clicked.
        if (action.getText() != null) {
            button.setText(action.getText());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.getAction().perform();
                }
            });
        } else {
            // The button and icon are hidden independently, so an action can show only text, only
            // an icon, or both.
            button.setVisibility(View.GONE);
        }

        if (action.getIcon() != null) {
            icon.setImageDrawable(action.getIcon());
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action.getAction().perform();
                }
            });
        } else {
            icon.setVisibility(View.GONE);
        }

        // The touch listeners are attached even to hidden views, so both parts highlight together.
        button.setOnTouchListener(this);
        icon.setOnTouchListener(this);
    }

    /**
     * Touch Listener for both buttons. Highlight on touch.
     * @param view The View that has been touched. Should be a Button (=Text) or ImageView (=Icon)
     * @param event The event, either a ACTION_DOWN or ACTION_UP
     * @return Returns false to allow further processing (e.g. onClick)
     */
    public boolean onTouch(View view, MotionEvent event) {
        ImageView icon = null;
        Button button = null;
        if (view instanceof Button) {
            button = (Button)view;
            // Any view that is not the left one is taken as the right pair, including views from
            // outside this bar.
            icon = (button == leftButton ? leftIcon : rightIcon);
        } else if (view instanceof ImageView) {
            icon = (ImageView)view;
            button = (icon == leftIcon ? leftButton : rightButton);
        }
        // A cancelled touch restores the alpha like a release does.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A view that is neither a Button nor an ImageView leaves both null here and
                // throws.
                button.setAlpha(0.5f);
                icon.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                button.setAlpha(1f);
                icon.setAlpha(1f);
                break;
            default:
                break;
        }
        // Returning false lets the click listeners still fire.
        return false;
    }

}
