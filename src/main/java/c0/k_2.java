package c0;

import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class k_2 extends HelperWidget {

    private int F0 = 0;
    private int G0 = 0;
    private int H0 = 0;
    private int I0 = 0;
    private int J0 = 0;
    private int K0 = 0;
    private int L0 = 0;
    private int M0 = 0;
    private boolean N0 = false;
    private int O0 = 0;
    private int P0 = 0;
    protected BasicMeasure.Measure Q0 = new BasicMeasure.Measure();
    BasicMeasure.Measurer R0 = null;

    @Override
    public void updateConstraints(ConstraintWidgetContainer container) {
        // The container argument is ignored.
        c1();
    }

    public void c1() {
        // Only the first E0 slots of D0 are visited, and null slots are skipped.
        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if (widget != null) {
                widget.setInVirtualLayout(true);
            }
        }
    }

    public boolean d1() {
        return N0;
    }

}
