/*
 * RecyclerView adapter for a WLAN list. setItems copies chosen keys from each supplied map into
 * the adapter's own list, and onBindViewHolder turns them into the SSID text, the lock icon and
 * the signal icon. Each holder registers the adapter as click listener once, and binding stores
 * the row position in the view tags. onClick reads the current position from that tag and passes
 * it, with a ClickTarget, to the listener set by setItemClickListener.
 */
package com.lorsator.emapp.ecuModel.setting.network;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//顯示WLAN清單上資訊的Adapter
public class WlanNetworkAdapter extends RecyclerView.Adapter<WlanNetworkAdapter.WlanViewHolder> implements
        View.OnClickListener {

    public enum ClickTarget {
        ITEM, UID, CHECKBOX;
    }

    public interface ItemClickListener {
        void onItemClick(View view, ClickTarget clickTarget, int position);
    }

    private WlanNetworkActivityByEcu activity;
    private List<Map<String, Object>> items = new ArrayList<>();
    private ItemClickListener clickListener = null;
    private static HashMap<Integer, Boolean> checkedItems = new HashMap<>();

    /**
     * Keeps only the activity; the list stays empty until setItems is called.
     */
    public WlanNetworkAdapter(WlanNetworkActivityByEcu activity, List<Map<String, Object>> itemsMapList) {
        this.activity = activity;
    }

    /**
     * Replaces the whole list, storing null for any key missing from a source map, and every entry
     * starts with conn_flag "0". notifyDataSetChanged then rebinds every row.
     */
    public void setItems(List<Map<String, Object>> itemsMapList) {
        items.clear();
        for (Map<String, Object> map : itemsMapList) {
            Map<String, Object> item = new HashMap<>();
            item.put("connectStatus", map.get("connectStatus")); //是否已連接
            item.put("ssid", map.get("ssid"));
            item.put("level", map.get("level")); //信號強度
            item.put("ifkey", map.get("ifkey"));
            item.put("mac", map.get("mac"));
            item.put("encrymode", map.get("encrymode")); //是否需要密碼
            item.put("conn_flag", "0");
            items.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * 此為Adapter設定與資訊顯示設定
     */
    @Override
    public void onBindViewHolder(@NonNull WlanViewHolder holder, int position) {
        holder.itemView.setTag(position); // 點選Layout
        holder.infoIcon.setTag(position); // 點選圖片info

        holder.ssidText.setText(String.valueOf(items.get(position).get("ssid"))); //SSID
        // Both branches set visibility and image, because a recycled holder keeps the previous
        // row's state.
        if (String.valueOf(items.get(position).get("encrymode")).equals("00")) { //是否需要密码
            holder.lockIcon.setVisibility(View.INVISIBLE);
            holder.lockIcon.setImageResource(0);
        } else {
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.lockIcon.setImageResource(R.mipmap.wifi_password);
        }
        // level must be a decimal integer string, or parseInt throws. Integer division by 25
        // buckets it: 10 gives 0 + 1 = 1 (wifi_1), 30 gives 2, 60 gives 3, and 75 or more gives at
        // least 4, which falls to wifi_4.
        switch (Integer.parseInt(String.valueOf(items.get(position).get("level"))) / 25 + 1) { //信号强度
            case 0:
            case 1:
                holder.signalIcon.setImageResource(R.mipmap.wifi_1);
                break;
            case 2:
                holder.signalIcon.setImageResource(R.mipmap.wifi_2);
                break;
            case 3:
                holder.signalIcon.setImageResource(R.mipmap.wifi_3);
                break;
            default:
                holder.signalIcon.setImageResource(R.mipmap.wifi_4);
                break;
        }
    }

    /**
     * 将wlan_network_item_by_ecu資訊連結WlanViewHolder
     */
    @Override
    public WlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is passed so
        // its layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wlan_network_item_by_ecu, parent, false); //連結layout
        return new WlanViewHolder(view);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size(); // item总条数
    }

    /**
     * @param view 被點擊的view
     */
    @Override
    public void onClick(View view) { //item内部控件点击事件
        // The tag is the position stored in onBindViewHolder on both the row and the info icon.
        int position = (int) view.getTag();
        // Without a listener, clicks are ignored. A view whose id is R.id.uid reports UID, and
        // every other view reports ITEM.
        if (clickListener != null) {
            if (view.getId() == R.id.uid) {
                clickListener.onItemClick(view, ClickTarget.UID, position);
            } else {
                clickListener.onItemClick(view, ClickTarget.ITEM, position);
            }
        }
    }

    /**
     * 連結上wlan_network_item_by_ecu layout的控件
     */
    public class WlanViewHolder extends RecyclerView.ViewHolder {
        public ImageView lockIcon, signalIcon, infoIcon;
        public TextView ssidText;

        public WlanViewHolder(View view) {
            super(view);
            ssidText = (TextView) view.findViewById(R.id.tv_ssid);
            lockIcon = (ImageView) view.findViewById(R.id.iv_locked);
            signalIcon = (ImageView) view.findViewById(R.id.iv_signal);
            infoIcon = (ImageView) view.findViewById(R.id.iv_info);
            // Listeners are set once per holder. Because the position comes from the tag refreshed
            // on each bind, a recycled holder reports its current row.
            infoIcon.setOnClickListener(WlanNetworkAdapter.this);
            view.setOnClickListener(WlanNetworkAdapter.this);
        }
    }
}
