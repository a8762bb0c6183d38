/*
 * Animator evaluator that moves a point along a quadratic Bezier curve. The control point is fixed
 * at construction; start and end come from the animator for each frame.
 */
package com.minonix.iportal.util;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * The point at fraction t of the quadratic Bezier curve from start to end bent by one control
 * point: (1-t)^2*start + 2t(1-t)*control + t^2*end.
 */
public class BezierEvaluator implements TypeEvaluator<PointF> {

    private final PointF control;

    public BezierEvaluator(PointF control) {
        this.control = control;
    }

    @Override
    public PointF evaluate(float t, PointF start, PointF end) {
        float u = 1 - t;
        // For example, t = 0.5 weighs start 0.25, control 0.5 and end 0.25.
        float x = u * u * start.x + 2 * t * u * control.x + t * t * end.x;
        float y = u * u * start.y + 2 * t * u * control.y + t * t * end.y;
        // A new PointF each frame, so no returned value is shared between frames.
        return new PointF(x, y);
    }
}
