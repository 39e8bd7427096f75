/*
 * A LinearLayoutManager that behaves like its parent except that an IndexOutOfBoundsException
 * thrown during a layout pass is caught and printed instead of propagating.
 */
package com.lorsator.emapp.apStorage.BasePackage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewNoBugLinearLayoutManager extends LinearLayoutManager {
    public RecyclerViewNoBugLinearLayoutManager(Context context) {
        super(context);
    }

    public RecyclerViewNoBugLinearLayoutManager(Context context, @Nullable AttributeSet attrs,
                                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // 忽略布局时的索引越界异常
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The exception is only printed, so the layout pass ends early at the point where it
            // failed and the caller carries on as if layout had finished.
            e.printStackTrace();
        }
    }
}
