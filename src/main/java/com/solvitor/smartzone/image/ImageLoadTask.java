/*
 * Gives Universal Image Loader a NonViewAware target with a fixed zero size and FIT_INSIDE.
 * Callers only construct one per load and pass it to the loader.
 */
package com.solvitor.smartzone.image;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

/**
 * A load target without a view: the image is only loaded into the caches and reported to the
 * listener. The size 0 lets the loader use its max image size. One instance is one task, so it can
 * be cancelled.
 */
public class ImageLoadTask extends NonViewAware {
    public ImageLoadTask() {
        super(new ImageSize(0, 0), ViewScaleType.FIT_INSIDE);
    }
}
