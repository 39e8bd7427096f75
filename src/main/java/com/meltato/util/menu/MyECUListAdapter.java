/*
 * Backs a list of ECU ids from the list it is given, showing each id through
 * BaseUtilClass.changeSharedECU and marking with an image the one row whose raw id equals the
 * default id passed in. getItem returns the raw id, not the shown text, so a click handler
 * receives the stored value.
 */
package com.meltato.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.util.format.BaseUtilClass;

import java.util.ArrayList;

/**
 * The ECU rows of the ECU setting page. The row of the default ECU shows the check mark.
 */
public class MyECUListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<String> ecuIds;
    /**
     * Set only in the constructor, so marking another default needs a new adapter or a new list
     * binding.
     */
    private String defaultEcu;
    private Typeface typeface;

    public MyECUListAdapter(Context context, ArrayList<String> ecuIds, String defaultEcu) {
        this.context = context;
        this.ecuIds = ecuIds;
        this.defaultEcu = defaultEcu;
        // One font load per adapter serves every row it inflates.
        this.typeface = Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.textfont2));
    }

    @Override
    public int getCount() {
        return ecuIds.size();
    }

    @Override
    public Object getItem(int position) {
        return ecuIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of ecu_setting_item is a RelativeLayout; EcuidSettingActivity relies on it.
        if (convertView == null) {
            // Inflated against the parent without attaching, so its layout params come from the
            // list view while the list itself adds the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.ecu_setting_item, parent, false);
        }
        TextView info = (TextView) convertView.findViewById(R.id.ecu_setting_info);
        ImageView image = (ImageView) convertView.findViewById(R.id.ecu_setting_image);
        String ecuId = ecuIds.get(position);
        // Only the shown text is converted; the id used in the comparison below stays the raw list
        // entry.
        info.setText(BaseUtilClass.changeSharedECU(ecuId));
        info.setTypeface(typeface);
        // Visibility is set in both branches because a recycled row may still show the mark of an
        // earlier position; a null defaultEcu simply marks no row.
        image.setVisibility(ecuId.equals(defaultEcu) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
