/*
 * Shows solar, grid and home power readings beside three images and draws PathLineView lines
 * between them inside lineLayout to show where power flows. initViews inflates the layout, saves
 * the default images and posts a position pass; calculatePositions turns on-screen locations into
 * coordinates relative to lineLayout, kept in fields. setValue clears lines, text and images, then
 * refreshDisplay formats the readings, picks a flow case from their signs and builds only the
 * matching paths from those stored coordinates. The position pass must have run before setValue,
 * or the lines are built from zero coordinates.
 */
package app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;

import app.util.AppUtils;
import app.view.PathLineView;

import java.util.HashMap;
import java.util.Map;

public class PowerStorageView extends ConstraintLayout {

    private TextView pvPowerText;
    private TextView pvPowerUnitText;
    private TextView gridPowerText;
    private TextView gridPowerUnitText;
    private TextView homePowerText;
    private TextView homePowerUnitText;

    private ImageView topImage;
    private ImageView leftImage;
    private ImageView rightImage;

    private Drawable topImageDefault;
    private Drawable leftImageDefault;
    private Drawable rightImageDefault;

    private PathLineView pvToHomePath;
    private PathLineView pvToGridPath;
    private PathLineView gridToHomePath;


    /**
     * Y of the solar text's bottom edge plus 5dp, in lineLayout coordinates; both solar paths
     * start here.
     */
    private float pvTextBottom;

    /**
     * X positions 10dp either side of the top image's mapped centre; the solar-to-grid path leaves
     * from the left one, solar-to-home from the right.
     */
    private float pvLineLeft;
    private float pvLineRight;

    private float gridImageRight;

    /**
     * Y positions 10dp above and below the grid image's middle: the top one ends the solar-to-grid
     * path, the bottom one carries the grid-to-home path.
     */
    private float gridLineTop;
    private float gridLineBottom;

    private float homeImageLeft;

    /**
     * Same for the home image: the top one ends solar-to-home, the bottom one ends grid-to-home.
     */
    private float homeLineTop;
    private float homeLineBottom;

    /**
     * Raw pixels, not converted from dp, used to place the middle points of both solar paths.
     */
    private final float pathOffset = 30;

    private FrameLayout lineLayout;
    private View rootView;

    /**
     * Readings keyed mUpower (home), mPpower (solar) and mCpower (grid); replaced as a whole by
     * setValue.
     */
    private Map<String, Float> values = new HashMap<>();
    /**
     * Option map given to each new PathLineView; every build method clears and refills it first.
     */
    private Map<String, Object> pathOptions = new HashMap<>();

    public PowerStorageView(@NonNull Context context) {
        super(context);
        initViews(null);
    }

