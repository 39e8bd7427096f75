/*
 * Feeds a RecyclerView with the PCS rows of a list shared with the activity. Each row shows its
 * number, counted from 1, and the row's pcs_id.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.PCS.PcsActivityByStorage;

import java.util.List;
import java.util.Map;

/**
 * The PCS units of the storage device (the PCSList reply): each row shows its number and pcs_id.
 * The list is shared with the activity, which refills it and notifies.
 */
public class EcuAdapter extends RecyclerView.Adapter<EcuAdapter.ViewHolder> {
    private final PcsActivityByStorage activity;
    /**
     * Held by reference, so the activity's refill-and-notify updates what getItemCount and
     * onBindViewHolder see.
     */
    private final List<Map<String, Object>> items;

    public EcuAdapter(PcsActivityByStorage activity, List<Map<String, Object>> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_pcs_by_storage, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are numbered from 1, so position 0 shows "1".
        holder.indexText.setText(String.valueOf(position + 1));
        // String.valueOf turns a missing pcs_id into the text "null".
        holder.pcsIdText.setText(String.valueOf(items.get(position).get("pcs_id")));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;
        TextView pcsIdText;

        ViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.tv_index);
            pcsIdText = (TextView) itemView.findViewById(R.id.tv_pcs_id);
        }
    }
}
