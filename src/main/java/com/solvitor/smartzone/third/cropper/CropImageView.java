/*
 * Draws the fitted bitmap, darkens everything outside cropRect, and lets a drag reshape or move
 * that rectangle. resetCropRect recomputes imageRect and cropRect whenever the bitmap, the ratio
 * settings or the layout change, so any of those discards the user's current crop. A drag starts
 * in onTouchEvent, which asks CropGeometry which handle was hit and for an offset. Every move then
 * goes through moveHandle, which clamps the rectangle before it is redrawn. getCroppedImage maps
 * cropRect back into bitmap pixels.
 */
package com.solvitor.smartzone.third.cropper;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.third.cropper.crop.handle.CropHandle;
import com.solvitor.smartzone.third.cropper.geometry.CropGeometry;

/**
 * Shows a bitmap fitted in the view with a crop rectangle over it. The rectangle is moved and
 * resized by its corners, edges and inside (hit-testing by CropGeometry) and always stays on the
 * image.
 */
public class CropImageView extends ImageView {
    /**
     * Values of the guidelines attribute: 1 draws the thirds grid only while dragging, and 2
     * always draws it. Any other value never draws it.
     */
    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int GUIDELINES_ON = 2;

    /**
     * The bitmap currently shown. rotateImage replaces it and getCroppedImage reads from it.
     */
    private Bitmap bitmap;
    private int guidelines;
    private boolean fixAspectRatio;
    private int aspectRatioX;
    private int aspectRatioY;

    /**
     * Where the image is drawn, and the crop rectangle, both in view coordinates.
     */
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();

    /**
     * The handle being dragged, or null between gestures. Its being set also turns on the
     * touch-only guidelines.
     */
    private CropHandle pressedHandle;
    /**
     * Set by CropGeometry.calculateOffset at the press and added to each move position before
     * moveHandle.
     */
    private final PointF touchOffset = new PointF();

