/*
 * An ItemTouchHelper callback that deletes a RecyclerView row when it is swiped and then passes
 * the removed item to a subclass. Dragging is off, because long-press drag is disabled and onMove
 * refuses every move. Swiping works in either horizontal direction, but only when
 * swipeToDismissEnabled is set. Every override is final, so a subclass supplies only
 * onItemRemoved.
 */
package com.zalmevia.iemand.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import org.skynetsoftware.jutils.RVArrayAdapter;

public abstract class SwipeDeleteItemTouchHelperCallback<T> extends ItemTouchHelper.Callback {

    private final RVArrayAdapter<T> mAdapter;
    private final boolean swipeToDismissEnabled;

    public SwipeDeleteItemTouchHelperCallback(RVArrayAdapter<T> adapter, boolean swipeToDismissEnabled) {
        mAdapter = adapter;
        this.swipeToDismissEnabled = swipeToDismissEnabled;
    }

    @Override
    public final boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public final boolean isItemViewSwipeEnabled() {
        return swipeToDismissEnabled;
    }

    @Override
    public final int getMovementFlags(RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder) {
        // Drag flags are declared but have no effect, because long-press drag is disabled and
        // onMove returns false.
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView,
                          RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The item is read before removal so that onItemRemoved receives the object that was
        // actually deleted from the adapter.
        T item = mAdapter.getItem(viewHolder.getAdapterPosition());

        mAdapter.remove(item);
        mAdapter.notifyItemRemoved(viewHolder.getAdapterPosition());

        onItemRemoved(item);
    }

    /**
     * Called after the item has been removed from the adapter and the removal notified, for
     * follow-up work such as persisting the deletion.
     */
    protected abstract void onItemRemoved(T item);
}
