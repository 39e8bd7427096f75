// Stand-in for NewbieGuide (not served here): collects guide pages and shows them. show() puts
// an overlay (a dimmed FrameLayout with the highlights cut out and the page's layout inflated in
// it) on the activity's decor view, pages one after another. A guide shows once per label
// (remembered in the "NewbieGuide" SharedPreferences) unless alwaysShow is set.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects guide pages, then shows them one at a time on the activity's decor view. Each click
 * that dismisses a page removes its overlay before the next page is added. After the last page,
 * nothing more is shown.
 */
public class Builder {

    private static final String PREFS = "NewbieGuide";

    private final Activity activity;
    private final List<GuidePage> guidePages = new ArrayList<>();
    private boolean alwaysShow;
    private String label;

    public Builder(Activity activity) {
        this.activity = activity;
    }

    public Builder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    public Builder addGuidePage(GuidePage guidePage) {
        guidePages.add(guidePage);
        return this;
    }

    /**
     * This stub returns nothing and checks no label, unlike the library, whose show() returns a
     * Controller and fails when no label is set.
     */
    public void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!alwaysShow && prefs.getBoolean(label, false)) {
            return;
        }
        prefs.edit().putBoolean(label, true).apply();
        showPage(0);
    }

    private void showPage(final int index) {
        if (index >= guidePages.size()) {
            return;
        }
        GuidePage page = guidePages.get(index);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final GuideLayout overlay = new GuideLayout(activity, page);
        View.OnClickListener next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decorView.removeView(overlay);
                showPage(index + 1);
            }
        };
        if (page.getLayoutResId() != 0) {
            LayoutInflater.from(activity).inflate(page.getLayoutResId(), overlay, true);
            for (int id : page.getClickToDismissIds()) {
                overlay.findViewById(id).setOnClickListener(next);
            }
        }
        if (page.isEverywhereCancelable()) {
            overlay.setOnClickListener(next);
        } else {
            overlay.setClickable(true);
        }
        decorView.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Dim full-window layer with the page's highlights left clear. */
    private static class GuideLayout extends FrameLayout {

        private final GuidePage page;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        GuideLayout(Context context, GuidePage page) {
            super(context);
            this.page = page;
            paint.setColor(0xB2000000);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            for (HighLight highLight : page.getHighLights()) {
                RectF r = highLight.getRectF();
                switch (highLight.getShape()) {
                    case CIRCLE:
                        path.addCircle(r.centerX(), r.centerY(),
                                Math.max(r.width(), r.height()) / 2, Path.Direction.CW);
                        break;
                    case OVAL:
                        path.addOval(r, Path.Direction.CW);
                        break;
                    case ROUND_RECTANGLE:
                        path.addRoundRect(r, highLight.getRound(), highLight.getRound(), Path.Direction.CW);
                        break;
                    default:
                        path.addRect(r, Path.Direction.CW);
                        break;
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
