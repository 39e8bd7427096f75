/*
 * Combines a LinearGradient shader with a click listener. The constructors pass gradient geometry,
 * colours and tile mode straight to LinearGradient, and a click shows a short toast with fixed
 * text.
 */
package com.meltato.util.UITools;

import android.content.Context;
import android.graphics.LinearGradient;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.Toast;

public class PanelTable  extends LinearGradient implements  View.OnClickListener {

    /**
     * Set only by the third constructor; the other two leave it null.
     */
    private Context  context;

    public PanelTable(float x0, float y0, float x1, float y1, @NonNull int[] colors, @Nullable float[] positions, @NonNull TileMode tile) {
        super(x0, y0, x1, y1, colors, positions, tile);
    }

    public PanelTable(float x0, float y0, float x1, float y1, int color0, int color1, @NonNull TileMode tile) {
        super(x0, y0, x1, y1, color0, color1, tile);
    }

    public PanelTable(float x0, float y0, float x1, float y1, int color0, int color1, @NonNull TileMode tile, Context context){
        super(x0, y0, x1, y1, color0, color1, tile);
        this.context = context;

    }


    @Override
    public void onClick(View v) {
        // With no stored context, the clicked view's own context shows the toast.
        Toast.makeText(this.context != null ? this.context : v.getContext(),"1111",Toast.LENGTH_SHORT).show();

    }
}
