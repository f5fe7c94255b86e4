package unnamed;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

/**
 * Turns off the shifting mode of the bottom bar, so all four tabs keep their labels and widths.
 */
public class BottomNavigationHelper {

    public static void configure(BottomNavigationView view) {
        // Every item shows its label, not only the selected one.
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // Keeps items from shifting sideways when the selection changes.
        view.setItemHorizontalTranslationEnabled(false);
    }
}
