package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A class used to hold enough information to create a button with an integrated click action.
 */
public class TipAction {

    /**
     * Text and icon may each be null; TipView hides whichever part is null.
     */
    private String text = null;
    private Drawable icon = null;
    /**
     * The callback is not checked for null here, so a null one only fails when its button is
     * clicked.
     */
    private ActionCallback action = null;

    /**
     * Create a new TipAction
     * @param text Button text.
     * @param icon Icon to show next to the button text.
     * @param action The Callback to execute on button click.
     */
    public TipAction(String text, Drawable icon, ActionCallback action) {
        this.text = text;
        this.icon = icon;
        this.action = action;
    }

    /**
     * Create a new TipAction with text only.
     * @param text Button text.
     * @param action The Callback to execute on button click.
     */
    public TipAction(String text, ActionCallback action) {
        // A text-only action means TipView hides the icon view for this button.
        this(text, null, action);
    }

    /**
     * Create a new TipAction with icon only.
     * @param icon Icon to show next to the button text.
     * @param action The Callback to execute on button click.
     */
    public TipAction(Drawable icon, ActionCallback action) {
        // An icon-only action means TipView hides the text button and only the icon is clickable.
        this(null, icon, action);
    }

    public String getText() {
        return text;
    }

    public Drawable getIcon() {
        return icon;
    }

    public ActionCallback getAction() {
        return action;
    }

    /**
     * The Callback whose perform() method is run when clicking the corresponding button.
     */
    public interface ActionCallback {
        public void perform();
    }
}
