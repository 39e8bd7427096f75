// Stand-in for ZXingLite 1.x (not served here): the scan-frame view over the preview. No camera
// is available, so it is a plain, empty View that layouts and findViewById casts can use.
package com.king.zxing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
