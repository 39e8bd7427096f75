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

/**
 * Shows WLAN scan rows. Row and info-icon clicks both go through this adapter's onClick, which
 * reads the row position from the clicked view's tag.
 */
public class WlanNetworkAdapter
  extends RecyclerView.Adapter<WlanNetworkAdapter.WlanViewHolder>
  implements View.OnClickListener
{
  private static HashMap<Integer, Boolean> checkedStates = new HashMap();
  private List<Map<String, Object>> items = new ArrayList();
  private OnItemClickListener itemClickListener = null;
  private WLANSTAActivityByStorage activity;
  
  public WlanNetworkAdapter(WLANSTAActivityByStorage paramWLANSTAActivityByStorage, List<Map<String, Object>> paramList)
  {
    activity = paramWLANSTAActivityByStorage;
  }
  
  /**
   * Replaces the whole list. It starts empty and stays empty until this is called. Only the listed
   * keys are copied into fresh maps, and conn_flag is reset to "0" on every row.
   */
  public void setItems(List<Map<String, Object>> paramList)
  {
    items.clear();
    for (Map localMap1 : paramList)
    {
      Map localMap2 = new HashMap();
      localMap2.put("connectStatus", localMap1.get("connectStatus"));
      localMap2.put("ssid", localMap1.get("ssid"));
      localMap2.put("level", localMap1.get("level"));
      localMap2.put("ifkey", localMap1.get("ifkey"));
      localMap2.put("mac", localMap1.get("mac"));
      localMap2.put("encrymode", localMap1.get("encrymode"));
      localMap2.put("conn_flag", "0");
      items.add(localMap2);
    }
    notifyDataSetChanged();
  }
  
  @Override
  public void onBindViewHolder(@NonNull WlanViewHolder paramWlanViewHolder, int paramInt)
  {
    // Holders are reused, so the position tag must be rewritten on every bind or clicks would
    // report a stale row.
    paramWlanViewHolder.itemView.setTag(Integer.valueOf(paramInt));
    paramWlanViewHolder.infoIcon.setTag(Integer.valueOf(paramInt));
    paramWlanViewHolder.ssidView.setText(String.valueOf(((Map)items.get(paramInt)).get("ssid")));
    // String.valueOf turns a missing or null value into "null", so both that and an empty string
    // mean no lock icon.
    if ((String.valueOf(((Map)items.get(paramInt)).get("encrymode")).equals("null")) || (String.valueOf(((Map)items.get(paramInt)).get("encrymode")).isEmpty()))
    {
      // 4 is INVISIBLE, which keeps the icon's space so rows stay aligned. 0 below is VISIBLE.
      paramWlanViewHolder.lockIcon.setVisibility(4);
      paramWlanViewHolder.lockIcon.setImageResource(0);
    }
    else
    {
      paramWlanViewHolder.lockIcon.setVisibility(0);
      paramWlanViewHolder.lockIcon.setImageResource(R.mipmap.wifi_password);
    }
    // level must parse as a number; a decimal is cut to an int. Integer division truncates toward
    // zero: -19..9 gives wifi_1, 10..19 wifi_2, 20..29 wifi_3, and 30 and up wifi_4.
    switch ((int) Double.parseDouble(String.valueOf(((Map)items.get(paramInt)).get("level"))) / 10 + 1)
    {
    default: 
      paramWlanViewHolder.signalIcon.setImageResource(R.mipmap.wifi_4);
      break;
    case 0: 
    case 1: 
      paramWlanViewHolder.signalIcon.setImageResource(R.mipmap.wifi_1);
      break;
    case 2: 
      paramWlanViewHolder.signalIcon.setImageResource(R.mipmap.wifi_2);
      break;
    case 3: 
      paramWlanViewHolder.signalIcon.setImageResource(R.mipmap.wifi_3);
    }
  }
  
  @Override
  public WlanViewHolder onCreateViewHolder(@NonNull ViewGroup paramViewGroup, int paramInt)
  {
    View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.wlan_network_item_by_ecu, paramViewGroup, false);
    return new WlanViewHolder(localView);
  }
  
  public void setOnItemClickListener(OnItemClickListener paramOnItemClickListener)
  {
    itemClickListener = paramOnItemClickListener;
  }
  
  @Override
  public int getItemCount()
  {
    return items.size();
  }
  
  @Override
  public void onClick(View paramView)
  {
    int i = ((Integer)paramView.getTag()).intValue();
    if (itemClickListener != null)
    {
      ClickTarget localClickTarget;
      // Only a view with id uid reports UID. The row and the info icon both report ITEM, and
      // CHECKBOX is never produced here.
      if (paramView.getId() != R.id.uid) {
        localClickTarget = ClickTarget.ITEM;
      } else {
        localClickTarget = ClickTarget.UID;
      }
      itemClickListener.onItemClick(paramView, localClickTarget, i);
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
    
    public WlanViewHolder(View paramView)
    {
      super(paramView);
      ssidView = ((TextView)paramView.findViewById(R.id.tv_ssid));
      lockIcon = ((ImageView)paramView.findViewById(R.id.iv_locked));
      signalIcon = ((ImageView)paramView.findViewById(R.id.iv_signal));
      infoIcon = ((ImageView)paramView.findViewById(R.id.iv_info));
      // One shared listener for both views; onClick tells them apart by view id.
      infoIcon.setOnClickListener(WlanNetworkAdapter.this);
      paramView.setOnClickListener(WlanNetworkAdapter.this);
    }
  }
  
  public static abstract interface OnItemClickListener
  {
    public abstract void onItemClick(View paramView, WlanNetworkAdapter.ClickTarget paramClickTarget, int paramInt);
  }
}
