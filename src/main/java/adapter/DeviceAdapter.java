/*
 * Backs a ListView with device maps of strings, one row per map. getView inflates a row only when
 * no view is handed back for reuse, keeps its three TextViews in a ViewHolder stored as the view's
 * tag, and on later calls reads the holder from the tag. It then fills the fields from the map at
 * that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltato.R;

import java.util.List;
import java.util.Map;

/**
 * Devices found by the UDP search: each row shows deviceId, model and ip. Clicks are handled by
 * the list's owner.
 */
public class DeviceAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The list is shared with the caller and not copied; after changing it, the caller must notify
     * the adapter.
     */
    private final List<Map<String, String>> items;

    public DeviceAdapter(Context context, List<Map<String, String>> items) {
        this.inflater = LayoutInflater.from(context);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The tag is set only on views inflated here, so every recycled convertView carries a
        // ViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_device, parent, false);
            holder = new ViewHolder();
            holder.deviceIdText = (TextView) convertView.findViewById(R.id.tv_device_id);
            holder.modelText = (TextView) convertView.findViewById(R.id.tv_model);
            holder.ipText = (TextView) convertView.findViewById(R.id.tv_ip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> device = items.get(position);
        // A missing key gives null, which a TextView shows as empty text.
        holder.deviceIdText.setText(device.get("deviceId"));
        holder.modelText.setText(device.get("model"));
        holder.ipText.setText(device.get("ip"));
        return convertView;
    }

    private static class ViewHolder {
        TextView deviceIdText;
        TextView modelText;
        TextView ipText;
    }
}
