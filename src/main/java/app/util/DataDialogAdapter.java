/*
 * Feeds a RecyclerView one row per entry in keys, each showing the key as title and its value from
 * the map as body. Row count and order come from keys alone; the map is only looked up, never
 * iterated, so map entries whose keys are not in the list are never shown.
 */
package app.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.HashMap;
import java.util.List;

class DataDialogAdapter  extends RecyclerView.Adapter<DataDialogAdapter.ViewHolder> {
    private final HashMap<String, String> values;
    private final List<String> keys;

    DataDialogAdapter(HashMap<String, String> values, List<String> keys) {
        this.values = values;
        this.keys = keys;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes keys; a key with no entry in values binds null as the body text.
        String key = keys.get(position);
        holder.titleView.setText(key);
        holder.bodyView.setText(values.get(key));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.data_dialog_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    /***************************HOLDER***************************/
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are found once when the holder is made, so each bind only sets text.
         */
        TextView titleView;
        TextView bodyView;

        ViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.data_dialog_title);
            this.bodyView = view.findViewById(R.id.data_dialog_body);
        }
    }
}
