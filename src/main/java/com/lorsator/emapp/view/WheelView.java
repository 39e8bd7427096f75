/*
 * Wheel picker whose centre text and divider colours come from the active skin; they are set at
 * construction and set again whenever the skin changes.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.meltato.R;

import skin.support.widget.SkinCompatSupportable;

import skin.support.content.res.SkinCompatResources;

public class WheelView extends com.contrarywind.view.WheelView implements SkinCompatSupportable {
    public WheelView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setTextColorCenter(SkinCompatResources.getColor(getContext(),R.color.dialog_text));
        setDividerColor(SkinCompatResources.getColor(getContext(),R.color.colorSettingDividingLine));
    }

    @Override
    public void applySkin() {
        // Repeats the constructor's colour lookups so that a skin switch recolours an existing
        // wheel.
        setTextColorCenter(SkinCompatResources.getColor(getContext(),R.color.dialog_text));
        setDividerColor(SkinCompatResources.getColor(getContext(),R.color.colorSettingDividingLine));
    }
}
