/*
 * Shows one uid per row in a ListView from a shared list of maps, reusing a recycled row view when
 * one is handed in.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyUserSubmitActivityByEcu;

import java.util.List;
import java.util.Map;

/**
 * Read-only list of the uids that will be registered, one per row.
 */
public class UidListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;

    public UidListAdapter(DiyUserSubmitActivityByEcu activity, List<Map<String, Object>> items) {
        this.inflater = LayoutInflater.from(activity);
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
        // No holder is kept, so the uid TextView is looked up on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.uid_list_item_by_ecu, parent, false);
        }
        TextView uidText = (TextView) convertView.findViewById(R.id.uid);
        // String.valueOf shows a missing uid as the text "null".
        uidText.setText(String.valueOf(items.get(position).get("uid")));
        return convertView;
    }
}
