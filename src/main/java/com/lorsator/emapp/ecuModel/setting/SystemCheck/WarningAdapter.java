/*
 * Shows a list of warning maps in a RecyclerView, one single-text row per map taken from its
 * warnInfo value, and reports row clicks by position to an optional listener. The list is kept by
 * reference, so the owner changes it in place and then calls notifyDataSetChanged.
 */
package com.lorsator.emapp.ecuModel.setting.SystemCheck;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.List;
import java.util.Map;

public class WarningAdapter extends RecyclerView.Adapter<WarningAdapter.BaseViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    int layoutMode;
    List<Map<String, String>> items ;

    private OnItemClickListener itemClickListener = null;

    public WarningAdapter(Context context, List<Map<String, String>> items, int layoutMode){
        this.context=context;
        this.layoutMode = layoutMode;
        this.items=items;
    }

    /**
     * The base holder only declares the text and divider fields; WarningViewHolder fills them from
     * the row layout.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public View divider;

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class WarningViewHolder extends BaseViewHolder {
        public WarningViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textview);
            divider = view.findViewById(R.id.view_divider);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // String.valueOf turns a missing warnInfo into the text "null".
        String item = String.valueOf(items.get(position).get("warnInfo"));
        holder.textView.setText(item);

        // Only the last row hides its divider; both cases are set because holders are recycled.
        if(position == items.size() - 1) holder.divider.setVisibility(View.GONE);
        else holder.divider.setVisibility(View.VISIBLE);

        // The position is read when the row is clicked, so it stays current after rows shift
        // without being rebound.
        final BaseViewHolder clickedHolder = holder;
        // Rows bound before setOnItemClickListener is called get no click handler until they are
        // bound again.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view) {
                    int adapterPosition = clickedHolder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return;
                    itemClickListener.onItemClick(view, adapterPosition);
                }
            });
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is not used.
        inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.system_check_item_by_ecu, parent, false);
        return new WarningViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

}