    /**
     * Adds 0.5 before the int cast to round: at density 2.0, 10dp is 20.5, truncated to 20; at
     * density 1.5, 5dp is 7.5 + 0.5 = 8.
     */
    public static int dpToPx(Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fills the arrays with screen locations, maps each drawable's intrinsic bounds through its
     * image matrix to get its drawn size, and subtracts lineLayout's location so every result is
     * relative to lineLayout, where the paths are added. A missing drawable leaves its rect at
     * zero, so its points fall at the view's own location.
     */
    private void calculatePositions(int[] topImagePosition, int[] gridImagePosition, int[] homeImagePosition, int[] linePosition, int[] pvTextPosition) {
        topImage.getLocationOnScreen(topImagePosition);
        leftImage.getLocationOnScreen(gridImagePosition);
        rightImage.getLocationOnScreen(homeImagePosition);

        lineLayout.getLocationOnScreen(linePosition);

        pvPowerText.getLocationOnScreen(pvTextPosition);

        //top image
        Matrix topImageMatrix = topImage.getImageMatrix();
        RectF topImageRect = new RectF();
        Drawable topImageDrawable = topImage.getDrawable();
        if (topImageDrawable != null) {
            topImageRect.set(0, 0, topImageDrawable.getIntrinsicWidth(), topImageDrawable.getIntrinsicHeight());
            topImageMatrix.mapRect(topImageRect);
        }

        //grid image
        Matrix gridImageMatrix = leftImage.getImageMatrix();
        RectF gridImageRect = new RectF();
        Drawable gridImageDrawable = leftImage.getDrawable();
        if (gridImageDrawable != null) {
            gridImageRect.set(0, 0, gridImageDrawable.getIntrinsicWidth(), gridImageDrawable.getIntrinsicHeight());
            gridImageMatrix.mapRect(gridImageRect);
        }

        //home image
        Matrix homeImageMatrix = rightImage.getImageMatrix();
        RectF homeImageRect = new RectF();
        Drawable homeImageDrawable = rightImage.getDrawable();
        if (homeImageDrawable != null) {
            homeImageRect.set(0, 0, homeImageDrawable.getIntrinsicWidth(), homeImageDrawable.getIntrinsicHeight());
            homeImageMatrix.mapRect(homeImageRect);
        }

        // The solar text's measured size, mapped through its view transform, gives the bottom edge
        // used for pvTextBottom.
        Matrix pvTextImageMatrix = pvPowerText.getMatrix();
        RectF pvTextImageRecf = new RectF();
        if (pvPowerText != null) {
            pvTextImageRecf.set(0, 0, pvPowerText.getMeasuredWidth(), pvPowerText.getMeasuredHeight());
            pvTextImageMatrix.mapRect(pvTextImageRecf);
        }

        pvTextBottom = pvTextPosition[1] + pvTextImageRecf.bottom - linePosition[1] + dpToPx(getContext(), 5);

        // These side edges are where paths meet the grid image on the right and the home image on
        // the left.
        gridImageRight = (gridImagePosition[0] + gridImageRect.right) - linePosition[0];

        homeImageLeft = (homeImagePosition[0] + homeImageRect.left) - linePosition[0];

        // Example: top image at screen x=400, lineLayout at x=40, mapped right edge 120, density
        // 2: centre 400-40+60=420, so pvLineLeft=400 and pvLineRight=440.
        pvLineLeft = topImagePosition[0] - linePosition[0] + (topImageRect.right / 2) - dpToPx(getContext(), 10);
        pvLineRight = topImagePosition[0] - linePosition[0] + (topImageRect.right / 2) + dpToPx(getContext(), 10);

        gridLineTop = (gridImagePosition[1] + gridImageRect.bottom / 2) - dpToPx(getContext(), 10) - linePosition[1];
        gridLineBottom = (gridImagePosition[1] + gridImageRect.bottom / 2) + dpToPx(getContext(), 10) - linePosition[1];

        homeLineTop = (homeImagePosition[1] + homeImageRect.bottom / 2) - dpToPx(getContext(), 10) - linePosition[1];
        homeLineBottom = (homeImagePosition[1] + homeImageRect.bottom / 2) + dpToPx(getContext(), 10) - linePosition[1];
    }

    /**
     * Draws a line from the grid image's lower point to the home image's lower point; the last
     * three point pairs all repeat the grid-side corner at (gridImageRight, homeLineBottom).
     */
    private void buildGridToHomePath() {
        pathOptions.clear();
        pathOptions.put("mPathIntercept", "true");
        gridToHomePath = new PathLineView(getContext(), null, pathOptions);
        gridToHomePath.setPath(
                gridImageRight, gridLineBottom,
                homeImageLeft, homeLineBottom,
                gridImageRight, homeLineBottom,
                gridImageRight, homeLineBottom,
                gridImageRight, homeLineBottom,
                3, 1, 3
        );
        // attachPath returns its rootView argument unchanged, so rootView stays the same view.
        rootView = attachPath(rootView, gridToHomePath);
    }

    /**
     * Draws from below the solar text to the grid image's upper point, with middle points
     * pathOffset above and left of the bend at (pvLineLeft, gridLineTop).
     */
    private void buildPvToGridPath() {
        pathOptions.clear();
        pathOptions.put("mPathIntercept", "true");
        pvToGridPath = new PathLineView(getContext(), null, pathOptions);
        pvToGridPath.setPath(
                pvLineLeft, pvTextBottom,
                gridImageRight, gridLineTop,
                pvLineLeft, gridLineTop - pathOffset,
                pvLineLeft - pathOffset, gridLineTop,
                pvLineLeft, gridLineTop,
                1, 2, 3
        );
        rootView = attachPath(rootView, pvToGridPath);
    }

    /**
     * The mirror of buildPvToGridPath on the right, ending at the home image's upper point, with
     * its side offset to the right.
     */
    private void buildPvToHomePath() {
        pathOptions.clear();
        pathOptions.put("mPathIntercept", "true");
        pvToHomePath = new PathLineView(getContext(), null, pathOptions);
        pvToHomePath.setPath(
                pvLineRight, pvTextBottom,
                homeImageLeft, homeLineTop,
                pvLineRight, homeLineTop - pathOffset,
                pvLineRight + pathOffset, homeLineTop,
                pvLineRight, homeLineTop,
                3, 2, 3
        );
        rootView = attachPath(rootView, pvToHomePath);
    }

    /**
     * Reads positions in a posted runnable so they are taken after the current message, once
     * layout has usually run; rerunning updates the stored coordinates but does not move lines
     * already built.
     */
    public void schedulePositionUpdate() {
        final int[] topImagePosition = new int[2];
        final int[] gridImagePosition = new int[2];
        final int[] homeImagePosition = new int[2];
        final int[] linePosition = new int[2];
        final int[] pvTextPosition = new int[2];

        rootView.post(() -> calculatePositions(topImagePosition, gridImagePosition, homeImagePosition, linePosition, pvTextPosition));
    }

    /**
     * Inflates the layout into this view, finds the children and saves each image's starting
     * drawable so clearViews can restore it after refreshDisplay swaps in active images.
     */
    public void initViews(AttributeSet attrs) {

        TypedArray typedAttrs = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.HomePowerLineForStorage, 0, 0);

        typedAttrs.recycle();

        //初始化View的布局
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_meter_home_power, this, true);

