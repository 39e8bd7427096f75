/*
 * Lists scanned uids in a ListView, each row with a delete button. Pressing delete removes that
 * row's uid and ecu_id from UidDatabase as a one-item list, then asks the activity to drop the row
 * at that position.
 */
package app.ecu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdScanActivityByEcu;
import database.UidDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdScanAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> items;
    private IdScanActivityByEcu activity;
    private UidDatabase store;
    /**
     * Reused for every delete, and cleared first so each call passes exactly one record.
     */
    private List<Map<String, Object>> deleteList = new ArrayList<>();

    public IdScanAdapter(IdScanActivityByEcu activity, List<Map<String, Object>> items) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
        store = new UidDatabase(activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored in the row's tag so recycled rows reuse the views already found.
     */
    private class ScanViewHolder {
        TextView idText;
        ImageButton deleteButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScanViewHolder holder = null;
        if (convertView == null) {
            holder = new ScanViewHolder();
            convertView = inflater.inflate(R.layout.id_scan_item_by_ecu, null);
            holder.idText = (TextView) convertView.findViewById(R.id.id_scan);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ScanViewHolder) convertView.getTag();
        }
        String id = String.valueOf(items.get(position).get("uid"));
        holder.idText.setText(id);
        // A new listener is set on every bind, so a recycled row's button captures the position it
        // now shows. The record is read from items before removeRecord is called, while that
        // position still holds it.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteList.clear();
                Map<String, Object> item = new HashMap<>();
                item.put("uid", items.get(position).get("uid"));
                item.put("ecu_id", items.get(position).get("ecu_id"));
                item.put("visible", 0);
                deleteList.add(item);
                store.deleteUids(deleteList);
                activity.removeRecord(position);
            }
        });
        return convertView;
    }
}
