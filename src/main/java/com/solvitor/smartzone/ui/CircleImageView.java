/*
 * Image view that draws bitmap content through BitmapUtils.drawRoundBitmap, with an optional
 * border whose colour comes from the fillBkColor attribute. init creates reusable rectangles and a
 * paint and reads that colour. onDraw fills the rectangles for the current bitmap and view size,
 * and falls back to normal ImageView drawing for any drawable that is not a BitmapDrawable.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.util.BitmapUtils;

public class CircleImageView extends ImageView {
    /**
     * The paint and both rectangles are created once and reused on every draw, so onDraw allocates
     * none of them.
     */
    private Paint paint;
    private RectF sourceRect;
    private RectF destRect;
    private int borderColor;

    public CircleImageView(Context context) {
        super(context);
        init(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        sourceRect = new RectF();
        destRect = new RectF();
        paint = new Paint();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
            // A transparent default means no border.
            borderColor = a.getColor(R.styleable.CircleImageView_fillBkColor, 0x00000000);
            a.recycle();
        } else {
            borderColor = 0x00000000;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        if (drawable != null && drawable instanceof BitmapDrawable) {

            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            // The source covers the whole bitmap and the destination the whole measured view;
            // padding is not subtracted.
            sourceRect.set(0f, 0f, b.getWidth(), b.getHeight());
            destRect.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
            // Any non-zero colour turns the border on, even a fully transparent one with non-zero
            // RGB bits such as 0x00FF0000.
            boolean drawBorder = borderColor != 0;
            BitmapUtils.drawRoundBitmap(b, canvas, sourceRect, destRect, paint, drawBorder, borderColor,
                    0);
        } else {
            super.onDraw(canvas);
        }
    }
}
