package com.meltato.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltato.R;

import java.util.List;
import java.util.Map;

/**
 * The ECU rows of the account page. Each map holds one entry, the shown ECU id to its time zone,
 * and the row reads "ECU id/time zone" (only the id when the time zone is unknown).
 */
public class MyAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, Object>> data;
    private Typeface typeface;

    public MyAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.data = data;
        this.typeface = Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.textfont2));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        Map.Entry<String, Object> entry = data.get(position).entrySet().iterator().next();
        Object timezone = entry.getValue();
        if (timezone == null || "".equals(timezone)) {
            text.setText(entry.getKey());
        } else {
            text.setText(entry.getKey() + "/" + timezone);
        }
        text.setTypeface(typeface);
        return convertView;
    }
}
