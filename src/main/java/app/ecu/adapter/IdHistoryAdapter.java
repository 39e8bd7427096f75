/*
 * Backs a ListView of uid rows, each with one checkbox, used to pick history entries to save.
 * Checked state lives in a static map from index to boolean. The constructor and reset() set every
 * row in that map to false. getView binds each box to its row's state, and the box's listener
 * writes changes back and tells the activity whether all rows are checked. saveSelected then turns
 * the checked rows into records and saves them through UidDatabase.
 */
package app.ecu.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.setting.idManagement.IdHistoryActivityByEcu;
import database.UidDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IdHistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, Object>> data;
    /**
     * Static, so every instance shares it; each constructor call replaces it with a new empty map
     * before filling it.
     */
    private static HashMap<Integer, Boolean> checkedStates;
    private int selectedPosition = -1;
    private IdHistoryActivityByEcu activity;
    private UidDatabase store;
    private String ecuId = "000000000000";
    private List<Map<String, Object>> items = new ArrayList<>();

    public IdHistoryAdapter(IdHistoryActivityByEcu activity, List<Map<String, Object>> data,
                            int resource, String[] from, int[] to) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.data = data;
        this.checkedStates = new HashMap<Integer, Boolean>();
        this.store = new UidDatabase(activity);
        initChecked();
        // The current device id is used for saved records only when it is non-empty; otherwise
        // ecuId keeps its default.
        String ecuIdTemp = BaseApplication.getApStorageInfo().getCurrentDeviceId();
        if (!ecuIdTemp.isEmpty())
            ecuId = ecuIdTemp;
    }

    /**
     * Writes false for each index from 0 to size-1; any entries at higher indexes are left as they
     * are.
     */
    private void initChecked() {
        for (int i = 0; i < data.size(); i++) {
            getCheckedStates().put(i, false);
        }
    }

    /**
     * Collects each checked row as a map holding the uid as a string, visible set to 2 and the
     * current ecuId, then saves them all in one call. Returns true only when at least one row was
     * checked; otherwise the store is not touched. Every row index must have an entry in the map.
     */
    public Boolean saveSelected() {
        List<Map<String, Object>> itemList = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (getCheckedStates().get(i)) {
                Map<String, Object> item = new HashMap<>();
                item.put("uid", String.valueOf(data.get(i).get("uid")));
                item.put("visible", 2);
                item.put("ecu_id", ecuId);
                itemList.add(item);
            }
        }
        if (!itemList.isEmpty()) {
            store.saveUids(itemList);
            return true;
        }
        return false;
    }

    /**
     * whether every checkbox is checked
     *
     * @return true or false
     */
    public Boolean isAllSelected() {
        // Compares the lengths of the concatenated selected and all uids. For example, rows A1 and
        // B2 both checked give 4 against 4, so true; only A1 checked gives 2 against 4, so false.
        if (getSelectedUids().length() == getAllUids().length())
            return true;
        else
            return false;
    }

    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    public String getAllUids() {
        String str = "";
        for (int i = 0; i < getCount(); i++) {
            str += data.get(i).get("uid");
        }
        return str;
    }

    public String getSelectedUids() {
        String str = "";
        for (int i = 0; i < getCount(); i++) {
            if (getCheckedStates().get(i)) {
                str += data.get(i).get("uid");
            }
        }
        return str;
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


    /**
     * Kept in the row view's tag, so a recycled row skips findViewById.
     */
    public class ViewHolder {
        CheckBox checkBox;
    }

    /**
     * implement getview method
     *
     * @param position list position
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.id_history_item_by_ecu, null);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        String strText = String.valueOf(data.get(position).get("uid"));

        //set checkbox tag position
        holder.checkBox.setTag(Integer.valueOf(position));
        holder.checkBox.setText(strText);
        //set checkbox checked status
        holder.checkBox.setChecked(getCheckedStates().get(position));

        // Attached after setChecked. During that call, any listener left from an earlier row fires
        // instead, but it reads the tag already set to this position and writes back the value
        // just loaded, so the map stays the same.
        holder.checkBox.setOnCheckedChangeListener(new CheckedChangeListener());
        return view;
    }

    /**
     * a checkbox status has change,we need to update the status in checkedStates and show in
     * screen display
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position comes from the checkbox tag, so the same listener class works for
            // whichever row the view currently shows.
            getCheckedStates().put((Integer) buttonView.getTag(), isChecked);
            activity.setCheckBoxAll(isAllSelected());
        }
    }

    /**
     * initialize the state of listview
     */
    public void reset() {
        // Unchecks every row, then notifyDataSetChanged redraws the list so the boxes show it.
        initChecked();
        notifyDataSetChanged();
    }
}
