/*
 * Shows a diagram of the day's energy flows: six icons with number and unit labels, joined by five
 * elbow lines drawn in a FrameLayout container. Building the view inflates the layout, looks up
 * its children and posts a task that measures each icon and stores anchor coordinates, relative to
 * the line container, in shared float fields. setValue copies the rows, blanks the labels, removes
 * the old lines and draws three lines from the left-hand icons into the consumption icon and two
 * from it to the right-hand icons. It then fills the labels from the first row. The lines use
 * whatever coordinates the posted task has stored by then; before that task runs, they are all
 * zero.
 */
package app.energyflow;

import android.content.Context;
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Child lookups go by the ids in the inflated layout. A missing id leaves its field null, and
 * computeLinePositions then skips measuring.
 */
public class EnergyFlowView extends ConstraintLayout {
/*----------------------------------------------------------------------------------------------------------------------------*\
|* 能源网格线有关的初始化
\*----------------------------------------------------------------------------------------------------------------------------*/
   private View rootView;

   private FrameLayout.LayoutParams lineParams;

   /**
    * Holds only the PathLineView children, so clearValues can empty it without touching the icons
    * or labels. Its screen position is the origin for every stored coordinate.
    */
   private FrameLayout lineContainer;
   private ConstraintLayout layoutPv, layoutStorageLeft, layoutGridLeft, layoutStorageRight, layoutGridRight;
   private TextView tvPvEnergy, tvStorageLeftEnergy, tvGridLeftEnergy, tvStorageRightEnergy, tvGridRightEnergy, tvConsumptionEnergy;
   private TextView tvPvUnit, tvStorageLeftUnit, tvGridLeftUnit, tvConsumptionUnit, tvStorageRightUnit, tvGridRightUnit;
   private ImageView ivConsumption, ivPv, ivStorageLeft, ivGridLeft, ivStorageRight, ivGridRight;

   /**
    * A copy of the rows from the last setValue call. Only the element at index 0 is ever read.
    */
   private List<Map<String, String>> dataRows = new ArrayList<>();
   /**
    * Pixel coordinates relative to lineContainer, written by the task posted in
    * computeLinePositions and read by drawFlowLines. They keep the Java default of 0 until that
    * task has run.
    */
   private float pvRightX, pvCenterY, storageLeftCenterY, gridLeftCenterY, consumptionLeftX,
           consumptionUpperY, consumptionCenterY, consumptionLowerY,
           consumptionRightX, consumptionRightUpperY, consumptionRightLowerY,
           storageRightX, storageRightCenterY, gridRightCenterY;

   private boolean loaded = false;

   /**
    * The only constructor, so the view is built from code. initView ignores the null attrs and 0
    * style.
    */
   public EnergyFlowView(Context context) {
      super(context);
      initView(null, 0);
   }

   // 公共单位转换函数：将 dp 转为 px。
   public static int dpToPx(Context context, float dp) {
      float density = context.getResources().getDisplayMetrics().density;
      // Adding 0.5 before the int cast rounds to the nearest pixel rather than truncating. For
      // example, dp 10 at density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
      return (int)(dp*density + 0.5f);
   }

   /**
    * Points are maps keyed "X" and "Y", the shape setPathPoints is given for its start and end
    * arguments.
    */
   private Map<String, Float> makePoint(float x, float y) {
      Map<String, Float> point = new HashMap<String, Float>();
      point.put("X", x);
      point.put("Y", y);
      return point;
   }

   /**
    * Returns the two bend points in order, (x1,y1) first and (x2,y2) second. Each line's path
    * passes through them between its start and end.
    */
   private List<Map<String, Float>> makePointPair(float x1, float y1, float x2, float y2) {
      List<Map<String, Float>> points = new ArrayList();

      Map<String, Float> point1 = new HashMap<>();
      Map<String, Float> point2 = new HashMap<>();
      point1.put("X", x1);
      point1.put("Y", y1);
      point2.put("X", x2);
      point2.put("Y", y2);

      points.add(point1);
      points.add(point2);
      return points;
   }

