/*
 * Shows a RecyclerView of battery SN rows backed by a shared BatteryBean list, capped at maxCount
 * rows. Each holder gets one TextWatcher and one delete click listener when it is created. Both
 * look up the row's adapter position only when the event fires and pass it to the
 * BatteryItemListener, which must change the list and notify the adapter itself. Binding removes
 * the watcher while it sets the SN text, then adds it back, and turns the bean's error code into a
 * visible message or a hidden error view.
 */
package adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.apStorage.bean.BatteryBean;

import java.util.List;

/**
 * Scanned battery SNs: each row has its number, an editable SN field, the error for the bean's
 * error code and a delete button. At most maxCount rows are shown. scanType 2 means digit-only
 * SNs, so the field takes numbers only; other types take text.
 */
public class BatteryListAdapter extends RecyclerView.Adapter<BatteryListAdapter.ViewHolder> {

    /**
     * Every position passed here is a current adapter position, which is also an index into the
     * bean list.
     */
    public interface BatteryItemListener {
        void onSnChanged(EditText view, String text, int position);

        void onItemRemoved(int position);
    }

    private final Activity activity;
    private final int maxCount;
    private final List<BatteryBean> items;
    private final int scanType;
    /**
     * Stays null until a setter is called; edits and delete taps before then are dropped.
     */
    private BatteryItemListener listener;

    public BatteryListAdapter(Activity activity, int maxCount, List<BatteryBean> items, int scanType) {
        this.activity = activity;
        this.maxCount = maxCount;
        this.items = items;
        this.scanType = scanType;
    }

    public void setItemListener(BatteryItemListener listener) {
        this.listener = listener;
    }

    /**
     * Does the same as setItemListener.
     */
    public void setBatteryItemListener(BatteryItemListener listener) {
        setItemListener(listener);
    }

    @Override
    public int getItemCount() {
        // The list is cut at maxCount, so 12 beans with maxCount 10 give 10 rows and the last two
        // beans are never bound.
        return Math.min(items.size(), maxCount);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so a row's id changes when a row above it is removed.
        return position;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_battery_sn, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        // scanType is final, so the input type only needs to be set once for each holder.
        holder.snEdit.setInputType(scanType == 2 ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The position is read when the event fires rather than captured at bind time,
                // because a recycled or moved holder shows another row. NO_POSITION (a removed row
                // or a pending layout) skips the callback.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onSnChanged(holder.snEdit, s.toString(), position);
                }
            }
        };
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the watcher, the click resolves its row at tap time and ignores holders
                // that have no position.
                int position = holder.getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onItemRemoved(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BatteryBean bean = items.get(position);
        holder.indexText.setText(String.valueOf(position + 1));
        // The watcher is off while the text is set, so binding does not report a change. Equal
        // text is not set again, which keeps the cursor while the user types.
        holder.snEdit.removeTextChangedListener(holder.watcher);
        // bean.getSn() must not be null here, or the comparison throws.
        if (!bean.getSn().equals(holder.snEdit.getText().toString())) {
            holder.snEdit.setText(bean.getSn());
        }
        holder.snEdit.addTextChangedListener(holder.watcher);
        // The default branch hides the error view, so a recycled row that showed an error for
        // another bean does not keep it.
        switch (bean.getErrorCode()) {
            case BatteryBean.CODE_NULL:
                holder.errorText.setText(R.string.scan_battery_error_null);
                holder.errorText.setVisibility(View.VISIBLE);
                break;
            case BatteryBean.CODE_REPEAT:
                holder.errorText.setText(R.string.scan_battery_error_repeat);
                holder.errorText.setVisibility(View.VISIBLE);
                break;
            case BatteryBean.CODE_ERROR:
                holder.errorText.setText(R.string.msg_battery_scan_error);
                holder.errorText.setVisibility(View.VISIBLE);
                break;
            default:
                holder.errorText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * watcher is set by onCreateViewHolder and is the same object that onBindViewHolder removes
     * and adds back.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView indexText;
        EditText snEdit;
        TextView errorText;
        ImageView deleteButton;
        TextWatcher watcher;

        ViewHolder(View itemView) {
            super(itemView);
            indexText = (TextView) itemView.findViewById(R.id.tv_index);
            snEdit = (EditText) itemView.findViewById(R.id.et_sn);
            errorText = (TextView) itemView.findViewById(R.id.tv_error);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }
}
