/*
 * Feeds a RecyclerView from a list of string maps. onCreateViewHolder builds a fresh
 * TwoInfoInSettingUnitView for each holder. onBindViewHolder then fills that view from the map at
 * the row's position, and the row count is the list size.
 */
package com.lorsator.emapp.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.view.TwoInfoInSettingUnitView;

import java.util.List;
import java.util.Map;

/**
 * The ECU rows of the account screen: each map gives "ecuId" (shown as the name) and "timezone"
 * (shown as the value).
 */
public class MapListAdapter extends RecyclerView.Adapter<MapListAdapter.ViewHolder> {
    private final Context context;
    /**
     * The list is kept by reference, not copied, so the caller must notify the adapter after
     * changing it.
     */
    private final List<Map<String, String>> items;

    public MapListAdapter(Context context, List<Map<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TwoInfoInSettingUnitView view = new TwoInfoInSettingUnitView(context, null);
        // Each row spans the full list width and takes its content's height.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, String> item = items.get(position);
        holder.view.setName(item.get("ecuId"));
        // A map missing either key passes null to the setter.
        holder.view.setValue(item.get("timezone"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TwoInfoInSettingUnitView view;

        ViewHolder(TwoInfoInSettingUnitView view) {
            super(view);
            this.view = view;
        }
    }
}
