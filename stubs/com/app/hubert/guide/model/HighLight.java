// Stand-in for NewbieGuide (not served here): one highlighted area of a guide page (rect in
// window coordinates, shape, corner radius for ROUND_RECTANGLE).
package com.app.hubert.guide.model;

import android.graphics.RectF;

public class HighLight {

    public enum Shape {
        CIRCLE, RECTANGLE, OVAL, ROUND_RECTANGLE
    }

    private final RectF rectF;
    private final Shape shape;
    private final int round;

    public HighLight(RectF rectF, Shape shape, int round) {
        this.rectF = rectF;
        this.shape = shape;
        this.round = round;
    }

    public RectF getRectF() {
        return rectF;
    }

    public Shape getShape() {
        return shape;
    }

    public int getRound() {
        return round;
    }
}
