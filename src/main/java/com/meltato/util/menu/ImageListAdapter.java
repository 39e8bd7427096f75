/*
 * Feeds a list view with one row per string of R.array.menu, each row showing the icon at the same
 * index and the title in a font loaded from assets, built into a reused platform row layout.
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

/**
 * The drawer entries of MenuActivity: the titles of R.array.menu, each with its icon, in the same
 * order (home, performance, module, setting).
 */
public class ImageListAdapter extends BaseAdapter {
    /**
     * Indexed by row position alongside titles, so R.array.menu must not hold more entries than
     * this array, or getView goes past its end.
     */
    private static final int[] icons = {R.mipmap.menu_home, R.mipmap.menu_performance,
            R.mipmap.menu_module, R.mipmap.menu_setting};
    private Context context;
    private String[] titles;
    private Typeface typeface;

    public ImageListAdapter(Context context) {
        this.context = context;
        this.titles = context.getResources().getStringArray(R.array.menu);
        // Loaded once per adapter, not per row, since every row uses the same font file named by
        // R.string.textfont.
        this.typeface = Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.textfont));
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, as rows never change after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still carries another position's icon and text, which is why all three
        // values are set again below on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.activity_list_item, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
        TextView title = (TextView) convertView.findViewById(android.R.id.text1);
        icon.setImageResource(icons[position]);
        title.setText(titles[position]);
        title.setTypeface(typeface);
        return convertView;
    }
}
