/*
 * Turns two-finger pinches into a clamped view scale. Every touch goes to a ScaleGestureDetector,
 * whose onScale moves the pivot to the pinch focus and multiplies the stored zoom. setZoom clamps
 * the result and applies it to scaleX and scaleY.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that a pinch zooms, around the pinch, between 1 and the max zoom. The image keeps
 * its scale type; the view itself is scaled.
 */
public class TouchImageView extends ImageView {
    private ScaleGestureDetector scaleDetector;
    /**
     * Starts at 1, so a pinch changes nothing until setMaxZoom raises it.
     */
    private float maxZoom = 1.0f;
    /**
     * The current scale, never below 1 once setZoom has run.
     */
    private float zoom = 1.0f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                // The detector's factor is relative to the previous event, so it multiplies. For
                // example, zoom 1.5 and factor 1.2 give 1.8, which is then clamped to maxZoom.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    /**
     * A max below the current zoom zooms out to it at once.
     */
    public void setMaxZoom(float max) {
        maxZoom = max;
        setZoom(zoom);
    }

    private void setZoom(float z) {
        // With maxZoom 2, a request of 2.4 becomes 2 and 0.8 becomes 1. A max below 1 pins the
        // zoom at 1.
        zoom = Math.max(1.0f, Math.min(z, maxZoom));
        setScaleX(zoom);
        setScaleY(zoom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returns true for every event so the view receives the whole gesture. super is never
        // called, so the ImageView's own click handling does not run.
        return true;
    }
}
