package adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.SunspecModbus.SunspecModbusActivityByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SunSpec Modbus address list (addrData of ASK command 57): one row per inverter with its
 * "uid" and Modbus "addr", both editable. Edits are written back into the shared row maps.
 */
public class ModbusAddressAdapter extends RecyclerView.Adapter<ModbusAddressAdapter.ViewHolder> {
    private final SunspecModbusActivityByEcu activity;
    private final List<Map<String, Object>> items;

    public ModbusAddressAdapter(SunspecModbusActivityByEcu activity, List<Map<String, Object>> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * @return true when every address is a whole number from 0 to 255
     */
    public boolean isAddressInRange() {
        for (Map<String, Object> row : items) {
            String addr = String.valueOf(row.get("addr"));
            if (!addr.matches("[0-9]{1,3}") || Integer.parseInt(addr) > 255) return false;
        }
        return true;
    }

    /**
     * @return true when no uid appears in more than one row
     */
    public boolean isUidUnique() {
        Set<String> uids = new HashSet<>();
        for (Map<String, Object> row : items) {
            if (!uids.add(String.valueOf(row.get("uid")))) return false;
        }
        return true;
    }

    /**
     * The rows as edited, each as a new map with uid and addr.
     */
    public List<Map<String, Object>> getAddressData() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Map<String, Object> row : items) {
            Map<String, Object> map = new HashMap<>();
            map.put("uid", String.valueOf(row.get("uid")));
            map.put("addr", String.valueOf(row.get("addr")));
            data.add(map);
        }
        return data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_modbus_address_by_ecu, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        holder.uidWatcher = new FieldWatcher(holder, "uid");
        holder.addrWatcher = new FieldWatcher(holder, "addr");
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, Object> row = items.get(position);
        // Watchers are off while the texts are set, so binding does not count as an edit.
        holder.uidEdit.removeTextChangedListener(holder.uidWatcher);
        holder.addrEdit.removeTextChangedListener(holder.addrWatcher);
        holder.uidEdit.setText(String.valueOf(row.get("uid")));
        holder.addrEdit.setText(String.valueOf(row.get("addr")));
        holder.uidEdit.addTextChangedListener(holder.uidWatcher);
        holder.addrEdit.addTextChangedListener(holder.addrWatcher);
    }

    /**
     * Writes the edited text into the row map of the holder's current position under key.
     */
    private class FieldWatcher implements TextWatcher {
        private final ViewHolder holder;
        private final String key;

        FieldWatcher(ViewHolder holder, String key) {
            this.holder = holder;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                items.get(position).put(key, s.toString().trim());
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        EditText uidEdit;
        EditText addrEdit;
        TextWatcher uidWatcher;
        TextWatcher addrWatcher;

        ViewHolder(View itemView) {
            super(itemView);
            uidEdit = (EditText) itemView.findViewById(R.id.et_uid);
            addrEdit = (EditText) itemView.findViewById(R.id.et_address);
        }
    }
}
