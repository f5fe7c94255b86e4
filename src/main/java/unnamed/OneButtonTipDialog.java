/*
 * A tip dialog that inflates the one-button layout without a parent and passes the general close
 * string as the button label to Tip.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

/**
 * Tip dialog with a single close button
 */

public class OneButtonTipDialog extends Tip {
	public OneButtonTipDialog(Activity activity, String customTitle, String customMessage) throws TipException {
		super(activity, ((LayoutInflater) activity.getApplicationContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.layout.tip_onebutton, null), customTitle, customMessage, activity.getString(AppResources.string.general_close));
	}
}
