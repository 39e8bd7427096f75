/*
 * Static helpers for the ConstraintLayout solver: a writes fixed edge equalities into a
 * LinearSystem for one widget, and b tests flag bits in an int.
 */
package c0;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

public class j_2 {
    static boolean[] a = new boolean[3];

    // Pins a MATCH_PARENT widget straight to the container's edges when the container does not wrap its content.
    static void a(ConstraintWidgetContainer container, LinearSystem system, ConstraintWidget widget) {
        // Both resolutions start at -1 and become 2 only for an axis that is fixed below.
        widget.mHorizontalResolution = -1;
        widget.mVerticalResolution = -1;
        if (container.mListDimensionBehaviors[0] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            // The edges are fixed at the start margin and at the container size minus the end
            // margin; for example, width 100 with margins 8 and 12 gives 8 and 88.
            int left = widget.mLeft.mMargin;
            int right = container.getWidth() - widget.mRight.mMargin;
            widget.mLeft.mSolverVariable = system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable = system.createObjectVariable(widget.mRight);
            system.addEquality(widget.mLeft.mSolverVariable, left);
            system.addEquality(widget.mRight.mSolverVariable, right);
            widget.mHorizontalResolution = 2;
            widget.setHorizontalDimension(left, right);
        }
        if (container.mListDimensionBehaviors[1] != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT && widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_PARENT) {
            int left = widget.mTop.mMargin;
            int right = container.getHeight() - widget.mBottom.mMargin;
            widget.mTop.mSolverVariable = system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable = system.createObjectVariable(widget.mBottom);
            system.addEquality(widget.mTop.mSolverVariable, left);
            system.addEquality(widget.mBottom.mSolverVariable, right);
            // The baseline is fixed at top plus baseline distance when that distance is positive
            // or the widget's visibility is 8, the gone value.
            if (widget.mBaselineDistance > 0 || widget.getVisibility() == 8) {
                widget.mBaseline.mSolverVariable = system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable, left + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = 2;
            widget.setVerticalDimension(left, right);
        }
    }

    /**
     * Returns true if the int param has the flag passed.
     *
     * @param value param to test
     * @param flag  flag to test
     * @return true if it has the flag
     */
    public static final boolean b(int value, int flag) {
        // Every bit of flag must be set: 6 with flag 2 gives 6 & 2 = 2, which is true, while 6
        // with flag 5 gives 4, which is false.
        return (value & flag) == flag;
    }
}
