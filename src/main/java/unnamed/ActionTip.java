/*
 * Adds a second, custom action button to a tip; a subclass supplies the click handling through
 * onClick, and its layout must contain both the close button and the action button.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public abstract class ActionTip extends Tip implements View.OnClickListener {

    protected Button actionButton;

    public ActionTip(Activity activity, View view, String title, String message, String actionButtonText, String closeButtonTitle) throws TipException {
        super(activity, view, title, message, closeButtonTitle);
        actionButton = (Button)view.findViewById(AppResources.id.bCustomAction);
        actionButton.setText(actionButtonText);
        // Clicks on the action button go to the subclass's onClick.
        actionButton.setOnClickListener(this);
    }

}
