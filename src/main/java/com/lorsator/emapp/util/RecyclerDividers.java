package com.lorsator.emapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerDividers {

    /** A divider between the rows of a vertical list, drawn with the given drawable. */
    public static RecyclerView.ItemDecoration createDivider(Context context, Drawable drawable) {
        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(drawable);
        return divider;
    }
}