        topImage = rootView.findViewById(R.id.iv_top);
        pvPowerText = rootView.findViewById(R.id.tv_pv_power);
        pvPowerUnitText = rootView.findViewById(R.id.tv_pv_power_unit);

        leftImage = rootView.findViewById(R.id.iv_left);
        gridPowerText = rootView.findViewById(R.id.tv_grid_power);
        gridPowerUnitText = rootView.findViewById(R.id.tv_grid_power_unit);

        rightImage = rootView.findViewById(R.id.iv_right);
        homePowerText = rootView.findViewById(R.id.tv_home_power);
        homePowerUnitText = rootView.findViewById(R.id.tv_home_power_unit);

        lineLayout = rootView.findViewById(R.id.linearLayout_line);

        topImageDefault = topImage.getDrawable();
        leftImageDefault = leftImage.getDrawable();
        rightImageDefault = rightImage.getDrawable();

        // Fills the path coordinates once this view has been laid out.
        schedulePositionUpdate();
    }

    /**
     * Expects all three keys in values; each reading is formatted by AppUtils.formatPower into a
     * number and unit pair.
     */
    public void refreshDisplay() {
        Float mUpower = values.get("mUpower");
        Float mPpower = values.get("mPpower");
        Float mCpower = values.get("mCpower");

        boolean isHomePathUsed = false;
        boolean isPvToGridPathUsed = false;
        boolean isGridToHomePathUsed = false;

        String[] powerAndUnit = AppUtils.formatPower(mUpower);
        homePowerText.setText(powerAndUnit[0]);
        homePowerUnitText.setText(powerAndUnit[1]);

        powerAndUnit = AppUtils.formatPower(mPpower);
        pvPowerText.setText(powerAndUnit[0]);
        pvPowerUnitText.setText(powerAndUnit[1]);

        // The grid shows its magnitude only, so -1.5 and 1.5 look the same; by the branches below,
        // positive flows grid to home and negative solar to grid.
        Float ct = Math.abs(mCpower);
        powerAndUnit = AppUtils.formatPower(ct);
        gridPowerText.setText(powerAndUnit[0]);
        gridPowerUnitText.setText(powerAndUnit[1]);

        // Example: solar 2.0, grid -1.0, home 1.0 fails the first two tests and matches the third,
        // so solar-to-home and solar-to-grid are drawn and all three images turn active. Negative
        // solar, or solar with zero grid and zero home, matches no branch and draws nothing.
        if (mPpower == 0 && mCpower != 0) {//没有发电量，并且有电网输入
            isGridToHomePathUsed = true;
            buildGridToHomePath();
        } else if (mPpower > 0 && mCpower > 0) {//有电网输入，同时有太阳能输入
            isGridToHomePathUsed = true;
            isHomePathUsed = true;
            buildGridToHomePath();
            buildPvToHomePath();
        } else if (mPpower > 0 && mCpower < 0 && mUpower > 0) { // 有发电量，且有电网输出，同时有家庭用电
            isHomePathUsed = true;
            isPvToGridPathUsed = true;
            buildPvToHomePath();
            buildPvToGridPath();
        } else if (mPpower > 0 && mCpower < 0 && mUpower == 0) {//有发电量，并且有电网输出
            isPvToGridPathUsed = true;
            buildPvToGridPath();
        } else if (mPpower > 0 && mCpower == 0 && mUpower > 0) {//有发电量，并且有家庭用电
            isHomePathUsed = true;
            buildPvToHomePath();
        }

        // A node switches to its active image only when a path touching it is drawn. clearViews
        // sets these images back.
        if(isPvToGridPathUsed || isHomePathUsed){
            topImage.setImageResource(R.mipmap.home_frame_pv_storage);
        }

        if(isGridToHomePathUsed || isPvToGridPathUsed){
            leftImage.setImageResource(R.mipmap.home_frame_grid_storage);
        }

        if(isGridToHomePathUsed || isHomePathUsed){
            rightImage.setImageResource(R.mipmap.home_frame_home_storage);
        }

    }

    /**
     * Clears first, so null or an empty map leaves the view blank with default images; otherwise
     * the new map is kept and drawn.
     */
    public void setValue(Map<String, Float> values) {
        this.clearViews();
        this.values = values;
        if (null != values && !values.isEmpty()) {
            this.refreshDisplay();
        }
    }

    /**
     * Empties lineLayout of all paths, restores the saved drawables and blanks every reading; any
     * exception is printed and swallowed.
     */
    public void clearViews() {
        try {
            lineLayout.removeAllViews();

            topImage.setImageDrawable(topImageDefault);
            leftImage.setImageDrawable(leftImageDefault);
            rightImage.setImageDrawable(rightImageDefault);

            pvPowerText.setText("");
            pvPowerUnitText.setText("");

            gridPowerText.setText("");
            gridPowerUnitText.setText("");

            homePowerText.setText("");
            homePowerUnitText.setText("");
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Adds the view to lineLayout at wrap-content size and returns the rootView argument as given.
     */
    public View attachPath(View rootView, View attachedView) {
        attachedView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lineLayout.addView(attachedView);
        return rootView;
    }
}