   /**
    * The lookups must come before computeLinePositions, because its null guard checks these fields
    * and skips measuring if any is still null.
    */
   private void initView(AttributeSet attrs, int defStyle) {
      // 加载布局
      rootView = LayoutInflater.from(getContext()).inflate(R.layout.home_power_sex_line_for_storage_view, this, true);

      //初始化线的容器为frameLayout
      lineContainer = (FrameLayout)findViewById(R.id.linearLayout_line);

      //初始化layout与Text
      layoutPv = findViewById(R.id.layout_pv);
      tvPvEnergy = (TextView)findViewById(R.id.tv_pv_energy);

      layoutStorageLeft = findViewById(R.id.layout_storage_left);
      tvStorageLeftEnergy = (TextView)findViewById(R.id.tv_storage_left_energy);

      layoutGridLeft = findViewById(R.id.layout_grid_left);
      tvGridLeftEnergy = (TextView)findViewById(R.id.tv_grid_left_energy);

      layoutStorageRight = findViewById(R.id.layout_storage_right);
      tvStorageRightEnergy = (TextView)findViewById(R.id.tv_storage_right_energy);

      layoutGridRight = findViewById(R.id.layout_grid_right);
      tvGridRightEnergy = (TextView)findViewById(R.id.tv_grid_right_energy);

      ivConsumption = (ImageView)findViewById(R.id.iv_consumption);
      tvConsumptionEnergy = (TextView)findViewById(R.id.tv_consumption_energy);

      ivPv = (ImageView)findViewById(R.id.iv_pv);
      ivStorageLeft = (ImageView)findViewById(R.id.iv_storage_left);
      ivGridLeft = (ImageView)findViewById(R.id.iv_grid_left);
      ivStorageRight = (ImageView)findViewById(R.id.iv_storage_right);
      ivGridRight = (ImageView)findViewById(R.id.iv_grid_right);

      tvPvUnit = (TextView)findViewById(R.id.tv_pv_unit);
      tvStorageLeftUnit = (TextView)findViewById(R.id.tv_storage_left_unit);
      tvGridLeftUnit = (TextView)findViewById(R.id.tv_grid_left_unit);
      tvConsumptionUnit = (TextView)findViewById(R.id.tv_consumption_unit);
      tvStorageRightUnit = (TextView)findViewById(R.id.tv_storage_right_unit);
      tvGridRightUnit = (TextView)findViewById(R.id.tv_grid_right_unit);

      // 路径坐标初始化
      computeLinePositions();
   }

   /**
    * Requires dataRows to be non-empty, since it reads index 0 directly. Each formatted list must
    * hold at least two items: item 0 goes to the number label and item 1 to the unit label.
    * Produced energy goes to PV, discharge to left storage, imported to left grid, consumed to
    * consumption, charge to right storage and exported to right grid.
    */
   private void showEnergyValues() {
      List<String> todayProducedEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayProducedEnergy"), 0);
      List<String> todayDischargeEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayDischargeEnergy"), 0);
      List<String> todayImportedEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayImportedEnergy"), 0);
      List<String> todayConsumedEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayConsumedEnergy"), 0);
      List<String> todayChargeEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayChargeEnergy"), 0);
      List<String> todayExportedEnergy = AppUtils.formatValueUnits(dataRows.get(0).get("todayExportedEnergy"), 0);
      // Set energy values and corresponding units
      tvPvEnergy.setText(todayProducedEnergy.get(0));
      tvPvUnit.setText(todayProducedEnergy.get(1));
      tvStorageLeftEnergy.setText(todayDischargeEnergy.get(0));
      tvStorageLeftUnit.setText(todayDischargeEnergy.get(1));
      tvGridLeftEnergy.setText(todayImportedEnergy.get(0));
      tvGridLeftUnit.setText(todayImportedEnergy.get(1));
      tvConsumptionEnergy.setText(todayConsumedEnergy.get(0));
      tvConsumptionUnit.setText(todayConsumedEnergy.get(1));
      tvStorageRightEnergy.setText(todayChargeEnergy.get(0));
      tvStorageRightUnit.setText(todayChargeEnergy.get(1));
      tvGridRightEnergy.setText(todayExportedEnergy.get(0));
      tvGridRightUnit.setText(todayExportedEnergy.get(1));
   }

   /**
    * Runs before every redraw. Without removeAllViews, each setValue call would stack five more
    * lines on top of the old ones.
    */
   public void clearValues() {
      try {
         lineContainer.removeAllViews();
         tvPvEnergy.setText("");
         tvPvUnit.setText("");
         tvStorageLeftEnergy.setText("");
         tvStorageLeftUnit.setText("");
         tvGridLeftEnergy.setText("");
         tvGridLeftUnit.setText("");
         tvConsumptionEnergy.setText("");
         tvConsumptionUnit.setText("");
         tvStorageRightEnergy.setText("");
         tvStorageRightUnit.setText("");
         tvGridRightEnergy.setText("");
         tvGridRightUnit.setText("");
      } catch (Exception e) {
         // Any exception while clearing is only printed to standard output. The caller carries on
         // and draws the new lines anyway.
         System.out.println(e.toString());
      }
   }

