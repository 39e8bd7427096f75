/*
 * Draws a power-flow diagram for a storage system: four nodes with power values and arrow frames,
 * plus PathLineView lines placed in a FrameLayout between the arrows. setValue stores the data in
 * dataList, resetView clears lines, images and texts, and bindData reads only the first map to
 * choose which of seven lines to build and which arrows to highlight. Every line is placed on
 * pixel anchors that a runnable posted by locateArrows measures from the arrows' screen positions.
 * When those anchors are measured again, the runnable rebinds a copy of dataList so the lines are
 * rebuilt on the new geometry.
 */
package app.energyflow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ParseUtils;
import app.view.PathLineView;

public class PowerLineForStorageView extends ConstraintLayout {
    /**
     * Each flag marks a node touched by at least one drawn line. bindData only sets them true and
     * resetView sets them false, so each bind starts from cleared flags.
     */
    private boolean hasPvLine = false;
    private boolean hasGridLine = false;
    private boolean hasHomeLine = false;
    private boolean hasStorageLine = false;

    /**
     * Holds the list last given to setValue. Only element 0 is ever read, and locateArrows rebinds
     * from this list after measuring the anchors.
     */
    private List<Map<String, String>> dataList = new ArrayList<>();

    public PowerLineForStorageView(Context context) {
        super(context);
        initView(null, 0);
    }

    private void initView(AttributeSet attrs, int defStyle) {

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.HomePowerLineForStorage, defStyle, 0);
        typedArray.recycle();

        // With attachToRoot true the layout's views are added under this view, so the findViewById
        // calls below find them, and inflate returns this view itself as rootView.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_power_line_for_storage_view, this, true);

        gridPowerText = (TextView) findViewById(R.id.tv_grid_power);
        pvPowerText = (TextView) findViewById(R.id.tv_pv_power);
        homePowerText = (TextView) findViewById(R.id.tv_home_power);
        storagePowerText = (TextView) findViewById(R.id.tv_storage_power);
        storageSocText = (TextView) findViewById(R.id.tv_storage_soc);

        gridIcon = (ImageView) findViewById(R.id.iv_grid);
        pvIcon = (ImageView) findViewById(R.id.iv_pv);
        homeIcon = (ImageView) findViewById(R.id.iv_home);
        storageIcon = (ImageView) findViewById(R.id.iv_storage);

        topArrow = (ImageView) findViewById(R.id.iv_top);
        leftArrow = (ImageView) findViewById(R.id.iv_left);
        rightArrow = (ImageView) findViewById(R.id.iv_right);
        bottomArrow = (ImageView) findViewById(R.id.iv_bottom);
        disconnectText = (TextView) findViewById(R.id.tv_disconnect);

        lineLayout = (FrameLayout) findViewById(R.id.linearLayout_line);

        gridPowerUnit = (TextView) findViewById(R.id.tv_grid_power_unit);
        pvPowerUnit = (TextView) findViewById(R.id.tv_pv_power_unit);
        homePowerUnit = (TextView) findViewById(R.id.tv_home_power_unit);
        storagePowerUnit = (TextView) findViewById(R.id.tv_storage_power_unit);

