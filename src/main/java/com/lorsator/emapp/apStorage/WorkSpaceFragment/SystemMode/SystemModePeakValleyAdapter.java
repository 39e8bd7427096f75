/*
 * Shows a list of time-period strings as RecyclerView rows, each drawn as a "start~end" label, and
 * forwards taps to one registered listener. Each item string holds two HHmmss times back to back.
 * The adapter fills its own list through CommUtils.deepCopyList instead of keeping the caller's
 * list. onBindViewHolder stores the row position as a view tag, and the single onClick reads that
 * tag back to report the position. It also tells the listener, through ClickTarget, whether the
 * time widget or the rest of the row was tapped.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util2.CommUtils;
import app.util2.DateUtils;

/**
 * The adapter itself is the click listener for every holder's time view and row view.
 */
public class SystemModePeakValleyAdapter extends RecyclerView.Adapter<SystemModePeakValleyAdapter.TimeViewHolder> implements android.view.View.OnClickListener {
    private List<String> items = new ArrayList<>();
    private static HashMap<Integer, Boolean> checkedStates = new HashMap<>();
    private OnItemClickListener listener = null;
    private SystemModePeakValleyActivityByStorage activity;

    public SystemModePeakValleyAdapter(SystemModePeakValleyActivityByStorage activity, List<String> timePeriod) {
        this.activity = activity;
        if (timePeriod != null) {
            items.addAll(CommUtils.deepCopyList(timePeriod));
        }
    }

    /**
     * Replaces every row and refreshes the whole list rather than individual positions.
     */
    public void setItems(List<String> timePeriod) {
        items.clear();
        items.addAll(CommUtils.deepCopyList(timePeriod));
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TimeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_peak_valley_by_storage, parent, false);
        return new TimeViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    @Override
    public void onBindViewHolder(@NonNull SystemModePeakValleyAdapter.TimeViewHolder holder, int position) {
        // Both views are tagged with the position because onClick casts the tag straight to int. A
        // view that was never bound here would have no tag to read.
        holder.itemView.setTag(position);

        holder.timeView.setTag(position);
        // Characters 0-5 are the start time and 6-11 the end time, so each item needs at least 12
        // digits, e.g. "220000060000" gives 220000 and 060000.
        String startTime = String.valueOf(items.get(position)).substring(0, 6);
        String endTime = String.valueOf(items.get(position)).substring(6, 12);
        // A numeric start greater than its end means the period crosses midnight. For example,
        // 220000 > 060000 shows "22:00~" plus the next-day label plus "06:00". "080000120000"
        // shows the plain "08:00~12:00".
        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
            holder.timeView.setName(DateUtils.convertDate(startTime, "HHmmss", "HH:mm") + "~" + CommUtils.getResStringOrDefault(R.string.ess_time_next_day, "") + DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
        } else {
            holder.timeView.setName(DateUtils.convertDate(startTime, "HHmmss", "HH:mm") + "~" + DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        ClickTarget target;
        int position = (int) v.getTag();
        if (listener != null) {
            // cs_time is the id the holder uses for timeView, so taps on it report TIME and taps
            // elsewhere on the row report ITEM.
            if (v.getId() == R.id.cs_time) {
                target = ClickTarget.TIME;
            } else {
                target = ClickTarget.ITEM;
            }
            listener.onItemClick(v, target, position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, ClickTarget target, int position);
    }

    public enum ClickTarget {
        ITEM,
        TIME,
    }

    public class TimeViewHolder extends RecyclerView.ViewHolder {
        public ClickInSettingUnitViewByEcu timeView;
        public TimeViewHolder(@NonNull View itemView) {
            super(itemView);

            timeView = itemView.findViewById(R.id.cs_time);
            // Both listeners refer to the enclosing adapter instance, which is why the holder is
            // an inner class.
            timeView.setOnClickListener(SystemModePeakValleyAdapter.this);
            itemView.setOnClickListener(SystemModePeakValleyAdapter.this);
        }
    }
}
