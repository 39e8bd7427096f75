/*
 * Leaves a fixed gap to the right of and below each item, converting the dp values to pixels once
 * at construction; left and top offsets stay zero.
 */
package decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a fixed gap, given in dp, to the right of and below every item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private final int verticalSpace;

    public SpaceItemDecoration(Context context, int horizontalDp, int verticalDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 8 dp at density 2.75 gives
        // 22.5, stored as 22.
        horizontalSpace = (int) (horizontalDp * density + 0.5f);
        verticalSpace = (int) (verticalDp * density + 0.5f);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // Written for every item, the last column and row included, so the list also ends with a
        // gap.
        outRect.right = horizontalSpace;
        outRect.bottom = verticalSpace;
    }
}