   /**
    * Each line gets WRAP_CONTENT size in the container. The first argument comes back unchanged,
    * so the rootView reassignments in drawFlowLines keep the same view.
    */
   public View addLineView(View view, View lineView) {
      lineView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      lineContainer.addView(lineView);
      return view;
   }

   /**
    * Measuring is deferred with post. Views have no screen position while initView is still
    * inflating, so measuring then would read positions that are not yet set. Each call posts a
    * fresh task that overwrites every coordinate field.
    */
   public void computeLinePositions() {
      // Initialize layout parameters for LineView
      lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      int[] ivPvLocation = new int[2];
      int[] ivStorageLeftLocation = new int[2];
      int[] ivGridLeftLocation = new int[2];
      int[] ivConsumptionLocation = new int[2];
      int[] ivStorageRightLocation = new int[2];
      int[] ivGridRightLocation = new int[2];
      int[] lineContainerLocation = new int[2];

      // If any icon or the container is missing, no task is posted and the coordinate fields keep
      // their previous values.
      if (ivPv != null && ivStorageLeft != null && ivGridLeft != null && ivConsumption != null && ivStorageRight != null && ivGridRight != null && lineContainer != null) {
         rootView.post(new Runnable() {
            @Override
            public void run() {
               // getLocationOnScreen gives each view's top-left corner in screen pixels. The
               // container's own location, read last, is subtracted below to turn every value into
               // a container-relative offset.
               ivPv.getLocationOnScreen(ivPvLocation);
               ivStorageLeft.getLocationOnScreen(ivStorageLeftLocation);
               ivGridLeft.getLocationOnScreen(ivGridLeftLocation);
               ivConsumption.getLocationOnScreen(ivConsumptionLocation);
               ivStorageRight.getLocationOnScreen(ivStorageRightLocation);
               ivGridRight.getLocationOnScreen(ivGridRightLocation);
               lineContainer.getLocationOnScreen(lineContainerLocation);

               // Map each icon's drawable bounds through its image matrix
               Matrix matrixPv = ivPv.getImageMatrix();
               // The drawable's intrinsic bounds are mapped through the image matrix, so the rect
               // gives the scaled picture's extent inside the ImageView rather than the view's
               // full size.
               RectF rectF_Pv = new RectF();
               Drawable d_Pv = ivPv.getDrawable();
               // With no drawable the rect stays all zero. The icon's anchors then fall on its
               // top-left corner.
               if (d_Pv != null) {
                  rectF_Pv.set(0, 0, d_Pv.getIntrinsicWidth(), d_Pv.getIntrinsicHeight());
                  matrixPv.mapRect(rectF_Pv);
               }
               Matrix matrixStorageLeft = ivStorageLeft.getImageMatrix();
               RectF rectF_StorageLeft = new RectF();
               Drawable d_StorageLeft = ivStorageLeft.getDrawable();
               if (d_StorageLeft != null) {
                  rectF_StorageLeft.set(0, 0, d_StorageLeft.getIntrinsicWidth(), d_StorageLeft.getIntrinsicHeight());
                  matrixStorageLeft.mapRect(rectF_StorageLeft);
               }
               Matrix matrixGridLeft = ivGridLeft.getImageMatrix();
               RectF rectF_GridLeft = new RectF();
               Drawable d_GridLeft = ivGridLeft.getDrawable();
               if (d_GridLeft != null) {
                  rectF_GridLeft.set(0, 0, d_GridLeft.getIntrinsicWidth(), d_GridLeft.getIntrinsicHeight());
                  matrixGridLeft.mapRect(rectF_GridLeft);
               }
               Matrix matrixConsumption = ivConsumption.getImageMatrix();
               RectF rectF_Consumption = new RectF();
               Drawable d_Consumption = ivConsumption.getDrawable();
               if (d_Consumption != null) {
                  rectF_Consumption.set(0, 0, d_Consumption.getIntrinsicWidth(), d_Consumption.getIntrinsicHeight());
                  matrixConsumption.mapRect(rectF_Consumption);
               }
               Matrix matrixStorageRight = ivStorageRight.getImageMatrix();
               RectF rectF_StorageRight = new RectF();
               Drawable d_StorageRight = ivStorageRight.getDrawable();
               if (d_StorageRight != null) {
                  rectF_StorageRight.set(0, 0, d_StorageRight.getIntrinsicWidth(), d_StorageRight.getIntrinsicHeight());
                  matrixStorageRight.mapRect(rectF_StorageRight);
               }
               Matrix matrixGridRight = ivGridRight.getImageMatrix();
               RectF rectF_GridRight = new RectF();
               Drawable d_GridRight = ivGridRight.getDrawable();
               if (d_GridRight != null) {
                  rectF_GridRight.set(0, 0, d_GridRight.getIntrinsicWidth(), d_GridRight.getIntrinsicHeight());
                  matrixGridRight.mapRect(rectF_GridRight);
               }

               // The right edge is the view's x plus the mapped rect's right, minus the
               // container's x. For example, an icon at screen x 100 with rect right 48 inside a
               // container at x 20 gives 128. The centre Y values add half of the mapped rect's
               // bottom to the view's top.
               pvRightX = ivPvLocation[0] + rectF_Pv.right-lineContainerLocation[0];
               pvCenterY = ivPvLocation[1] + rectF_Pv.bottom/2 - lineContainerLocation[1];
               storageLeftCenterY = ivStorageLeftLocation[1] + rectF_StorageLeft.bottom/2 - lineContainerLocation[1];
               gridLeftCenterY = ivGridLeftLocation[1] + rectF_GridLeft.bottom/2 - lineContainerLocation[1];
               consumptionLeftX = ivConsumptionLocation[0] - lineContainerLocation[0];
               // Consumption has three entry heights spaced 10 dp apart, upper, centre and lower,
               // so the three incoming lines meet its left edge without overlapping.
               consumptionUpperY = ivConsumptionLocation[1] + rectF_Consumption.bottom/2 - lineContainerLocation[1] - dpToPx(getContext(),10);
               consumptionCenterY = ivConsumptionLocation[1] + rectF_Consumption.bottom/2 - lineContainerLocation[1];
               consumptionLowerY = ivConsumptionLocation[1] + rectF_Consumption.bottom/2 - lineContainerLocation[1] + dpToPx(getContext(),10);
               consumptionRightX = ivConsumptionLocation[0] + rectF_Consumption.right - lineContainerLocation[0];
               // The right side uses only the upper and lower heights, one for each of the two
               // outgoing lines.
               consumptionRightUpperY = ivConsumptionLocation[1] + rectF_Consumption.bottom/2 - lineContainerLocation[1] - dpToPx(getContext(),10);
               consumptionRightLowerY = ivConsumptionLocation[1] + rectF_Consumption.bottom/2 - lineContainerLocation[1] + dpToPx(getContext(),10);
               // The right-hand lines end at the left edge of the right storage icon. Both
               // right-hand lines share this X; only their Y values differ.
               storageRightX = ivStorageRightLocation[0] - lineContainerLocation[0];
               storageRightCenterY = ivStorageRightLocation[1] + rectF_StorageRight.bottom/2 - lineContainerLocation[1];
               gridRightCenterY = ivGridRightLocation[1] + rectF_GridRight.bottom/2 - lineContainerLocation[1];
            }
         });
      }
   }

