/*
 * Shows key/value pairs in a list dialog and tells a ToggleListener true when the user leaves it
 * by touching outside or pressing back. onCreate sets the layout, enables cancel on outside touch
 * and attaches a DataDialogAdapter over the given keys and values. In both exit paths the listener
 * is called before the superclass handles the same touch or back press.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.LinkedHashMap;
import java.util.List;

class DataDialog extends Dialog {
    private final LinkedHashMap<String, String> values;
    /**
     * Sets the row order and count; values only supplies the text shown for each key.
     */
    private final List<String> keys;
    private ToggleListener listener;

    DataDialog(@NonNull Context context, LinkedHashMap<String, String> values, List<String> keys, ToggleListener listener) {
        super(context);
        this.values = values;
        this.keys = keys;
        this.listener = listener;
    }

    private void initList() {
        RecyclerView list = findViewById(R.id.data_dialog_recycle);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new DataDialogAdapter(values, keys));
    }

    private boolean isOutsideTouch(Context context, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // 触摸点超出窗口边界加上触摸容差即视为在窗口外
        int mSlop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        View decorView = getWindow().getDecorView();

        // With a slop of 16 px and an 800 px wide window, x = -20 counts as outside, while x = -10
        // and x = 810 do not.
        return x < -mSlop || y < -mSlop
                || x > (decorView.getWidth() + mSlop) || y > (decorView.getHeight() + mSlop);
    }

    /***************************OVERRIDE***************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_dialog);
        setCanceledOnTouchOutside(true);
        initList();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Runs for every event outside the bounds, not only the first down, so the listener can be
        // told more than once.
        if (isOutsideTouch(this.getContext(), event)) {
            listener.onToggle(true);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        listener.onToggle(true);
        super.onBackPressed();
    }

    /***************************LISTENER***************************/
    public interface ToggleListener {
        void onToggle(boolean toggle);
    }
}
