/*
 * Maps a touch point to the part of a crop rectangle it grabs, then measures how far that touch
 * lies from the grabbed feature. getTouchedHandle picks a corner, an edge, the interior or
 * nothing, using the private edge and inside tests. calculateOffset takes the chosen handle and
 * writes the distance into a PointF the caller supplies. All methods are static and keep no state,
 * so the only ordering is choosing a handle before asking for its offset.
 */
package com.solvitor.smartzone.third.cropper.geometry;

import android.graphics.PointF;
import android.support.annotation.NonNull;

import com.solvitor.smartzone.third.cropper.crop.handle.CropHandle;

public class CropGeometry {
    public CropGeometry() {
    }

    // Corners win when close enough, then the edges, then the inside of the rectangle.
    public static CropHandle getTouchedHandle(float x, float y, float rect_left, float rect_top, float rect_right, float rect_bottom, float corner_size) {
        // Starts at infinity so the first finite corner distance replaces it. The strict less-than
        // below means a tie keeps the earlier corner, in the order top-left, top-right,
        // bottom-left, bottom-right.
        float dist = Float.POSITIVE_INFINITY;
        CropHandle result = null;
        float d;
        if ((d = PointMath.distance(x, y, rect_left, rect_top)) < dist) {
            dist = d;
            result = CropHandle.TOP_LEFT;
        }

        if ((d = PointMath.distance(x, y, rect_right, rect_top)) < dist) {
            dist = d;
            result = CropHandle.TOP_RIGHT;
        }

        if ((d = PointMath.distance(x, y, rect_left, rect_bottom)) < dist) {
            dist = d;
            result = CropHandle.BOTTOM_LEFT;
        }

        if ((d = PointMath.distance(x, y, rect_right, rect_bottom)) < dist) {
            dist = d;
            result = CropHandle.BOTTOM_RIGHT;
        }

        // Only the nearest corner is tested against corner_size. Otherwise the edges are tried
        // top, bottom, left, right, so where two tolerance bands overlap, as in a rectangle
        // shorter than twice corner_size, the earlier edge wins. Example with rect 0,0,100,100 and
        // corner_size 10: if no corner is within 10, touch (50,5) passes 0 < 50 < 100 and |5 - 0|
        // = 5, so TOP.
        if (dist <= corner_size) {
            return result;
        } else if (isOnHorizontalEdge(x, y, rect_left, rect_right, rect_top, corner_size)) {
            return CropHandle.TOP;
        } else if (isOnHorizontalEdge(x, y, rect_left, rect_right, rect_bottom, corner_size)) {
            return CropHandle.BOTTOM;
        } else if (isOnVerticalEdge(x, y, rect_left, rect_top, rect_bottom, corner_size)) {
            return CropHandle.LEFT;
        } else if (isOnVerticalEdge(x, y, rect_right, rect_top, rect_bottom, corner_size)) {
            return CropHandle.RIGHT;
        } else {
            // A point outside every band and outside the rectangle returns null, meaning nothing
            // was grabbed.
            return isInsideRect(x, y, rect_left, rect_top, rect_right, rect_bottom) ? CropHandle.CENTER : null;
        }
    }

    /**
     * Stores the grabbed feature's coordinate minus the touch, so touch plus offset gives back the
     * feature. Example: LEFT with rect_left 10 and motion_x 14 gives offset_x -4. Edge handles
     * leave the other axis at 0, and CENTER measures from the rectangle's midpoint. Both fields of
     * offset are overwritten on every call.
     */
    public static void calculateOffset(@NonNull CropHandle handle, float motion_x, float motion_y, float rect_left, float rect_top, float rect_right, float rect_bottom, @NonNull PointF offset) {
        float offset_x = 0.0F;
        float offset_y = 0.0F;
        switch (handle) {
            case TOP_LEFT:
                offset_x = rect_left - motion_x;
                offset_y = rect_top - motion_y;
                break;
            case TOP_RIGHT:
                offset_x = rect_right - motion_x;
                offset_y = rect_top - motion_y;
                break;
            case BOTTOM_LEFT:
                offset_x = rect_left - motion_x;
                offset_y = rect_bottom - motion_y;
                break;
            case BOTTOM_RIGHT:
                offset_x = rect_right - motion_x;
                offset_y = rect_bottom - motion_y;
                break;
            case LEFT:
                offset_x = rect_left - motion_x;
                break;
            case TOP:
                offset_y = rect_top - motion_y;
                break;
            case RIGHT:
                offset_x = rect_right - motion_x;
                break;
            case BOTTOM:
                offset_y = rect_bottom - motion_y;
                break;
            case CENTER:
                offset_x = (rect_right + rect_left) / 2.0F - motion_x;
                offset_y = (rect_top + rect_bottom) / 2.0F - motion_y;
        }

        offset.x = offset_x;
        offset.y = offset_y;
    }

    /**
     * The tolerance applies only across the edge. x must lie strictly between the ends, so a touch
     * beyond a corner's column is no edge hit, while y may fall up to corner_size outside the
     * rectangle.
     */
    private static boolean isOnHorizontalEdge(float x, float y, float rect_left, float rect_right, float y_test, float corner_size) {
        return x > rect_left && x < rect_right && Math.abs(y - y_test) <= corner_size;
    }

    private static boolean isOnVerticalEdge(float x, float y, float x_test, float rect_top, float rect_bottom, float corner_size) {
        return Math.abs(x - x_test) <= corner_size && y > rect_top && y < rect_bottom;
    }

    private static boolean isInsideRect(float x, float y, float rect_left, float rect_top, float rect_right, float rect_bottom) {
        // Inclusive on all four sides, unlike the strict ranges in the edge tests.
        return x >= rect_left && x <= rect_right && y >= rect_top && y <= rect_bottom;
    }
}
