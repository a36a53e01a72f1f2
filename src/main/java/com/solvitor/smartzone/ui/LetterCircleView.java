/*
 * Draws a filled circle with a centred text string on top, such as an initial. init reads text
 * size, boldness and text colour from attributes. setLetter and setLetterAndColor change the
 * string and the circle colour, then invalidate. onDraw sizes the circle to fit the padded area.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.solvitor.smartzone.R;

public class LetterCircleView extends View {

    private static final int DEFAULT_COLOR = 0xFFFFFFFF;
    /**
     * Shared by all instances and created once when the class loads.
     */
    private static Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    private String letter;
    private int textColor;
    private int circleColor;
    private Paint paint;
    private Rect textBounds;

    public LetterCircleView(Context context) {
        super(context);
        init(context, null);
    }

    public LetterCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LetterCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        boolean bold = true;
        int textSize = 16;
        textBounds = new Rect();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LetterCircleView);
            // The 16 default is in pixels, the same as the no-attrs case.
            textSize = a.getDimensionPixelSize(R.styleable.LetterCircleView_letterSize, 16);
            bold = a.getBoolean(R.styleable.LetterCircleView_letterBold, true);
            textColor = a.getColor(R.styleable.LetterCircleView_letterColor, DEFAULT_COLOR);
            a.recycle();
        } else {
            textColor = DEFAULT_COLOR;
        }

        // Defaults shown until setLetter or setLetterAndColor is called: a "#" on a red circle.
        letter = "#";
        circleColor = 0xFFFF0000;

        paint.setTextSize(textSize);
        if (bold) {
            paint.setTypeface(boldTypeface);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        // Either dimension being EXACTLY is accepted; an exception is thrown only when neither is.
        if (MeasureSpec.EXACTLY == wSpecMode || MeasureSpec.EXACTLY == hSpecMode) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            throw new RuntimeException("LetterCircleView: only support exactly width and height");
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth() - (getPaddingLeft() + getPaddingRight());
        int h = getMeasuredHeight() - (getPaddingTop() + getPaddingBottom());

        // The radius is half the smaller padded side, centred in the padded area. Example: 100 by
        // 60 with no padding gives hw 50 and hh 30, so r is 30 at (50, 30).
        int hw = w / 2;
        int hh = h / 2;
        int cx = getPaddingLeft() + hw;
        int cy = getPaddingTop() + hh;
        int r;
        if (h < w) {
            // Landscape
            r = hh;
        } else {
            // Portrait
            r = hw;
        }


        paint.setColor(circleColor);
        canvas.drawCircle(cx, cy, r, paint);

        // A null or empty letter still draws the circle but skips the text.
        if (!TextUtils.isEmpty(letter)) {
            paint.getTextBounds(letter, 0, letter.length(), textBounds);
            // Subtracting the bounds centre centres the visible glyph box rather than its
            // baseline. For example, bounds centerY -6 with cy 40 puts the baseline at 46.
            float tx = cx - textBounds.centerX();
            float ty = cy - textBounds.centerY();

            paint.setColor(textColor);
            canvas.drawText(letter, tx, ty, paint);
        }
    }

    public void setLetter(String letter) {
        // Only the string changes; the circle keeps its current colour.
        this.letter = letter;
        invalidate();
    }

    public void setLetterAndColor(String letter, int circleColor) {
        this.letter = letter;
        this.circleColor = circleColor;
        invalidate();
    }
}
