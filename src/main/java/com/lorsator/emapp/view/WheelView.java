package com.lorsator.emapp.view;

import android.content.Context;
import android.util.AttributeSet;

import com.meltato.R;

import theme.Refreshable;

import skin.ColorUtils;

public class WheelView extends com.contrarywind.view.WheelView implements Refreshable {
    public WheelView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setTextColorCenter(ColorUtils.getColor(getContext(),R.color.dialog_text));
        setDividerColor(ColorUtils.getColor(getContext(),R.color.colorSettingDividingLine));
    }

    @Override
    public void refreshSkin() {
        setTextColorCenter(ColorUtils.getColor(getContext(),R.color.dialog_text));
        setDividerColor(ColorUtils.getColor(getContext(),R.color.colorSettingDividingLine));
    }
}
