/*
 * Static helper that gives the distance between two points, computed in double by Math.hypot and
 * cast to float.
 */
package com.solvitor.smartzone.third.cropper.geometry;

public class PointMath {
    /**
     * The straight-line distance between (x1, y1) and (x2, y2).
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }
}
