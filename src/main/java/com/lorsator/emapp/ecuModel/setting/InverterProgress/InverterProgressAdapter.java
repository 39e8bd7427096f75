/*
 * Renders the activity's row maps as list rows, reusing inflated views through a ViewHolder stored
 * in each view's tag. Each row shows a 1-based index and the uid. A synced icon appears when
 * short_address parses to a positive integer, a signal icon is picked by bands of level, and row
 * backgrounds alternate. The data list is the same instance the activity clears and refills, so
 * changes appear only after notifyDataSetChanged.
 */
package com.lorsator.emapp.ecuModel.setting.InverterProgress;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltato.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import skin.support.content.res.SkinCompatResources;

class InverterProgressAdapter extends BaseAdapter {
    private List<Map<String, Object>> items = new ArrayList<>();
    private String uid = "";
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so getCount and getView always reflect the activity's current
     * itemList.
     */
    private List<Map<String, Object>> data;
    private Context context;

    public InverterProgressAdapter(Context context, List<Map<String, Object>> data){
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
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
        ViewHolder viewHolder;
        if(convertView==null){
            viewHolder = new ViewHolder();
            // A null parent means the root layout parameters of the row layout are not applied
            // from the ListView.
            convertView = inflater.inflate(R.layout.item_inverter_progress, null);
            viewHolder.addrText = (TextView)convertView.findViewById(R.id.addr_item);
            viewHolder.uidText = (TextView)convertView.findViewById(R.id.addr_uid);
            viewHolder.syncedIcon = (ImageView)convertView.findViewById(R.id.uid_synced);
            viewHolder.levelIcon = (ImageView)convertView.findViewById(R.id.uid_level);
            viewHolder.lineLayout = (LinearLayout)convertView.findViewById(R.id.linearlayout_uid);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Rows are numbered from 1 by position, not by any field in the map.
        viewHolder.addrText.setText(String.valueOf(position+1));
        viewHolder.uidText.setText(String.valueOf(data.get(position).get("uid")));
        // The ViewModel stores a missing short_address as the string "null", which this check
        // treats as unsynced. Example: "3" shows ok_36 and "0" shows un_synced. Any other
        // non-numeric string makes parseInt throw.
        if(data.get(position).get("short_address") != null && !String.valueOf(data.get(position).get("short_address")).isEmpty() && !"null".equals(String.valueOf(data.get(position).get("short_address"))) && Integer.parseInt(String.valueOf(data.get(position).get("short_address"))) > 0){
            viewHolder.syncedIcon.setImageResource(R.mipmap.ok_36);
        }else{
            viewHolder.syncedIcon.setImageResource(R.mipmap.un_synced);
        }

        // A "null" level clears the icon with resource 0. Otherwise 0 maps to signal_1, 1 to 160
        // to signal_2, 161 to 176 to signal_3, 177 to 192 to signal_4, 193 to 208 to signal_5, and
        // above 208 to signal_6; for example, 170 shows signal_3. Negative values fall into the
        // signal_2 band. Progress rows carry level 0, so they show signal_1.
        if("null".equals(String.valueOf(data.get(position).get("level")))){
            viewHolder.levelIcon.setImageResource(0);
        } else if(Integer.parseInt(String.valueOf(data.get(position).get("level"))) == 0 ){
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_1);
        } else if (Integer.parseInt(String.valueOf(data.get(position).get("level"))) <= 160) {
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_2);
        } else if (Integer.parseInt(String.valueOf(data.get(position).get("level"))) <= 176) {
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_3);
        } else if (Integer.parseInt(String.valueOf(data.get(position).get("level"))) <= 192) {
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_4);
        } else if (Integer.parseInt(String.valueOf(data.get(position).get("level"))) <= 208) {
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_5);
        } else if (Integer.parseInt(String.valueOf(data.get(position).get("level"))) > 208) {
            viewHolder.levelIcon.setImageResource(R.mipmap.signal_6);
        }

        // Even positions use the divider colour and odd ones use card_bg, both looked up through
        // the skin library so the current skin applies.
        if(position % 2 == 0){
            viewHolder.lineLayout.setBackgroundColor(SkinCompatResources.getColor(context ,R.color.colorSettingDividingLine));
        } else {
            viewHolder.lineLayout.setBackgroundColor(SkinCompatResources.getColor(context, R.color.card_bg));
        }

        return convertView;
    }

    /**
     * Caches the row's child views so a recycled convertView skips the findViewById calls.
     */
    private class ViewHolder{
        TextView addrText;
        TextView uidText;
        ImageView syncedIcon;
        ImageView levelIcon;
        LinearLayout lineLayout;
    }
}
