/*
 * Feeds a RecyclerView of uid rows, each with a checkbox, a sync icon and a striped background.
 * Checked state sits in a static map from index to boolean that every instance shares. The
 * constructor and selectAll write one value to every index, and each bound checkbox writes its own
 * index and tells the activity whether all rows are checked. Taps on the row or on the uid text go
 * through onClick, which reads the position from the tapped view's tag and passes it, with a
 * ClickTarget, to the listener.
 */
package app.ecu.adapter;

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
import com.lorsator.emapp.ecuModel.setting.idManagement.IdManagementActivityByEcu;
import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdManagementAdapter extends RecyclerView.Adapter<IdManagementAdapter.ItemViewHolder>
        implements View.OnClickListener {

    public interface ItemClickListener {
        void onItemClick(View v, ClickTarget clickTarget, int position);
    }

    public enum ClickTarget {
        ITEM, UID, CHECKBOX
    }

    /**
     * Created once for the class; building another adapter overwrites indexes 0 to size-1 but
     * keeps any higher ones.
     */
    private static HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    private IdManagementActivityByEcu activity;
    private List<Map<String, Object>> items;
    private List<Map<String, Object>> uidList = new ArrayList<>();
    private ItemClickListener listener = null;

    public IdManagementAdapter(IdManagementActivityByEcu activity, List<Map<String, Object>> items) {
        this.items = items;
        this.activity = activity;
        applyChecked(false);
    }

    private void applyChecked(boolean checked) {
        for (int i = 0; i < items.size(); i++) {
            getCheckedStates().put(i, checked);
        }
    }

    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public String getAllUids() {
        String str = "";
        for (int i = 0; i < getItemCount(); i++) {
            str += items.get(i).get("uid");
        }
        return str;
    }

    /**
     * Indexes that have no entry in the map count as unchecked.
     */
    public String getSelectedUids() {
        String str = "";
        for (int i = 0; i < getItemCount(); i++) {
            if (getCheckedStates().get(i) != null)
                if (getCheckedStates().get(i)) {
                    str += items.get(i).get("uid");
                }
        }
        return str;
    }

    /**
     * Builds a new list of every uid as a string on each call; the uidList field is left
     * untouched.
     */
    public ArrayList<String> getUidList() {
        ArrayList<String> uidList = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            uidList.add(String.valueOf(items.get(i).get("uid")));
        }
        return uidList;
    }

    /**
     * whether every checkbox is checked
     *
     * @return true or false
     */
    public Boolean isAllSelected() {
        // Compares the lengths of the concatenated strings. For example, uids 12 and 345 both
        // checked give 5 against 5, so true; only 345 checked gives 3 against 5, so false.
        if (getSelectedUids().length() == getAllUids().length())
            return true;
        else
            return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, int position){
        // The tags carry the position that onClick reads back from the row and from the uid text.
        holder.itemView.setTag(position);
        holder.checkBox.setTag(position);
        holder.uidText.setTag(position);
        holder.uidText.setText(String.valueOf(items.get(position).get("uid")));

        // String.valueOf makes a stored 1 match whether it is an Integer or a String; any other
        // value, null included, shows the un-synced icon.
        if (String.valueOf(items.get(position).get("visible")).equals("1"))
            holder.syncedIcon.setImageResource(R.mipmap.ok_36);
        else
            holder.syncedIcon.setImageResource(R.mipmap.un_synced);

        // Even positions take the dividing-line colour and odd ones card_bg, so rows 0 and 2 match
        // while row 1 differs. The colour is set on every bind because holders are reused.
        if (position % 2 == 0) {
            holder.rowLayout.setBackgroundColor(SkinCompatResources.getColor(
                    activity, R.color.colorSettingDividingLine));
        } else {
            holder.rowLayout.setBackgroundColor(SkinCompatResources.getColor(
                    activity, R.color.card_bg));
        }

        //Set the state of checkbox
        holder.checkBox.setOnCheckedChangeListener(null);
        // The listener was cleared just before this, so loading this row's state cannot fire the
        // old listener, whose captured position belongs to the row the holder showed earlier.
        holder.checkBox.setChecked(getCheckedStates().get(position));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Uses the position captured at bind time; a holder gets a new listener each time
                // it is rebound to another row.
                getCheckedStates().put(position, isChecked);
                activity.setCheckAll(isAllSelected());
            }
        });
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the row its layout params and
        // leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .id_item_by_ecu, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * Writes the same value to every index, then notifyDataSetChanged rebinds the rows so the
     * checkboxes show it.
     */
    public void selectAll(boolean selected) {
        applyChecked(selected);
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView uidText;
        public CheckBox checkBox;
        public ImageView syncedIcon;
        public LinearLayout rowLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            uidText = (TextView) itemView.findViewById(R.id.uid);
            syncedIcon = (ImageView) itemView.findViewById(R.id.uid_synced);
            checkBox = (CheckBox) itemView.findViewById(androidx.appcompat.R.id.checkbox);
            rowLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_uid);

            // Both views route taps to the adapter's onClick; the checkbox gets no click listener
            // here, only the change listener set on bind.
            uidText.setOnClickListener(IdManagementAdapter.this);
            itemView.setOnClickListener(IdManagementAdapter.this);
        }
    }
    
    @Override
    public void onClick(View v){
        // Reads the position set on bind. A view with id uid maps to UID and any other view to
        // ITEM; nothing is sent while listener is null.
        final int pos = (Integer) v.getTag();
        if (this.listener != null){
            listener.onItemClick(v, v.getId() != R.id.uid?
                ClickTarget.ITEM:ClickTarget.UID, pos);
        }
    }
}
