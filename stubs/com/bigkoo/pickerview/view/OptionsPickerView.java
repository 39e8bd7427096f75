// Stand-in for the Android-PickerView library (not served here): one to three linked wheels; the
// second shows list2.get(pos1), the third list3.get(pos1).get(pos2).
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final WheelView wheel1;
    private final WheelView wheel2;
    private final WheelView wheel3;
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    private boolean updating;

    public OptionsPickerView(PickerOptions options) {
        super(options, "optionspicker");
        wheel1 = addWheel();
        wheel2 = addWheel();
        wheel3 = addWheel();
        wheel1.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (!updating) {
                    select(index, 0, 0);
                }
            }
        });
        wheel2.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (!updating) {
                    select(wheel1.getCurrentItem(), index, 0);
                }
            }
        });
        setPicker(null, null, null);
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items,
                          List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        wheel3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        select(options.option1, options.option2, options.option3);
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        options.option1 = option1;
        options.option2 = option2;
        options.option3 = option3;
        select(option1, option2, option3);
    }

    /** Fills the wheels for the given positions (clamped to the lists). */
    private void select(int option1, int option2, int option3) {
        updating = true;
        wheel1.setItems(items1);
        wheel1.setCurrentItem(option1);
        int pos1 = wheel1.getCurrentItem();
        wheel2.setItems(items2 != null && pos1 < items2.size() ? items2.get(pos1) : null);
        wheel2.setCurrentItem(option2);
        int pos2 = wheel2.getCurrentItem();
        List<List<T>> third = items3 != null && pos1 < items3.size() ? items3.get(pos1) : null;
        wheel3.setItems(third != null && pos2 < third.size() ? third.get(pos2) : null);
        wheel3.setCurrentItem(option3);
        updating = false;
    }

    @Override
    public void returnData() {
        if (options.optionsSelectListener != null) {
            options.optionsSelectListener.onOptionsSelect(wheel1.getCurrentItem(),
                    wheel2.getCurrentItem(), wheel3.getCurrentItem(), null);
        }
    }
}
