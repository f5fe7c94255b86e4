package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

/**
 * A toolbar displaying two large buttons, exactly one of which is selected.
 */
public class StreamOverviewTip extends TipView {

    private Context context;
    private Button firstButton;
    private Button secondButton;
    private FrameLayout rightFrame;

    /**
     * Create a new toolbar on a container view and bind button actions to the given callbacks.
     * @param container The container holding the toolbar views.
     */
    public StreamOverviewTip(Context context, LayoutInflater inflater, View container, TipAction leftAction, String text1, final View.OnClickListener action1, String text2, final View.OnClickListener action2) {
        // No title and no right action are passed, so the base class hides the right button and
        // icon, and the two large buttons take their place.
        super(container, null, leftAction, null);
        this.context = context;

        //add a container for two large buttons for the Stream Picker to the right frame
        rightFrame = (FrameLayout)container.findViewById(AppResources.id.frameLayoutRight);
        // Inflating with a null parent makes the added view fall back to the frame's default
        // layout params.
        View buttons = inflater.inflate(AppResources.layout.toolbar_streamoverview_buttons, null);
        rightFrame.addView(buttons);
        firstButton = (Button)buttons.findViewById(AppResources.id.button1);
        secondButton = (Button)buttons.findViewById(AppResources.id.button2);
        firstButton.setText(text1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is updated before the caller's listener runs, so the listener
                // already sees the new visual state.
                selectButton(firstButton, secondButton);
                action1.onClick(view);
            }
        });
        secondButton.setText(text2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectButton(secondButton, firstButton);
                action2.onClick(view);
            }
        });
    }

    /**
     * Select a button and deselect the other. Updates visuals accordingly.
     * @param selected The button to select.
     * @param deselected The button to deselect.
     */
    private void selectButton(Button selected, Button deselected) {
        selected.setBackgroundResource(AppResources.drawable.toolbar_streamoverview_button_selected);
        deselected.setBackgroundResource(AppResources.drawable.toolbar_streamoverview_button);
        // From API 23 Context.getColor is used directly; older versions go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            selected.setTextColor(context.getColor(AppResources.color.baseColorGold));
            deselected.setTextColor(Color.WHITE);
        } else {
            selected.setTextColor(ContextCompat.getColor(context, AppResources.color.baseColorGold));
            deselected.setTextColor(Color.WHITE);
        }
    }

    /**
     * Select/deselect buttons 1 and 2
     * @param first Whether the first button should be selected. The second will be selected if this is false.
     */
    public void setFirstSelected(boolean first) {
        // Nothing is selected until a click happens or this method is called, so callers should
        // set the initial state here.
        if (first) {
            selectButton(firstButton, secondButton);
        } else {
            selectButton(secondButton, firstButton);
        }
    }

}
