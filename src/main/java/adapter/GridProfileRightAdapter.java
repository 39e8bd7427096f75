package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioDataActivityByEcu;

import java.util.List;
import java.util.Map;

/**
 * Right column of the grid-profile data screen: the parameters of the selected inverter. Each row
 * map holds "item" (the parameter's index) and one parameter key with its value; the row shows
 * that key and value. from and to are not used (null is passed).
 */
public class GridProfileRightAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<Map<String, Object>> items;
    private final int resource;

    public GridProfileRightAdapter(ZalleRioDataActivityByEcu activity, List<Map<String, Object>> items,
                                   int resource, String[] from, int[] to) {
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
        this.resource = resource;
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
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_name);
        TextView valueText = (TextView) convertView.findViewById(R.id.tv_value);
        for (Map.Entry<String, Object> entry : items.get(position).entrySet()) {
            if (!"item".equals(entry.getKey())) {
                nameText.setText(entry.getKey());
                valueText.setText(String.valueOf(entry.getValue()));
            }
        }
        return convertView;
    }
}
