/*
 * Shows a list of row maps, each row displaying its "ecuId" value and a radio button that is
 * checked only on the row whose index is stored in selectedPosition. A tap on the row or on its
 * radio button stores that row's index and rebinds every row, which unchecks the row chosen
 * before. setData swaps the list and either resets the index or keeps it, and getSelectedEcuId
 * reads "ecuId" from the row at that index.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.EcuConnectionNetworkSetting.EcuConnectionActivityByStorage;

import java.util.List;
import java.util.Map;

/**
 * The PV ECUs the storage device can connect to, one "ecuId" per row, of which the user picks
 * one. A tap on a row selects it.
 */
public class EcuListAdapter extends RecyclerView.Adapter<EcuListAdapter.ViewHolder> {
    private final EcuConnectionActivityByStorage activity;
    private List<Map<String, Object>> items;
    /**
     * This is an index into items, with -1 meaning nothing is chosen; it has to be checked against
     * items.size() whenever the list changes.
     */
    private int selectedPosition = -1;

    public EcuListAdapter(EcuConnectionActivityByStorage activity, List<Map<String, Object>> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Shows data; without keepSelection the choice is cleared.
     */
    public void setData(List<Map<String, Object>> data, boolean keepSelection) {
        this.items = data;
        // Only the position is kept, not the ECU. For example, with row 3 chosen and a new list of
        // 3 rows, the index is out of range and falls back to -1.
        if (!keepSelection || selectedPosition >= data.size()) {
            selectedPosition = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * @return the chosen ecuId, or "" when none is chosen
     */
    public String getSelectedEcuId() {
        if (selectedPosition < 0 || selectedPosition >= items.size()) return "";
        // If a row has no "ecuId" key, String.valueOf(null) returns the text "null", not "".
        return String.valueOf(items.get(selectedPosition).get("ecuId"));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_ecu_list_by_storage, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        View.OnClickListener select = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a layout is pending, for example just after a data change, the holder has
                // no position, so the tap is ignored.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                selectedPosition = position;
                notifyDataSetChanged();
            }
        };
        view.setOnClickListener(select);
        // The radio button consumes its own clicks and checks itself, so it needs the same
        // listener; the rebind that follows then sets every button from selectedPosition.
        holder.radioButton.setOnClickListener(select);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.ecuIdText.setText(String.valueOf(items.get(position).get("ecuId")));
        // Holders are recycled, so the checked state is set in both directions on every bind.
        holder.radioButton.setChecked(position == selectedPosition);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ecuIdText;
        RadioButton radioButton;

        ViewHolder(View itemView) {
            super(itemView);
            ecuIdText = (TextView) itemView.findViewById(R.id.tv_ecu_id);
            radioButton = (RadioButton) itemView.findViewById(R.id.rb_select);
        }
    }
}
