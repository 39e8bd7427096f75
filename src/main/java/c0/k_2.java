/*
 * A helper widget that, whenever its constraints are updated, marks each widget it references as
 * part of a virtual layout. needSolverPass reports mNeedsCallFromSolver, which starts false.
 */
package c0;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class k_2 extends HelperWidget {

    private int mPaddingTop = 0;
    private int mPaddingBottom = 0;
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingStart = 0;
    private int mPaddingEnd = 0;
    private int mResolvedPaddingLeft = 0;
    private int mResolvedPaddingRight = 0;
    private boolean mNeedsCallFromSolver = false;
    private int mMeasuredWidth = 0;
    private int mMeasuredHeight = 0;
    protected BasicMeasure.Measure mMeasure = new BasicMeasure.Measure();
    BasicMeasure.Measurer mMeasurer = null;

    @Override
    public void updateConstraints(ConstraintWidgetContainer container) {
        // No constraint is changed; the update only marks the referenced widgets.
        captureWidgets();
    }

    public void captureWidgets() {
        // Only the first mWidgetsCount slots of mWidgets are visited, and null slots are skipped.
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if (widget != null) {
                widget.setInVirtualLayout(true);
            }
        }
    }

    public boolean needSolverPass() {
        return mNeedsCallFromSolver;
    }

}