    /**
     * Touch radius for hitting a handle; twice this value is the smallest width or height the
     * rectangle may have.
     */
    private float targetRadius;
    private float cornerLength;
    private Paint borderPaint;
    private Paint cornerPaint;
    private Paint guidelinePaint;
    private Paint surroundingPaint;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CropImageView);
        // Without attributes the view starts with touch-only guidelines and an unfixed 1:1 ratio.
        guidelines = a.getInt(R.styleable.CropImageView_guidelines, GUIDELINES_ON_TOUCH);
        fixAspectRatio = a.getBoolean(R.styleable.CropImageView_fixAspectRatio, false);
        aspectRatioX = a.getInt(R.styleable.CropImageView_aspectRatioX, 1);
        aspectRatioY = a.getInt(R.styleable.CropImageView_aspectRatioY, 1);
        a.recycle();

        Resources res = context.getResources();
        targetRadius = res.getDimension(R.dimen.target_radius);
        cornerLength = res.getDimension(R.dimen.corner_length);
        borderPaint = newPaint(res.getColor(R.color.border), res.getDimension(R.dimen.border_thickness));
        cornerPaint = newPaint(res.getColor(R.color.corner), res.getDimension(R.dimen.corner_thickness));
        guidelinePaint = newPaint(res.getColor(R.color.guideline), res.getDimension(R.dimen.guideline_thickness));
        // Left at the default fill style, since it covers whole areas rather than outlining them.
        surroundingPaint = new Paint();
        surroundingPaint.setColor(res.getColor(R.color.surrounding_area));
    }

    private static Paint newPaint(int color, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        return paint;
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        resetCropRect();
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetCropRect();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetCropRect();
    }

    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Rotates a copy of the bitmap, and createBitmap sizes the result to the rotated bounds,
        // so 90 degrees turns 800 x 600 into 600 x 800. setImageBitmap then resets the crop.
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * The part of the bitmap under the crop rectangle, at the bitmap's own resolution.
     */
    public Bitmap getCroppedImage() {
        // Before layout or without a drawable, imageRect is empty and the whole bitmap is returned
        // uncropped.
        if (imageRect.isEmpty()) {
            return bitmap;
        }
        // One scale, taken from the widths, serves both axes. A 2000 px bitmap drawn 500 px wide
        // gives a scale of 4, so a crop starting 100 px right of imageRect.left starts at x = 400.
        float scale = bitmap.getWidth() / imageRect.width();
        int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
        int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
        // Clamped to what is left of the bitmap so rounding can't run past its edge, and to at
        // least 1 so createBitmap gets a positive size.
        int width = Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(cropRect.width() * scale)));
        int height = Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(cropRect.height() * scale)));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // A size change moves the image inside the view, so the crop is rebuilt. An unchanged
            // layout keeps the user's crop.
            resetCropRect();
        }
    }

    /**
     * Starts with the whole image, or with the largest centred rectangle of the fixed ratio.
     */
    private void resetCropRect() {
        Drawable drawable = getDrawable();
        // An empty imageRect tells onDraw and getCroppedImage that nothing is laid out yet.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            imageRect.setEmpty();
            return;
        }
        imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The image matrix maps the drawable bounds into the content area. Adding the padding
        // gives view coordinates, the same ones touch events use.
        getImageMatrix().mapRect(imageRect);
        imageRect.offset(getPaddingLeft(), getPaddingTop());
        cropRect.set(imageRect);
        if (fixAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            // Trims along the longer way: a 400 x 300 image with ratio 1 is inset 50 on the left
            // and right, giving a centred 300 x 300.
            if (imageRect.width() / imageRect.height() > ratio) {
                cropRect.inset((imageRect.width() - imageRect.height() * ratio) / 2, 0);
            } else {
                cropRect.inset(0, (imageRect.height() - imageRect.width() / ratio) / 2);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = CropGeometry.getTouchedHandle(x, y, cropRect.left, cropRect.top,
                        cropRect.right, cropRect.bottom, targetRadius);
                if (pressedHandle == null) {
                    // Returning false on a down with no handle lets the touch go elsewhere, and
                    // this view then gets no more events of that gesture.
                    return false;
                }
                CropGeometry.calculateOffset(pressedHandle, x, y, cropRect.left, cropRect.top,
                        cropRect.right, cropRect.bottom, touchOffset);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle != null) {
                    moveHandle(x + touchOffset.x, y + touchOffset.y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the handle ends the drag and hides the touch-only guidelines on the
                // next draw.
                pressedHandle = null;
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * Moves the point the pressed handle controls to (x, y), keeping the rectangle on the image,
     * at least two target radii wide and high, and of the fixed ratio if there is one.
     */
    private void moveHandle(float x, float y) {
        if (pressedHandle == CropHandle.CENTER) {
            float dx = x - cropRect.centerX();
            float dy = y - cropRect.centerY();
            // The move is clamped to how far each side may still go. With the crop's left at 50
            // and the image's left at 40, dx can go no lower than -10.
            dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
            dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }

        float minSize = 2 * targetRadius;
        // The target point is first pulled onto the image, so no moved side can leave it.
        x = Math.max(imageRect.left, Math.min(imageRect.right, x));
        y = Math.max(imageRect.top, Math.min(imageRect.bottom, y));
        boolean moveLeft = pressedHandle == CropHandle.TOP_LEFT || pressedHandle == CropHandle.BOTTOM_LEFT
                || pressedHandle == CropHandle.LEFT;
        boolean moveTop = pressedHandle == CropHandle.TOP_LEFT || pressedHandle == CropHandle.TOP_RIGHT
                || pressedHandle == CropHandle.TOP;
        boolean moveRight = pressedHandle == CropHandle.TOP_RIGHT || pressedHandle == CropHandle.BOTTOM_RIGHT
                || pressedHandle == CropHandle.RIGHT;
        boolean moveBottom = pressedHandle == CropHandle.BOTTOM_LEFT || pressedHandle == CropHandle.BOTTOM_RIGHT
                || pressedHandle == CropHandle.BOTTOM;
        RectF rect = new RectF(cropRect);
        // Each moved side stops minSize short of the opposite one. With targetRadius 24 and right
        // at 300, a left side dragged to 280 stops at 252.
        if (moveLeft) rect.left = Math.min(x, rect.right - minSize);
        if (moveTop) rect.top = Math.min(y, rect.bottom - minSize);
        if (moveRight) rect.right = Math.max(x, rect.left + minSize);
        if (moveBottom) rect.bottom = Math.max(y, rect.top + minSize);

        // Ratio fixing runs after clamping and resizes from the sides that stay put.
        if (fixAspectRatio) {
            float ratio = (float) aspectRatioX / aspectRatioY;
            float width = rect.width();
            float height = rect.height();
            boolean horizontal = moveLeft || moveRight;
            boolean vertical = moveTop || moveBottom;
            if (horizontal && vertical) {
                // A corner: the opposite corner stays, and the side that went too far gives way.
                if (width / height > ratio) {
                    // With ratio 1, a 200 x 150 rectangle becomes 150 x 150. The moved sides are
                    // then placed from the fixed ones below.
                    width = height * ratio;
                } else {
                    height = width / ratio;
                }
            } else if (horizontal) {
                // An edge: the other direction follows around the rectangle's centre line.
                height = Math.min(width / ratio, imageRect.height());
                // Recomputing the width lets the image height cap both sizes. With ratio 2, a
                // rectangle 400 wide wants to be 200 high, but on an image 180 high it becomes 360
                // x 180.
                width = height * ratio;
                // The new height is centred on the old centre line and then slid back inside the
                // image.
                rect.top = Math.max(imageRect.top, Math.min(imageRect.bottom - height, rect.centerY() - height / 2));
                rect.bottom = rect.top + height;
            } else {
                width = Math.min(height * ratio, imageRect.width());
                height = width / ratio;
                rect.left = Math.max(imageRect.left, Math.min(imageRect.right - width, rect.centerX() - width / 2));
                rect.right = rect.left + width;
            }
            // The moved sides are set last, from the sides that did not move, so the opposite
            // corner or edge never shifts.
            if (moveLeft) rect.left = rect.right - width;
            if (moveRight) rect.right = rect.left + width;
            if (moveTop) rect.top = rect.bottom - height;
            if (moveBottom) rect.bottom = rect.top + height;
        }
        // All the work is done on a copy, and cropRect changes only here, in one step.
        cropRect.set(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing but the image is drawn until resetCropRect has a laid-out drawable.
        if (imageRect.isEmpty()) {
            return;
        }

        // Darken the image around the crop rectangle.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, cropRect.top, surroundingPaint);
        // The top and bottom bands span the full image width, and the side bands fill only between
        // them, so no area is darkened twice.
        canvas.drawRect(imageRect.left, cropRect.bottom, imageRect.right, imageRect.bottom, surroundingPaint);
        canvas.drawRect(imageRect.left, cropRect.top, cropRect.left, cropRect.bottom, surroundingPaint);
        canvas.drawRect(cropRect.right, cropRect.top, imageRect.right, cropRect.bottom, surroundingPaint);

        if (guidelines == GUIDELINES_ON || (guidelines == GUIDELINES_ON_TOUCH && pressedHandle != null)) {
            // Draws two lines each way, at one and two thirds of the rectangle.
            float thirdWidth = cropRect.width() / 3;
            float thirdHeight = cropRect.height() / 3;
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(cropRect.left + thirdWidth * i, cropRect.top, cropRect.left + thirdWidth * i, cropRect.bottom, guidelinePaint);
                canvas.drawLine(cropRect.left, cropRect.top + thirdHeight * i, cropRect.right, cropRect.top + thirdHeight * i, guidelinePaint);
            }
        }

        canvas.drawRect(cropRect, borderPaint);

        // Each corner is an L of two lines pointing into the rectangle.
        float[] xs = {cropRect.left, cropRect.right};
        float[] ys = {cropRect.top, cropRect.bottom};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                // An i or j of 0 means the left or top side, so the arms point right and down
                // there and point back inward at the right and bottom.
                float dx = i == 0 ? cornerLength : -cornerLength;
                float dy = j == 0 ? cornerLength : -cornerLength;
                canvas.drawLine(xs[i], ys[j], xs[i] + dx, ys[j], cornerPaint);
                canvas.drawLine(xs[i], ys[j], xs[i], ys[j] + dy, cornerPaint);
            }
        }
    }
}
