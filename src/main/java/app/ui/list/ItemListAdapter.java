/*
 * Base RecyclerView adapter: subclasses supply the row layout for each view type and bind each row
 * by position, while this class holds the item list, reports its count and dispatches row taps.
 * setItems swaps in the new list and redraws every row. The click listener is attached once for
 * each created holder and reads the holder's position when the tap happens.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items. Subclasses give the row layout and fill a row's
 * views; a tap on a row is reported with its position.
 */
public abstract class ItemListAdapter<T> extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    public interface OnItemClickListener<T> {
        void onItemClick(View v, int position);
    }

    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before setItems. setItems stores the caller's list
     * itself, so later edits to that list show only after a notify call.
     */
    private List<T> items = new ArrayList<>();
    private OnItemClickListener<T> onItemClickListener;

    public ItemListAdapter(Context context) {
        this.context = context;
    }

    public abstract int getLayoutRes(int viewType);

    protected abstract void bindItemView(View view, int position);

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(getLayoutRes(viewType), parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        view.setOnClickListener(v -> {
            // The position is read at tap time rather than fixed at bind time, so a row that moved
            // after inserts or removals reports its current index. NO_POSITION means the holder is
            // no longer tied to an item, and the tap is dropped.
            int position = holder.getAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        bindItemView(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
