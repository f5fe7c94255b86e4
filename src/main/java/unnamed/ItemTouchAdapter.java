/*
 * Adapter side of row gestures: moving a row from one position to another, or dismissing it.
 */
package unnamed;

public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
    void onItemDismiss(int position);
}