        // The anchor fields used by every build method are set only inside the runnable that
        // locateArrows posts; until it has run they are all 0. Each layout that gives the line
        // layout other bounds computes them again.
        locateArrows();
        lineLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                locateArrows();
            }
        });
    }

    private ImageView pvIcon;
    private ImageView gridIcon;
    private ImageView homeIcon;
    private ImageView storageIcon;
    private ImageView topArrow;
    private ImageView bottomArrow;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private FrameLayout lineLayout;
    private FrameLayout.LayoutParams lineLayoutParams ;
    private View rootView;

    private PathLineView lineTopLine;
    private PathLineView lineLowerLine;
    private PathLineView lineUpperLine;
    private PathLineView lineBottomRight;
    private PathLineView lineBottomLeft;
    private PathLineView lineBottomCorner;
    private PathLineView lineRightCorner;

    private TextView disconnectText;
    private TextView gridPowerText;
    private TextView pvPowerText;
    private TextView homePowerText;
    private TextView storagePowerText;

    /**
     * Pixel anchors relative to the line layout's top-left corner, all set in locateArrows. The
     * left* trio comes from the right arrow, horizTopY, horizBottomY and rightLowerY from the left
     * arrow, vert* from the top arrow and bottom*X from the bottom arrow; in each trio the outer
     * values sit 10 dp either side of the middle one.
     */
    private float leftUpperY;
    private float leftCenterY;
    private float leftLowerY;
    private float topY;
    private float homeLeftX;
    private float bottomY;
    private float rightX;

    private float horizTopY;
    private float horizBottomY;

    private float rightLowerY;
    private float bottomLeftX;
    private float bottomCenterX;
    private float bottomRightX;
    private float vertRightX;
    private float vertCenterX;
    private float vertLeftX;

    /**
     * Raw pixels, not scaled by density like the 10 dp and 5 dp spacings; the build methods use it
     * for the extra points they place beside their turning point.
     */
    private final float lineOffset = 30;

    /**
     * Scratch map reused by every build method; it is cleared first so each new PathLineView gets
     * only the mPathIntercept entry.
     */
    private Map<String, Object> styleProps = new HashMap<>();

    private TextView storageSocText;
    private TextView gridPowerUnit;
    private TextView pvPowerUnit;
    private TextView homePowerUnit;
    private TextView storagePowerUnit;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: with density 2.75, 10 dp gives
     * 27.5 + 0.5 = 28 pixels.
     */
    public static int dpToPixels(Context context, float dps) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dps * scale + 0.5F);
    }

    /**
     * Built for lines2. Its first two points are 10 dp right of the top arrow's centre below the
     * PV text, and the left edge of the right arrow's image 10 dp above its centre; the other
     * three lie at or lineOffset from (vertRightX, leftUpperY).
     */
    private void buildRightCorner() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        // A new view replaces the field on each build; the earlier one stays in lineLayout until
        // resetView removes all lines.
        lineRightCorner = new PathLineView(getContext(), null, styleProps);
        lineRightCorner.setLinePath(vertRightX, topY, rightX, leftUpperY, vertRightX, leftUpperY - lineOffset, vertRightX + lineOffset, leftUpperY, vertRightX, leftUpperY, 3,2,3);
        rootView = addLineView(rootView, lineRightCorner);
    }

    /**
     * Built for lines1. It runs from the top arrow's centre below the PV text to the bottom
     * arrow's centre at its top; the three remaining pairs all equal (vertCenterX, bottomY), so no
     * lineOffset is used.
     */
    private void buildBottomCorner() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineBottomCorner = new PathLineView(getContext(), null, styleProps);
        lineBottomCorner.setLinePath(vertCenterX, topY, bottomCenterX, bottomY, vertCenterX, bottomY, vertCenterX, bottomY, vertCenterX, bottomY, 4,2,4);
        rootView = addLineView(rootView, lineBottomCorner);
    }

    /**
     * Built for lines0. First point 10 dp left of the top arrow's centre, second at the right edge
     * of the left arrow's image 10 dp above its centre; the rest lie at (vertLeftX, horizTopY) and
     * lineOffset above and to the left of it.
     */
    private void buildTopLine() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineTopLine = new PathLineView(getContext(), null, styleProps);
        lineTopLine.setLinePath(vertLeftX, topY, homeLeftX, horizTopY, vertLeftX, horizTopY - lineOffset, vertLeftX - lineOffset, horizTopY, vertLeftX, horizTopY, 1,2,1);
        rootView = addLineView(rootView, lineTopLine);
    }

    /**
     * Built for lines4. From the left arrow's image edge 10 dp below its centre to 10 dp left of
     * the bottom arrow's centre at its top; the rest lie around (bottomLeftX, rightLowerY).
     */
    private void buildLowerLine() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineLowerLine = new PathLineView(getContext(), null, styleProps);
        lineLowerLine.setLinePath(homeLeftX, rightLowerY, bottomLeftX, bottomY, bottomLeftX - lineOffset, rightLowerY, bottomLeftX, rightLowerY + lineOffset, bottomLeftX, rightLowerY, 4,1,4);
        rootView = addLineView(rootView, lineLowerLine);
    }

    /**
     * Built for lines3. It joins the left arrow's image edge and the right arrow's image edge; the
     * three remaining pairs coincide at (homeLeftX, leftCenterY).
     */
    private void buildUpperLine() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineUpperLine = new PathLineView(getContext(), null, styleProps);
        lineUpperLine.setLinePath(
                homeLeftX, horizBottomY,
                rightX, leftCenterY,
                homeLeftX, leftCenterY,
                homeLeftX, leftCenterY,
                homeLeftX, leftCenterY,
                3,1,3);
        rootView = addLineView(rootView, lineUpperLine);
    }

    /**
     * Built for lines6. It uses the same two end anchors as buildLowerLine in reverse order, with
     * its two offset points swapped and different trailing numbers.
     */
    private void buildBottomLeftLine() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineBottomLeft = new PathLineView(getContext(), null, styleProps);
        lineBottomLeft.setLinePath(
                bottomLeftX, bottomY,
                homeLeftX, rightLowerY,
                bottomLeftX, rightLowerY + lineOffset,
                bottomLeftX - lineOffset, rightLowerY,
                bottomLeftX, rightLowerY,
                1,4,1);
        rootView = addLineView(rootView, lineBottomLeft);
    }

    /**
     * Built for lines5. From 10 dp right of the bottom arrow's centre at its top to the left edge
     * of the right arrow's image 10 dp below its centre; the rest lie around (bottomRightX,
     * leftLowerY).
     */
    private void buildBottomRightLine() {
        styleProps.clear();
        styleProps.put("mPathIntercept", "true");
        lineBottomRight = new PathLineView(getContext(), null, styleProps);
        lineBottomRight.setLinePath(
                bottomRightX, bottomY,
                rightX, leftLowerY,
                bottomRightX, leftLowerY + lineOffset,
                bottomRightX + lineOffset, leftLowerY,
                bottomRightX, leftLowerY,
                3,4,3);
        rootView = addLineView(rootView, lineBottomRight);
    }

    /**
     * Gives each line a wrap-content size inside lineLayout and returns root unchanged, which the
     * build methods assign back to rootView.
     */
    public View addLineView(View root, View lineView) {
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
        lineView.setLayoutParams(layoutParams);
        lineLayout.addView(lineView);
        return root;
    }

    /**
     * Returns the diagram to its no-data state. The SOC text and the disconnect hint are left as
     * they are. An exception is only printed, and any steps after the failing one are skipped.
     */
    public void resetView(){
        try{
            lineLayout.removeAllViews();
            topArrow.setImageResource(R.mipmap.home_frame_unselected_storage);
            bottomArrow.setImageResource(R.mipmap.home_frame_unselected_storage);
            leftArrow.setImageResource(R.mipmap.home_frame_unselected_storage);
            rightArrow.setImageResource(R.mipmap.home_frame_unselected_storage);
            gridIcon.setImageResource(R.mipmap.home_grid_unselected_storage);
            hasPvLine = false;
            hasGridLine = false;
            hasHomeLine = false;
            hasStorageLine = false;

            homePowerText.setText("");
            storagePowerText.setText("");
            gridPowerText.setText("");
            pvPowerText.setText("");

            gridPowerUnit.setText("");
            pvPowerUnit.setText("");
            homePowerUnit.setText("");
            storagePowerUnit.setText("");
        }catch (Exception e){
            System.out.println(e.toString());
        }
    }

    /**
     * Each call posts a new measuring runnable; the location arrays are filled only when that
     * runnable runs.
     */
    public void locateArrows() {
        lineLayoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                );
        int[] topLocation = new int[2];
        int[] leftLocation = new int[2];
        int[] bottomLocation = new int[2];
        int[] rightLocation = new int[2];
        int[] lineLayoutLocation = new int[2];
        int[] pvPowerTextLocation = new int[2];

        // If any arrow is missing, nothing is scheduled and the anchors keep their previous
        // values.
        if(topArrow == null || leftArrow == null || rightArrow == null || bottomArrow == null){
            return;
        }

        // Once laid out, compute the line anchor points relative to the line layout
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Screen coordinates are turned into layout-local ones by subtracting the line
                // layout's own screen position: an arrow at x 300 with the layout at x 40 gives
                // 260.
                topArrow.getLocationOnScreen(topLocation);
                leftArrow.getLocationOnScreen(leftLocation);
                rightArrow.getLocationOnScreen(rightLocation);
                bottomArrow.getLocationOnScreen(bottomLocation);
                lineLayout.getLocationOnScreen(lineLayoutLocation);
                pvPowerText.getLocationOnScreen(pvPowerTextLocation);

                // The image matrix maps the drawable's intrinsic bounds to where the ImageView
                // draws them; with no drawable the rect stays all zero, so its terms add nothing
                // to the anchors.
                Matrix topMatrix = topArrow.getImageMatrix();
                RectF topRect = new RectF();
                Drawable topDrawable = topArrow.getDrawable();
                if (null != topDrawable) {
                    topRect.set(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
                    topMatrix.mapRect(topRect);
                }

                Matrix leftMatrix = leftArrow.getImageMatrix();
                RectF leftRect = new RectF();
                Drawable leftDrawable = leftArrow.getDrawable();
                if (null != leftDrawable) {
                    leftRect.set(0, 0, leftDrawable.getIntrinsicWidth(), leftDrawable.getIntrinsicHeight());
                    leftMatrix.mapRect(leftRect);
                }

                Matrix rightMatrix = rightArrow.getImageMatrix();
                RectF rightRect = new RectF();
                Drawable rightDrawable = rightArrow.getDrawable();
                if (null != rightDrawable) {
                    rightRect.set(0, 0, rightDrawable.getIntrinsicWidth(), rightDrawable.getIntrinsicHeight());
                    rightMatrix.mapRect(rightRect);
                }

                // Uses the text view's own matrix and measured size, so pvTextRect.bottom is its
                // transformed height, which topY adds to the text's top position.
                Matrix pvTextMatrix = pvPowerText.getMatrix();
                RectF pvTextRect = new RectF();
                if (null != pvPowerText) {
                    pvTextRect.set(0, 0, pvPowerText.getMeasuredWidth(), pvPowerText.getMeasuredHeight());
                    pvTextMatrix.mapRect(pvTextRect);
                }

                // topY lies 5 dp below the PV text's bottom edge; homeLeftX is the right edge of
                // the left arrow's image, rightX the left edge of the right arrow's image, and
                // bottomY the bottom arrow's top.
                topY = pvPowerTextLocation[1] + pvTextRect.bottom - lineLayoutLocation[1] + dpToPixels(getContext(), 5);
                homeLeftX = leftLocation[0] + leftRect.right - lineLayoutLocation[0];
                rightX = rightLocation[0] + rightRect.left - lineLayoutLocation[0];
                bottomY = bottomLocation[1] - lineLayoutLocation[1];

                // Half of the top image's mapped right edge serves as the centre, with the left
                // and right values 10 dp either side of it.
                vertLeftX = topLocation[0] - lineLayoutLocation[0] + topRect.right / 2.0F - dpToPixels(getContext(), 10);
                vertCenterX = topLocation[0] - lineLayoutLocation[0] + topRect.right / 2.0F;
                vertRightX = topLocation[0] - lineLayoutLocation[0] + topRect.right / 2.0F + dpToPixels(getContext(), 10);

                leftUpperY = rightLocation[1] + rightRect.bottom / 2.0F - dpToPixels(getContext(), 10) - lineLayoutLocation[1];
                leftCenterY = rightLocation[1] + rightRect.bottom / 2.0F - lineLayoutLocation[1];
                leftLowerY = rightLocation[1] + rightRect.bottom / 2.0F + dpToPixels(getContext(), 10) - lineLayoutLocation[1];

                horizTopY = leftLocation[1] + leftRect.bottom / 2.0F - dpToPixels(getContext(), 10) - lineLayoutLocation[1];
                horizBottomY = leftLocation[1] + leftRect.bottom / 2.0F - lineLayoutLocation[1];
                rightLowerY = leftLocation[1] + leftRect.bottom / 2.0F + dpToPixels(getContext(), 10) - lineLayoutLocation[1];

                // Uses the bottom arrow's view width, not its image, with integer division: a 45
                // px width gives 22, so with the arrow 200 px in and 10 dp = 28 px, bottomLeftX is
                // 194 and bottomRightX 250.
                bottomLeftX = bottomLocation[0] - lineLayoutLocation[0] + (bottomArrow.getRight() - bottomArrow.getLeft()) / 2 - dpToPixels(getContext(), 10);
                bottomCenterX = bottomLocation[0] - lineLayoutLocation[0] + (bottomArrow.getRight() - bottomArrow.getLeft()) / 2;
                bottomRightX = bottomLocation[0] - lineLayoutLocation[0] + (bottomArrow.getRight() - bottomArrow.getLeft()) / 2 + dpToPixels(getContext(), 10);
                // Lines bound before these anchors were known are drawn again on them.
                if (!dataList.isEmpty()) {
                    // A copy is needed because setValue clears dataList before adding the list
                    // back; passing dataList itself would leave it empty and draw nothing.
                    setValue(new ArrayList<>(dataList));
                }
            }
        });
    }

    /**
     * Needs a non-empty dataList, since every read goes to element 0; setValue only calls it in
     * that case. The units are set here, so they stay blank while nothing is bound.
     */
    public void bindData(){

        gridPowerUnit.setText("kW");
        pvPowerUnit.setText("kW");
        homePowerUnit.setText("kW");
        storagePowerUnit.setText("kW");

        // When soc is missing, setText gets null and the text ends up as just "%".
        storageSocText.setText(dataList.get(0).get("soc"));
        storageSocText.append("%");

        //Start drawing the dynamic lines using data
        if(dataList.get(0).get("lines0") != null && "1".equals(dataList.get(0).get("lines0").toString())){
            hasPvLine = true;
            hasGridLine = true;
            buildTopLine();
        }
        if(dataList.get(0).get("lines1") != null && "1".equals(dataList.get(0).get("lines1").toString())){
            hasPvLine = true;
            hasStorageLine = true;
            buildBottomCorner();
        }
        if(dataList.get(0).get("lines2") != null && "1".equals(dataList.get(0).get("lines2").toString())){
            hasPvLine = true;
            hasHomeLine = true;
            buildRightCorner();

        }
        if(dataList.get(0).get("lines3") != null && "1".equals(dataList.get(0).get("lines3").toString())){
            hasHomeLine = true;
            hasGridLine = true;
            buildUpperLine();

        }
        if(dataList.get(0).get("lines4") != null && "1".equals(dataList.get(0).get("lines4").toString())){
            hasStorageLine = true;
            hasGridLine = true;
            buildLowerLine();
        }
        if(dataList.get(0).get("lines5") != null && "1".equals(dataList.get(0).get("lines5").toString())){
            hasStorageLine = true;
            hasHomeLine = true;
            buildBottomRightLine();
        }
        if(dataList.get(0).get("lines6") != null && "1".equals(dataList.get(0).get("lines6").toString())){
            hasStorageLine = true;
            hasGridLine = true;
            buildBottomLeftLine();
        }

        //arrows
        if(hasPvLine){
            topArrow.setImageResource(R.mipmap.home_frame_pv_storage);
        }
        if(hasGridLine){
            leftArrow.setImageResource(R.mipmap.home_frame_grid_storage);
        }
        if(hasHomeLine){
            rightArrow.setImageResource(R.mipmap.home_frame_home_storage);
        }
        if(hasStorageLine){
            bottomArrow.setImageResource(R.mipmap.home_frame_storage_storage);
        }
        // String.valueOf turns a missing gridStatus into "null", so only a case-insensitive "true"
        // shows the connected grid icon; resetView sets it back to unselected.
        if("true".equalsIgnoreCase(String.valueOf(dataList.get(0).get("gridStatus")))) gridIcon.setImageResource(R.mipmap.home_grid_storage);

        //Start filling in the data on the device.
        homePowerText.setText(ParseUtils.divideFormattedOr(dataList.get(0).get("operatingLoad"), 1000, 2, "--"));
        pvPowerText.setText(ParseUtils.divideFormattedOr(dataList.get(0).get("pvPower"), 1000, 2, "--"));

        String toGridPower = dataList.get(0).get("toGridPower");
        String fromGridPower = dataList.get(0).get("fromGridPower");
        // Only when both values are exactly "--" is "--" shown directly. A null on one side skips
        // this branch: to null and from "--" both become "0", and "0.0" is passed on for
        // formatting.
        if("--".equals(toGridPower) && "--".equals(fromGridPower)){
            gridPowerText.setText("--");
        } else {
            if(toGridPower == null || "--".equals(toGridPower)) toGridPower = "0";
            if(fromGridPower == null || "--".equals(fromGridPower)) fromGridPower = "0";
            // Any other non-numeric value shows "--". Example: to "1500", from "--" gives
            // max(1500, 0), the string "1500.0", then divided by 1000 to match the kW unit.
            try {
                toGridPower = String.valueOf(Math.max(Double.parseDouble(toGridPower), Double.parseDouble(fromGridPower)));
            } catch (NumberFormatException e) {
                toGridPower = "--";
            }
            gridPowerText.setText(ParseUtils.divideFormattedOr(toGridPower, 1000, 2, "--"));
        }

        // The storage power uses the same divisor, precision and "--" fallback as the home and PV
        // values.
        storagePowerText.setText(ParseUtils.divideFormattedOr(dataList.get(0).get("apStoragePower"), 1000, 2, "--"));
    }

    /*
     * 设置tv_disconnect文字显示内容
     * @param str
     */
    public void setDisconnectHint(String str) {
        if(str == null){
            str = "";
        }
        disconnectText.setText(str);
    }

    /*
     * 设置tv_disconnect显示隐藏状态
     */
    public void setTvDisconnect(boolean isShow) {
        // GONE rather than INVISIBLE frees the hint's space; if that moves the line layout, its
        // layout listener measures the anchors again and rebinds.
        disconnectText.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * addAll copies only the map references, so changes the caller makes to those maps appear on
     * the next rebind from locateArrows. An empty list leaves the diagram blank after the reset.
     */
    public void setValue(List<Map<String, String>> list) {
        dataList.clear();
        resetView();
        dataList.addAll(list);
        if(dataList == null || dataList.isEmpty()) return;
        bindData();
    }

}
