/*
 * Names which of the nine grab areas a touch hit; moveHandle sorts corners and edges by the sides
 * they move.
 */
package com.solvitor.smartzone.third.cropper.crop.handle;

/**
 * The part of the crop rectangle a touch grabs: a corner, an edge, or the whole (CENTER).
 */
public enum CropHandle {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,
    CENTER
}
