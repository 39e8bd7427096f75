package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.meltato.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list dialog. Tapping a row selects it, closes the dialog and reports the index.
 * Setting new items selects the first row and reports index 0 (also for an empty list), the way a
 * spinner reports its first item; callers rely on that to initialise their state.
 */
public class OptionListDialog extends Dialog {

    public interface OnItemSelectListener {
        void onItemSelected(int index);
    }

    private View root;
    private ListView listView;
    private final List<String> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private OnItemSelectListener listener;

    public OptionListDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        root = View.inflate(getContext(), R.layout.dialog_option_list, null);
        listView = root.findViewById(R.id.option_list);
        // Rows are CheckedTextViews; the checked row is the current selection.
        adapter = new ArrayAdapter<>(getContext(), R.layout.item_option_list, items);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
    }

    private void onItemClick(int position) {
        setSelection(position);
        dismiss();
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    public void setItems(List<String> options) {
        items.clear();
        items.addAll(options);
        adapter.notifyDataSetChanged();
        setSelection(0);
        if (listener != null) {
            listener.onItemSelected(0);
        }
    }

    public void setOptions(List<String> options) {
        setItems(options);
    }

    public void setSelection(int index) {
        listView.setItemChecked(index, true);
        listView.setSelection(index);
    }

    public OptionListDialog setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
        return this;
    }

    public OptionListDialog setOnItemSelectedListener(OnItemSelectListener listener) {
        return setOnItemSelectListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(root);
    }
}
