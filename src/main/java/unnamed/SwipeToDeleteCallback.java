package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item touch callback for the list: rows can be dragged to reorder and swiped towards the start to
 * dismiss, while a grid only allows dragging.
 */
public class SwipeToDeleteCallback extends ItemTouchHelper.Callback {
    private final ItemTouchAdapter adapter;
    private final Paint backgroundPaint;

    public SwipeToDeleteCallback(ItemTouchAdapter adapter, Paint paint) {
        this.adapter = adapter;
        this.backgroundPaint = paint;
    }

    /**
     * Configures the drag and swipe directions
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        boolean grid = recyclerView.getLayoutManager() instanceof GridLayoutManager;
        // Grid: drag in all four directions, no swiping. List: drag up and down, swipe towards the start.
        int dragFlags = grid ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                : ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = grid ? 0 : ItemTouchHelper.START;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * This method is called if an item is moved
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceViewHolder, RecyclerView.ViewHolder targetViewHolder) {
        // A move is refused across view types, so an item can only swap places with a row built
        // from the same view type.
        if (sourceViewHolder.getItemViewType() != targetViewHolder.getItemViewType()) {
            // Won't allow move items of different view types.
            return false;
        }

        // Perform swapping.
        adapter.onItemMove(sourceViewHolder.getAdapterPosition(), targetViewHolder.getAdapterPosition());
        return true;
    }

    /**
     * This method is called if an item is swiped out of the recycler view
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The dismissal goes to the adapter by the holder's current position, so removing the row
        // and notifying the list is left to the adapter.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * This method is called on each item between the swipe start point
     * and the location where it gets released
     */
    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fades the row as it moves: when dX is half the width, alpha is 0.5, and at the full
            // width it reaches 0.
            float alpha = 1.0f - Math.abs(dX) / viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);

            View itemView = viewHolder.itemView;
            float height = itemView.getBottom() - itemView.getTop();
            // The icon is a square one third of the row height, inset by that same size from the
            // top, the bottom and the right edge.
            float iconSize = height / 3;

            // Only a negative dX draws the red background and icon; a positive or zero dX during a
            // swipe draws nothing, and super is not called either.
            if (!(dX > 0) && dX != 0) {
                // Swiped to the left
                backgroundPaint.setColor(Color.parseColor("#D32F2F"));
                // The background grows from the right edge by the distance swiped, so it only
                // fills the area the row has uncovered.
                RectF backgroundRect = new RectF(itemView.getRight() + dX, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
                canvas.drawRect(backgroundRect, backgroundPaint);

                // The bitmap is decoded again on every frame of the swipe.
                Bitmap deleteIcon = BitmapFactory.decodeResource(
                    recyclerView.getContext().getResources(), R.drawable.baseline_delete_white_24);
                RectF iconDest = new RectF(itemView.getRight() - 2 * iconSize, itemView.getTop() + iconSize,
                    itemView.getRight() - iconSize, itemView.getBottom() - iconSize);
                canvas.drawBitmap(deleteIcon, null, iconDest, backgroundPaint);

                // Call super method to keep swiping the view
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // When a drag or swipe starts, a holder that implements RetryListener is told through
            // onItemSelected.
            if (viewHolder instanceof RetryListener) {
                ((RetryListener) viewHolder).onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha is reset here because the swipe drawing above changes it, and a recycled view
        // would otherwise keep the faded value.
        viewHolder.itemView.setAlpha(1.0f);

        // This pairs with the onItemSelected call made when the gesture started.
        if (viewHolder instanceof RetryListener) {
            ((RetryListener) viewHolder).onItemClear();
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
