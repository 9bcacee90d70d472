// Stand-in for the jutils library's RVArrayAdapter: a RecyclerView adapter over a list of items.
package org.skynetsoftware.jutils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class RVArrayAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, Object item, int position);
    }

    protected Context context;
    protected OnItemClickListener onItemClickListener;
    private final List<T> items;

    public RVArrayAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inserts without notifying; the caller notifies.
     */
    public void add(int index, T item) {
        items.add(index, item);
    }

    public void addAll(List<T> newItems, boolean clear) {
        if (clear) {
            items.clear();
        }
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    /**
     * Removes without notifying; the caller notifies.
     */
    public void remove(T item) {
        items.remove(item);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