   /**
    * Builds five new PathLineViews on every call and adds them to the container. Callers must
    * clear the container first, as setValue does, or the lines accumulate.
    */
   public void drawFlowLines() {
      // Set up LineViews and add them to the container
      Map<String,Object> option = new HashMap<>();
      option.put("mPathIntercept", "false");

      app.view.PathLineView mLineView1 = new app.view.PathLineView(getContext(),null,option);
      Map<String, Float> pointStart1 = makePoint(pvRightX, pvCenterY);
      Map<String, Float> pointEnd1 = makePoint(consumptionLeftX, consumptionUpperY);
      // The bend X is halfway between the two edges: with pvRightX 128 and consumptionLeftX 328,
      // both bend points sit at x 228. The first stays at the start height and the second drops to
      // the end height, which gives a step-shaped elbow.
      List<Map<String, Float>> pointMiddle1 = makePointPair((consumptionLeftX-pvRightX)/2+pvRightX, pvCenterY, pvRightX+(consumptionLeftX-pvRightX)/2, consumptionUpperY);
      mLineView1.setPathPoints(pointStart1,pointEnd1,pointMiddle1, 3);
      rootView = addLineView(rootView, mLineView1);

      // Set up LineViews and add them to the container
      app.view.PathLineView mLineView2 = new app.view.PathLineView(getContext(),null,option);
      // Starts at the left storage icon's centre and bends halfway across to end at the
      // consumption mid-height.
      Map<String, Float> pointStart2 = makePoint(pvRightX, storageLeftCenterY);
      Map<String, Float> pointEnd2 = makePoint(consumptionLeftX, consumptionCenterY);
      List<Map<String, Float>> pointMiddle2 = makePointPair((consumptionLeftX-pvRightX)/2+pvRightX, storageLeftCenterY, pvRightX+(consumptionLeftX-pvRightX)/2, consumptionCenterY);
      mLineView2.setPathPoints(pointStart2,pointEnd2,pointMiddle2, 3);
      rootView = addLineView(rootView, mLineView2);

      // Set up LineViews and add them to the container
      app.view.PathLineView mLineView3 = new app.view.PathLineView(getContext(),null,option);
      // The grid line starts at the same X as the PV line and lands on consumption's lower entry
      // point.
      Map<String, Float> pointStart3 = makePoint(pvRightX, gridLeftCenterY);
      Map<String, Float> pointEnd3 = makePoint(consumptionLeftX, consumptionLowerY);
      List<Map<String, Float>> pointMiddle3 = makePointPair((consumptionLeftX-pvRightX)/2+pvRightX, gridLeftCenterY, pvRightX+(consumptionLeftX-pvRightX)/2, consumptionLowerY);
      mLineView3.setPathPoints(pointStart3,pointEnd3,pointMiddle3, 3);
      rootView = addLineView(rootView, mLineView3);

      // This is the first outgoing line. It leaves consumption's right edge 10 dp above centre and
      // ends at the right storage icon's centre height.
      app.view.PathLineView mLineView4 = new app.view.PathLineView(getContext(),null,option);
      Map<String, Float> pointStart4 = makePoint(consumptionRightX, consumptionRightUpperY);
      Map<String, Float> pointEnd4 = makePoint(storageRightX, storageRightCenterY);
      // The same halfway rule applies, measured between consumption's right edge and
      // storageRightX.
      List<Map<String, Float>> pointMiddle4 = makePointPair((storageRightX-consumptionRightX)/2+consumptionRightX, consumptionRightUpperY, consumptionRightX+(storageRightX-consumptionRightX)/2, storageRightCenterY);
      mLineView4.setPathPoints(pointStart4,pointEnd4,pointMiddle4, 3);
      rootView = addLineView(rootView, mLineView4);

      // Set up LineViews and add them to the container
      app.view.PathLineView mLineView5 = new app.view.PathLineView(getContext(),null,option);
      // The second outgoing line leaves 10 dp below consumption's centre and ends at the right
      // grid icon's centre height, at the same X as the storage line.
      Map<String, Float> pointStart5 = makePoint(consumptionRightX, consumptionRightLowerY);
      Map<String, Float> pointEnd5 = makePoint(storageRightX, gridRightCenterY);
      List<Map<String, Float>> pointMiddle5 = makePointPair((storageRightX-consumptionRightX)/2+consumptionRightX, consumptionRightLowerY, consumptionRightX+(storageRightX-consumptionRightX)/2, gridRightCenterY);
      mLineView5.setPathPoints(pointStart5,pointEnd5,pointMiddle5, 3);
      rootView = addLineView(rootView, mLineView5);
   } // public void drawFlowLines()

   /*----------------------------------------------------------------------------------------------------------------------------*\
   |* getCoordinate & setValue
   \*----------------------------------------------------------------------------------------------------------------------------*/
   public void getCoordinate() {
      // recompute line positions
      computeLinePositions();
   }

   /**
    * rows must be non-null because addAll reads it. The order matters: the rows are copied first,
    * then labels and lines are cleared, then the lines are redrawn, then the labels are filled.
    */
   public void setValue(List<Map<String, String>> rows) {
      // update data values with current data row
      dataRows.clear();
      // Copies the caller's elements into the view's own list, so later changes to the rows list
      // itself do not affect dataRows.
      dataRows.addAll(rows);

      // clear existing values
      clearValues();

      // draw flow lines
      drawFlowLines();

      // An empty rows list still redraws the five lines but leaves every label blank.
      if(dataRows!=null&&!dataRows.isEmpty()) {
         // show energy values
         showEnergyValues();
      }
   }
}
