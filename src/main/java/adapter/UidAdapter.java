/*
 * Lists uids in a RecyclerView with a checkbox and a synced icon on each row. Check state is kept
 * apart from the rows in checkedMap, keyed by position. applyChecked fills it for positions 0 to
 * items.size() - 1, once at construction and again on each selectAll. A checkbox change stores the
 * new state under the holder's current position, then tells the activity whether every row is now
 * selected. isAllSelected works this out by comparing the lengths of two joined uid strings.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.setting.DIY.DiyIdManagementActivityByEcu;
import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UID list of the DIY ID management screen: one row per uid with a checkbox and a synced icon.
 * Same rows as app.ecu.adapter.IdManagementAdapter; a checkbox change reports the select-all
 * state back to the activity.
 */
public class UidAdapter extends RecyclerView.Adapter<UidAdapter.ItemViewHolder> {
    /**
     * Row position to checked state, filled for every row by applyChecked.
     */
    private final HashMap<Integer, Boolean> checkedMap = new HashMap<>();
    private final DiyIdManagementActivityByEcu activity;
    private final List<Map<String, Object>> items;

    /**
     * The map is filled for the rows present now; rows added to the list later have no entry until
     * selectAll runs, and count as unchecked.
     */
    public UidAdapter(DiyIdManagementActivityByEcu activity, List<Map<String, Object>> items) {
        this.activity = activity;
        this.items = items;
        applyChecked(false);
    }

    private void applyChecked(boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            checkedMap.put(i, checked);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect what rows show when they are next
     * bound.
     */
    public HashMap<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    /**
     * All uids joined without a separator.
     */
    public String getAllUids() {
        // String concatenation of null appends "null" for a row without a uid.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < getItemCount(); i++) {
            str.append(items.get(i).get("uid"));
        }
        return str.toString();
    }

    /**
     * The checked uids joined without a separator. Rows without an entry count as unchecked.
     */
    public String getCheckedUidString() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < getItemCount(); i++) {
            if (Boolean.TRUE.equals(checkedMap.get(i))) {
                str.append(items.get(i).get("uid"));
            }
        }
        return str.toString();
    }

    /**
     * Unlike the joined strings, this keeps each uid as its own element.
     */
    public ArrayList<String> getUidList() {
        ArrayList<String> uidList = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            uidList.add(String.valueOf(items.get(i).get("uid")));
        }
        return uidList;
    }

    /**
     * Both joined strings only grow, so equal lengths mean every uid's length was counted. With
     * uids "1001" and "1002" all checked, 8 equals 8; with one unchecked, 4 is not 8. An empty
     * list gives 0 == 0, which is true.
     */
    public boolean isAllSelected() {
        return getCheckedUidString().length() == getAllUids().length();
    }

    /**
     * Overwrites every position's state, then rebinds all rows so the checkboxes show it.
     */
    public void selectAll(boolean selected) {
        applyChecked(selected);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.id_item_by_ecu, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.uidText.setText(String.valueOf(items.get(position).get("uid")));
        // visible "1" means the uid came from the ECU.
        if ("1".equals(String.valueOf(items.get(position).get("visible"))))
            holder.syncedIcon.setImageResource(R.mipmap.ok_36);
        else
            holder.syncedIcon.setImageResource(R.mipmap.un_synced);
        // Backgrounds alternate by position: even rows use the divider color, odd rows the card
        // color.
        if (position % 2 == 0) {
            holder.rowLayout.setBackgroundColor(SkinCompatResources.getColor(activity, R.color.colorSettingDividingLine));
        } else {
            holder.rowLayout.setBackgroundColor(SkinCompatResources.getColor(activity, R.color.card_bg));
        }
        // Detached first so that setting the state does not fire the previous row's listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        // A position with no entry shows as unchecked.
        holder.checkBox.setChecked(Boolean.TRUE.equals(checkedMap.get(position)));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position is read at change time, so the state is stored for whatever row the
                // holder shows at that moment.
                checkedMap.put(holder.getAdapterPosition(), isChecked);
                activity.setSelectAll(isAllSelected());
            }
        });
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView uidText;
        CheckBox checkBox;
        ImageView syncedIcon;
        LinearLayout rowLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            uidText = (TextView) itemView.findViewById(R.id.uid);
            syncedIcon = (ImageView) itemView.findViewById(R.id.uid_synced);
            checkBox = (CheckBox) itemView.findViewById(androidx.appcompat.R.id.checkbox);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_uid);
        }
    }
}
