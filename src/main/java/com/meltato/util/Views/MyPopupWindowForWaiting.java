package com.meltato.util.Views;

import android.content.Context;
import android.view.ViewGroup;

import com.meltato.util.popwindow.MyPopupWindowForSearch;

/**
 * The waiting popup of the module page: the search waiting popup that, when cancelable, the user
 * may also close with a touch outside it or the back key.
 */
public class MyPopupWindowForWaiting extends MyPopupWindowForSearch {

    public MyPopupWindowForWaiting(Context context, ViewGroup viewGroup, boolean cancelable) {
        super(context, viewGroup);
        this.setFocusable(cancelable);
        this.setOutsideTouchable(cancelable);
    }
}
