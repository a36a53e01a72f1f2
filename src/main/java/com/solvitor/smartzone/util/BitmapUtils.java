/*
 * Helpers that draw, crop, tint, save and size-limit Android bitmaps. The three limit methods
 * share one sizing rule: the longer side is capped at limit and the other side follows the aspect
 * ratio. The two file loaders first read only the image bounds, then use calculateInSampleSize to
 * decode at a power-of-two reduction, and loadBitmapWithLimit then scales that result to the exact
 * target. Failures, including OutOfMemoryError, are logged under TAG and become a null or false
 * result instead of being thrown.
 */
package com.solvitor.smartzone.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Log tag passed to DebugLog for every failure reported in this class.
     */
    private static final String TAG = "sz.img";

    public static final int DEFAULT_FLAGS = 0;
    public static final int DEFAULT_MODE = 0;

    /**
     * draw a round icon of bitmap with size of dest
     * 
     * @param src
     *            image source
     * @param canvas
     *            canvas
     * @param srcRect
     *            rect of src
     * @param destRect
     *            rect of dest
     * @param paint
     *            paint to draw
     * @param fillCircle
     *            whether fill a circle first
     * @param fillColor
     *            color of filled circle
     * @param strokeColor
     *            color of stroke circle
     */
    public static void drawRoundBitmap(Bitmap src, Canvas canvas, RectF srcRect, RectF destRect, @Nullable Paint paint, boolean fillCircle, int fillColor,
            int strokeColor) {
        // CLAMP repeats the edge pixels wherever the mapped image does not cover the whole circle,
        // instead of tiling the bitmap.
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // CENTER keeps the source aspect ratio and centers it in destRect; e.g. a 200x100 srcRect
        // into a 100x100 destRect scales by 0.5 to 100x50 with 25 pixels left above and below,
        // which CLAMP fills with stretched edge rows.
        m.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
        shader.setLocalMatrix(m);
        // A caller-supplied paint is changed in place: anti-aliasing and filtering stay on
        // afterwards, and its color changes when fillCircle is set.
        if (null == paint) {
            paint = new Paint();
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        if (fillCircle) {
            paint.setColor(fillColor);
            // The radius is half of destRect's width only, so a true circle fit needs a square
            // destRect.
            canvas.drawCircle(destRect.centerX(), destRect.centerY(), destRect.width() / 2, paint);
        }
        paint.setShader(shader);
        canvas.drawCircle(destRect.centerX(), destRect.centerY(), destRect.width() / 2, paint);
        // The shader is cleared so that a reused paint does not keep drawing this bitmap.
        paint.setShader(null);
        // A strokeColor of 0 means no border is drawn.
        if (strokeColor != 0) {
            Paint borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(strokeColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(6);
            // The radius is pulled in by half the 6-pixel stroke width (3) so the border lies
            // fully inside destRect instead of half of it spilling past the edge.
            canvas.drawCircle(destRect.centerX(), destRect.centerY(), destRect.width() / 2 - borderPaint.getStrokeWidth() / 2, borderPaint);
        }
    }

    /**
     * Scale the image so that it covers the given size and put its center in the center of the output.
     */
    public static Bitmap centerCropBitmap(Bitmap input, int dstWidth, int dstHeight) {
        int srcWidth = input.getWidth();
        int srcHeight = input.getHeight();
        // The larger scale factor makes both sides cover the output; e.g. 200x100 into 100x100
        // gives scale max(0.5, 1.0) = 1.0, dx = -50 and dy = 0, so 50 pixels are cut from each
        // side.
        float scale = Math.max((float) dstWidth / (float) srcWidth, (float) dstHeight / (float) srcHeight);
        float newWidth = srcWidth * scale;
        float newHeight = srcHeight * scale;
        float dx = (dstWidth - newWidth) / 2;
        float dy = (dstHeight - newHeight) / 2;
        RectF newRect = new RectF(dx, dy, dx + newWidth, dy + newHeight);
        Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, input.getConfig());
        Canvas canvas = new Canvas(output);
        // The negative offsets in newRect place the overflow outside the output, where the canvas
        // clips it.
        canvas.drawBitmap(input, null, newRect, null);
        return output;
    }

    public static Drawable tintDrawable(Context context, Drawable src, int tintColor) {
        Drawable.ConstantState state = src.getConstantState();
        Drawable newDrawable;
        // A new drawable from the constant state, then mutate(), gets its own state so the color
        // filter does not spread to other drawables sharing that state; without a constant state
        // the src itself is tinted and returned.
        if (null != state) {
            newDrawable = state.newDrawable(context.getResources()).mutate();
        } else {
            newDrawable = src;
        }
        // SRC_ATOP paints tintColor only where the drawable already has pixels, so its alpha shape
        // is kept.
        newDrawable.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        return newDrawable;
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, Bitmap.CompressFormat format, String filePath) {
        FileOutputStream fos = null;
        boolean success = false;
        File file = new File(filePath);
        try {
            // getParentFile() is null for a bare file name; that throws here and is reported as a
            // failed save.
            file.getParentFile().mkdirs();
            file.createNewFile();
            fos = new FileOutputStream(file);
            // Quality 80 applies to lossy formats such as JPEG; PNG ignores it.
            bitmap.compress(format, 80, fos);
            fos.flush();
            success = true;
        } catch (Exception e) {
            DebugLog.debug(TAG, "saveBitmapToFile: error: ", e);
            success = false;
        } catch (OutOfMemoryError error) {
            DebugLog.debug(TAG, "saveBitmapToFile: error: ", error);
            success = false;
        } finally {
            // Errors on close are ignored, so the result reflects only the steps inside the try
            // block.
            try {
                if (null != fos) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        if (!success) {
            DebugLog.debug(TAG, "==============> " + filePath + " : save image failed!");
        }
        return success;
    }

    public static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Returns the largest power of two that keeps both halved sides at or above the request;
        // e.g. 4000x3000 for 1024x768: the halves are 2000 and 1500, both pass at 1 so it becomes
        // 2, then 2000/2 = 1000 is below 1024 and it stops at 2. An image already within the
        // request returns 1.
        if (outWidth > reqWidth || outHeight > reqHeight) {
            final int halfWidth = outWidth / 2;
            final int halfHeight = outHeight / 2;
            while ((halfWidth / inSampleSize) >= reqWidth && (halfHeight / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap loadBitmapWithLimit(String imgPath, int limit) {
        Bitmap bitmap;
        InputStream is = null;
        try {
            is = new FileInputStream(imgPath);
            // A non-positive limit decodes the image at full size.
            if (limit <= 0) {
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // This first pass reads only the header into outWidth and outHeight without
                // allocating pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, o);
                if (o.outWidth > limit || o.outHeight > limit) {
                    float ratio = (float) o.outWidth / (float) o.outHeight;
                    int targetWidthAfterScale, targetHeightAfterScale;
                    // The longer side is capped at limit and the shorter one follows the ratio;
                    // e.g. 4000x3000 with limit 1024 gives 1024x768, and 3000x4000 gives 768x1024.
                    // Math.min always picks limit here, since that side is already above it.
                    if (o.outWidth < o.outHeight) {
                        targetHeightAfterScale = Math.min(o.outHeight, limit);
                        targetWidthAfterScale = (int) (targetHeightAfterScale * ratio);
                    } else {
                        targetWidthAfterScale = Math.min(o.outWidth, limit);
                        targetHeightAfterScale = (int) (targetWidthAfterScale / ratio);
                    }
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight, targetWidthAfterScale, targetHeightAfterScale);
                    // The stream was consumed by the bounds pass, so the full decode reopens the
                    // file by path; with a sample size of 2 the 4000x3000 example decodes at
                    // 2000x1500.
                    Bitmap decoded = BitmapFactory.decodeFile(imgPath, decodeOptions);
                    bitmap = null;
                    if (null != decoded) {
                        // The sampled bitmap is then scaled to the exact target, e.g. 2000x1500
                        // down to 1024x768.
                        bitmap = Bitmap.createScaledBitmap(decoded, targetWidthAfterScale, targetHeightAfterScale, true);
                        // createScaledBitmap may hand back the same instance
                        if (bitmap != decoded) {
                            decoded.recycle();
                        }
                    }
                } else {
                    // Images within the limit are decoded at full size.
                    bitmap = BitmapFactory.decodeFile(imgPath);
                }
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "limitImageIfNeed error: ", e);
            bitmap = null;
        } catch (OutOfMemoryError error) {
            DebugLog.debug(TAG, "limitImageIfNeed error: ", error);
            bitmap = null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Same bounds pass and sampling as loadBitmapWithLimit but without the final exact scale, so
     * sides shrink only by a power of two and can stay above limit: 4000x3000 with limit 1024
     * returns 2000x1500. Any failure leaves the result null.
     */
    public static Bitmap decodeImageWithLimit(String imgPath, int limit) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = new FileInputStream(imgPath);
            if (limit <= 0) {
                bitmap = BitmapFactory.decodeStream(is);
            } else {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, o);
                if (o.outWidth > limit || o.outHeight > limit) {
                    float ratio = (float) o.outWidth / (float) o.outHeight;
                    int targetWidthAfterScale, targetHeightAfterScale;
                    if (o.outWidth < o.outHeight) {
                        targetHeightAfterScale = Math.min(o.outHeight, limit);
                        targetWidthAfterScale = (int) (targetHeightAfterScale * ratio);
                    } else {
                        targetWidthAfterScale = Math.min(o.outWidth, limit);
                        targetHeightAfterScale = (int) (targetWidthAfterScale / ratio);
                    }
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = false;
                    decodeOptions.inSampleSize = calculateInSampleSize(o.outWidth, o.outHeight, targetWidthAfterScale, targetHeightAfterScale);
                    bitmap = BitmapFactory.decodeFile(imgPath, decodeOptions);
                } else {
                    bitmap = BitmapFactory.decodeFile(imgPath);
                }
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, "decodeImageWithLimit error: ", e);
        } catch (OutOfMemoryError error) {
            DebugLog.debug(TAG, "decodeImageWithLimit error: ", error);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * Applies the same longer-side cap to a bitmap already in memory. A non-positive limit or a
     * bitmap within it returns the same instance; otherwise a scaled copy is returned and the
     * input is recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap limitBitmapSize(Bitmap inbitmap, int limit) {
        Bitmap outBitmap = null;
        if (limit <= 0) {
            outBitmap = inbitmap;
        } else {
            try {
                if (inbitmap.getWidth() > limit || inbitmap.getHeight() > limit) {
                    float ratio = (float) inbitmap.getWidth() / (float) inbitmap.getHeight();
                    int targetWidthAfterScale, targetHeightAfterScale;
                    if (inbitmap.getWidth() < inbitmap.getHeight()) {
                        targetHeightAfterScale = Math.min(inbitmap.getHeight(), limit);
                        targetWidthAfterScale = (int) (targetHeightAfterScale * ratio);
                    } else {
                        targetWidthAfterScale = Math.min(inbitmap.getWidth(), limit);
                        targetHeightAfterScale = (int) (targetWidthAfterScale / ratio);
                    }
                    if (null != inbitmap) {
                        outBitmap = Bitmap.createScaledBitmap(inbitmap, targetWidthAfterScale, targetHeightAfterScale, true);
                        inbitmap.recycle();
                    }
                } else {
                    outBitmap = inbitmap;
                }
            } catch (Exception e) {
                DebugLog.debug(TAG, "limitImageIfNeed error: ", e);
                outBitmap = null;
            } catch (OutOfMemoryError error) {
                DebugLog.debug(TAG, "limitImageIfNeed error: ", error);
                outBitmap = null;
            }
        }
        return outBitmap;
    }

}
