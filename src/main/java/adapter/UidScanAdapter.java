/*
 * Shows scanned uids in a ListView, using a ViewHolder tag to reuse row views. The delete button
 * on each row calls the activity's removeUid with the row's position. The adapter never changes
 * the list itself, so the activity is the one that updates the shared list and refreshes.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyUidScanActivityByEcu;

import java.util.List;
import java.util.Map;

/**
 * Scanned uids of the DIY scan screen. A row's delete button asks the activity to remove it;
 * nothing is stored here (same rows as app.ecu.adapter.IdScanAdapter).
 */
public class UidScanAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;
    private final DiyUidScanActivityByEcu activity;

    public UidScanAdapter(DiyUidScanActivityByEcu activity, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is created and tagged only on views inflated here, so a recycled view's tag
        // is always a ViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.id_scan_item_by_ecu, parent, false);
            holder = new ViewHolder();
            holder.idText = (TextView) convertView.findViewById(R.id.id_scan);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.idText.setText(String.valueOf(items.get(position).get("uid")));
        // A new listener is set on every getView, so a recycled row removes the position it shows
        // now, not the position it was first built for.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared list is changed only by the activity, which must also refresh the
                // list view.
                activity.removeUid(position);
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        TextView idText;
        ImageButton deleteButton;
    }
}
