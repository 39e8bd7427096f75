// Stand-in for the contrarywind WheelView (Android-PickerView, not served here): a NumberPicker
// showing a list of items (each followed by an optional label) and reporting the current position.
package com.contrarywind.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

public class WheelView extends NumberPicker {

    /** Called when the current position changes, by scrolling or by setCurrentItem. */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    private List<?> items;
    private String label = "";
    private int textColorCenter;
    private int textColorOut;
    private int dividerColor;
    private OnItemSelectedListener onItemSelectedListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(newVal);
                }
            }
        });
        setItems(null);
    }

    /** Replaces the shown items (null or empty shows one blank row); keeps the position if it still fits. */
    public void setItems(List<?> items) {
        this.items = items;
        int count = getItemsCount();
        String[] shown = new String[Math.max(count, 1)];
        shown[0] = "";
        for (int i = 0; i < count; i++) {
            shown[i] = items.get(i) + label;
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(shown.length - 1);
        setDisplayedValues(shown);
        setWrapSelectorWheel(false);
    }

    public int getItemsCount() {
        return items == null ? 0 : items.size();
    }

    public void setCurrentItem(int index) {
        int old = getValue();
        setValue(Math.max(0, Math.min(index, getMaxValue())));
        if (getValue() != old && onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(getValue());
        }
    }

    public int getCurrentItem() {
        return getValue();
    }

    /** Text shown after each item, e.g. a unit. */
    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        setItems(items);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /** NumberPicker has one text colour, so the centre colour is used for all items. */
    public void setTextColorCenter(int color) {
        textColorCenter = color;
        setTextColor(color);
    }

    /** Kept only: NumberPicker draws all items in one colour. */
    public void setTextColorOut(int color) {
        textColorOut = color;
    }

    /** Kept only: NumberPicker has no divider colour setter. */
    public void setDividerColor(int color) {
        dividerColor = color;
    }
}
