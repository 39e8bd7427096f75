/*
 * Shows one uid per row from a shared list in a ListView and highlights the row at
 * selectedPosition. setSelectedPosition only stores the index; the highlight appears when the list
 * is redrawn and getView runs again.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioDataActivityByEcu;

import skin.support.content.res.SkinCompatResources;

import java.util.List;
import java.util.Map;

/**
 * Left column of the grid-profile data screen: one inverter uid per row, the selected row
 * highlighted. from and to are not used (null is passed).
 */
public class GridProfileLeftAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ZalleRioDataActivityByEcu activity;
    private final List<Map<String, Object>> items;
    private final int resource;
    /**
     * -1 matches no position, so no row is highlighted until a selection is set.
     */
    private int selectedPosition = -1;

    /**
     * from and to are accepted but never read.
     */
    public GridProfileLeftAdapter(ZalleRioDataActivityByEcu activity, List<Map<String, Object>> items,
                                  int resource, String[] from, int[] to) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
        this.resource = resource;
    }

    /**
     * The caller refreshes the list afterwards (notifyDataSetInvalidated).
     */
    public void setSelectedPosition(int position) {
        // No refresh happens here; the new highlight shows on the next getView pass.
        selectedPosition = position;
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
        // No holder is kept, so the uid TextView is looked up on every call.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        TextView uidText = (TextView) convertView.findViewById(R.id.tv_uid);
        uidText.setText(String.valueOf(items.get(position).get("uid")));
        // Both branches set a background, because a recycled view may still carry the previous
        // row's highlight. Colors come through SkinCompatResources so that they follow the active
        // skin.
        if (position == selectedPosition) {
            convertView.setBackgroundColor(SkinCompatResources.getColor(activity, R.color.colorSettingDividingLine));
        } else {
            convertView.setBackgroundColor(SkinCompatResources.getColor(activity, R.color.card_bg));
        }
        return convertView;
    }
}
