/*
 * Lists WLAN networks in a RecyclerView, drawing each row's SSID, a lock icon for encrypted
 * networks and a signal-strength icon, and reports taps to a listener. Rows come only from
 * setItems, which copies selected fields of each network map into the adapter's own list and
 * refreshes the view. onBindViewHolder stores the row position as the tag of the row and its info
 * icon. The adapter is registered by each view holder as the click listener for both, and reads
 * that tag back in onClick to tell the listener which row was hit.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WlanSta;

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

public class WlanNetworkAdapter
  extends RecyclerView.Adapter<WlanNetworkAdapter.WlanViewHolder>
  implements View.OnClickListener
{
  private static HashMap<Integer, Boolean> checkedStates = new HashMap();
  /**
   * Rows owned by the adapter; each is a fresh map built in setItems, so later changes to the
   * caller's maps don't show here.
   */
  private List<Map<String, Object>> items = new ArrayList();
  private OnItemClickListener itemClickListener = null;
  private WLANSTAActivityByStorage activity;
  
  public WlanNetworkAdapter(WLANSTAActivityByStorage hostActivity, List<Map<String, Object>> networks)
  {
    activity = hostActivity;
  }
  
  public void setItems(List<Map<String, Object>> networks)
  {
    // Clearing first makes each call replace the whole list rather than append to it.
    items.clear();
    for (Map network : networks)
    {
      Map row = new HashMap();
      row.put("connectStatus", network.get("connectStatus"));
      row.put("ssid", network.get("ssid"));
      row.put("level", network.get("level"));
      row.put("ifkey", network.get("ifkey"));
      row.put("mac", network.get("mac"));
      row.put("encrymode", network.get("encrymode"));
      // Every row starts with conn_flag "0", whatever the source map held.
      row.put("conn_flag", "0");
      items.add(row);
    }
    notifyDataSetChanged();
  }
  
  @Override
  public void onBindViewHolder(@NonNull WlanViewHolder holder, int position)
  {
    // onClick reads this position tag; it is set again on each bind because holders are reused for
    // other rows.
    holder.itemView.setTag(Integer.valueOf(position));
    holder.infoIcon.setTag(Integer.valueOf(position));
    holder.ssidView.setText(String.valueOf(items.get(position).get("ssid")));
    // String.valueOf turns a missing or null encrymode into "null", so both that and an empty
    // string count as an open network.
    if ((String.valueOf(items.get(position).get("encrymode")).equals("null")) || (String.valueOf(items.get(position).get("encrymode")).isEmpty()))
    {
      // INVISIBLE keeps the icon's space so rows stay aligned.
      holder.lockIcon.setVisibility(View.INVISIBLE);
      holder.lockIcon.setImageResource(0);
    }
    else
    {
      holder.lockIcon.setVisibility(View.VISIBLE);
      holder.lockIcon.setImageResource(R.mipmap.wifi_password);
    }
    // level must parse as a number; a decimal is cut to an int. Integer division truncates toward
    // zero: -19..9 gives wifi_1, 10..19 wifi_2, 20..29 wifi_3, and 30 and up wifi_4.
    switch ((int) Double.parseDouble(String.valueOf(items.get(position).get("level"))) / 10 + 1)
    {
    default: 
      holder.signalIcon.setImageResource(R.mipmap.wifi_4);
      break;
    case 0: 
    case 1: 
      holder.signalIcon.setImageResource(R.mipmap.wifi_1);
      break;
    case 2: 
      holder.signalIcon.setImageResource(R.mipmap.wifi_2);
      break;
    case 3: 
      holder.signalIcon.setImageResource(R.mipmap.wifi_3);
    }
  }
  
  @Override
  public WlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    return new WlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wlan_network_item_by_ecu, parent, false));
  }
  
  public void setOnItemClickListener(OnItemClickListener listener)
  {
    itemClickListener = listener;
  }
  
  @Override
  public int getItemCount()
  {
    return items.size();
  }
  
  @Override
  public void onClick(View view)
  {
    // The tag holds the position set by the last bind of this view.
    int position = ((Integer)view.getTag()).intValue();
    // With no listener set, taps are read but dropped.
    if (itemClickListener != null)
    {
      ClickTarget target;
      // Only a view whose id is R.id.uid reports UID; every other id reports ITEM.
      if (view.getId() != R.id.uid) {
        target = ClickTarget.ITEM;
      } else {
        target = ClickTarget.UID;
      }
      itemClickListener.onItemClick(view, target, position);
    }
  }
  
  public static enum ClickTarget
  {
    ITEM,  UID,  CHECKBOX;
  }
  
  public class WlanViewHolder
    extends RecyclerView.ViewHolder
  {
    public TextView ssidView;
    public ImageView lockIcon;
    public ImageView signalIcon;
    public ImageView infoIcon;
    
    public WlanViewHolder(View rowView)
    {
      super(rowView);
      ssidView = ((TextView)rowView.findViewById(R.id.tv_ssid));
      lockIcon = ((ImageView)rowView.findViewById(R.id.iv_locked));
      signalIcon = ((ImageView)rowView.findViewById(R.id.iv_signal));
      infoIcon = ((ImageView)rowView.findViewById(R.id.iv_info));
      // The adapter itself is the click listener, so one onClick serves every row and its info
      // icon.
      infoIcon.setOnClickListener(WlanNetworkAdapter.this);
      rowView.setOnClickListener(WlanNetworkAdapter.this);
    }
  }
  
  public static abstract interface OnItemClickListener
  {
    public abstract void onItemClick(View view, WlanNetworkAdapter.ClickTarget target, int position);
  }
}
