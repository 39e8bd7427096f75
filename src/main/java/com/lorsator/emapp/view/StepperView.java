/*
 * Draws a horizontal row of titled dots joined by lines, and colors the steps up to the reached
 * one differently from the rest. setSteps posts the build so the measured width is known, then
 * sizes the segments from that width and adds one TextView per step and one line per gap, each
 * tagged by index. setArrive posts a recolor that finds those views by tag. Because setArrive is
 * queued after the build in setSteps, it sees the new views. previousIndex lets callers tell
 * whether the last change went forward or back.
 */
package com.lorsator.emapp.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

import app.locale.PackageUtils;
import app.util.AppUtils;

import java.util.List;

/**
 * 步骤图
 */
public class StepperView extends RelativeLayout {
    private int dotSize;//步骤圆点的大小
    private List<StepItem> steps;
    private int stepWidth;
    private int arrivedIndex = 0;//当前到达步骤的索引，默认为0
    private int previousIndex = 0;//前一个步骤的索引
    private int lineHeight = 0;

    public StepperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineHeight = AppUtils.dpToPx(context, 3.83f);
    }

    /**
     * 每步信息的Model实现类
     */
    public static class StepItem {
        private String title;

        public StepItem(String title) {
            this.title = title;
        }


    }
    /**
     * Dot i sits at stepWidth * i. Line i starts at that dot's center, spans one stepWidth to the
     * next dot's center, and is centered vertically on the dot. The last step gets no line.
     */
    private void addStepViews(StepItem stepItem, int index) {

        if (index < steps.size() - 1) {
            View lineView = new View(getContext());
            LayoutParams lp = new LayoutParams(stepWidth, lineHeight);
            lp.leftMargin = stepWidth * index + dotSize / 2;
            lp.topMargin = (dotSize - lineHeight) / 2;
            lineView.setLayoutParams(lp);
            lineView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            lineView.setTag("line" + index);
            addView(lineView);
        }

        TextView stepTextView = new TextView(getContext());
        LayoutParams lp = new LayoutParams(dotSize, dotSize);
        lp.leftMargin = stepWidth * index;
        stepTextView.setLayoutParams(lp);
        stepTextView.getPaint().setFakeBoldText(true);
        stepTextView.setBackgroundResource(R.drawable.dot_ff8200);

        stepTextView.setText(stepItem.title);
        stepTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        stepTextView.setTextColor(Color.WHITE);
        stepTextView.setGravity(Gravity.CENTER);
        stepTextView.setTag("textview" + index);
        addView(stepTextView);
    }



    /**
     * 移动到后面一个步骤
     */
    public void advance() {
        // Stops at the last index; setSteps must have been given a list first.
        setArrive(Math.min(arrivedIndex + 1, steps.size() - 1));
    }

    public int getArrive() {
        return arrivedIndex;
    }

    /**
     * Sign of the last move: positive for forward, negative for back, 0 when setArrive repeated
     * the same index.
     */
    public int getForwardDirection() {
        return Integer.compare(arrivedIndex, previousIndex);
    }

    /**
     * 设置到达当前步骤，手动指定索引
     * @param arrivedIndex 索引
     */
    public void setArrive(int arrivedIndex) {
        this.previousIndex = this.arrivedIndex;
        this.arrivedIndex = arrivedIndex;

        final int index = arrivedIndex;
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < steps.size(); i++) {
                    View textView = findViewWithTag("textview" + i);
                    // Line i-1 leads into dot i, so both get the same color; for i = 0 no view is
                    // tagged line-1, so the lookup gives null.
                    View lineView = findViewWithTag("line" + (i - 1));
                    // The index is not range-checked: one at or past the end colors every step as
                    // reached, and a negative one colors none.
                    if (i <= index) {
                        if (textView != null) {
                            textView.setBackgroundResource(R.drawable.dot_ff8200);
                        }
                        if (lineView != null) {
                            lineView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        }
                    } else {
                        if (textView != null) {
                            textView.setBackgroundResource(R.drawable.dot_d9d9d9);
                        }
                        if (lineView != null) {
                            lineView.setBackgroundColor(getResources().getColor(R.color.step_view_line_normal));
                        }
                    }
                }
            }
        });

    }

    public void setSteps(List<StepItem> steps) {
        this.steps = steps;
        // With one step or none nothing is built, which also keeps the division below away from
        // zero.
        if (steps != null && steps.size() > 1) {
            post(new Runnable() {
                @Override
                public void run() {
                    removeAllViews();
                    dotSize = PackageUtils.toPixels(getContext(), 23.0f);
                    // Example: measured width 1000, no padding, 60 px dots and 4 steps give (1000
                    // - 60) / 3 = 313 px between dot origins, so the last dot ends at 999.
                    stepWidth = (getMeasuredWidth() - getPaddingStart() - getPaddingEnd() - dotSize) / (steps.size() - 1) ;
                    for (int i = 0; i < steps.size(); i++) {
                        StepItem data = steps.get(i);
                        addStepViews(data, i);
                    }
                }
            });
            // Queued after the build, so the first step shows as reached once the views exist.
            setArrive(0);
        }
    }
}
