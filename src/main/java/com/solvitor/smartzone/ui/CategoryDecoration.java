/*
 * Draws a header band above the first item of each category in a RecyclerView, by comparing each
 * position's title with the previous one in a list that must follow the adapter's order.
 * getItemOffsets reserves titleHeight pixels above each such item, and onDraw paints the band and
 * title into that gap for every child on screen. Both passes use isCategoryStart, so the gap and
 * the band always match. The setters only change fields; nothing here asks the RecyclerView to lay
 * out or redraw again.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.solvitor.smartzone.R;

import java.util.List;

/**
 * RecyclerView 分组显示效果
 */
public class CategoryDecoration extends RecyclerView.ItemDecoration {
    /**
     * Indexed by adapter layout position, so it must hold one entry per adapter item in the same
     * order; a shorter list leaves the extra items without headers.
     */
    private List<? extends CategoryTitleProvider> categories;

    /**
     * Height in pixels of the band, used both for the offset and for the drawn rectangle.
     */
    private int titleHeight;
    private int textMarginLeft;
    private int titleBgColor;
    private int titleTextColor;
    private Paint paint;
    private Rect textBounds;


    public CategoryDecoration(Context context, List<? extends CategoryTitleProvider> categories) {
        this.categories = categories;
        paint = new Paint();
        textBounds = new Rect();

        Resources res = context.getResources();
        titleHeight = res.getDimensionPixelSize(R.dimen.list_title_h);
        // Fixed 20dp converted to pixels, e.g. 60px on a density of 3.0.
        textMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        final int textSize = res.getDimensionPixelSize(R.dimen.text_size_s);
        titleBgColor = res.getColor(R.color.list_title_bk);
        titleTextColor = res.getColor(R.color.bk_black_light);

        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
    }

    /**
     * Returns this, so calls can be chained after the constructor.
     */
    public CategoryDecoration setTitleHeight(int height) {
        titleHeight = height;
        return this;
    }

    public CategoryDecoration setTextMarginLeft(int left) {
        textMarginLeft = left;
        return this;
    }

    public CategoryDecoration setTitleTextColor(int color) {
        titleTextColor = color;
        return this;
    }

    public CategoryDecoration setTextSize(int textSize) {
        paint.setTextSize(textSize);
        return this;
    }

    public CategoryDecoration setCategories(List<? extends CategoryTitleProvider> categories) {
        this.categories = categories;
        return this;
    }

    /**
     * Visits only attached children, so headers of items scrolled off screen are not drawn.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int position = params.getViewLayoutPosition();

            if (isCategoryStart(position)) {
                drawCategoryTitle(c, left, right, child, params, position);
            }
        }
    }

    private void drawCategoryTitle(Canvas c, int left, int right, View child, RecyclerView.LayoutParams params, int position) {
        // 画标题背景
        paint.setColor(titleBgColor);
        // The band fills the gap that getItemOffsets left above the child, from
        // top-margin-titleHeight down to top-margin.
        c.drawRect(left, child.getTop() - params.topMargin - titleHeight, right, child.getTop() - params.topMargin, paint);
        // 画文本
        final String categoryTitle = categories.get(position).getCategoryTitle();
        paint.getTextBounds(categoryTitle, 0, categoryTitle.length(), textBounds);
        paint.setColor(titleTextColor);
        // drawText takes a baseline, so the text is moved up by half the band minus half its
        // measured height, with integer division on each half; for a 40px band and 14px text the
        // baseline sits 20-7=13px above the child's top edge.
        c.drawText(categoryTitle, left + child.getPaddingLeft() + textMarginLeft, child.getTop() - params.topMargin - (titleHeight / 2 - textBounds.height() / 2), paint);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        // The offset goes on top only; items inside a category get a zero rect, so stale offsets
        // from a reused view are cleared.
        if (isCategoryStart(pos)) {
            outRect.set(0, titleHeight, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    private boolean isCategoryStart(int pos) {
        // A null or empty list, or a position outside it, gives no header.
        if (categories == null || categories.isEmpty() || pos > categories.size() - 1 || pos <= -1) {
            return false;
        }
        if(pos == 0){
            return true;
        }else{
            final String categoryTitle = categories.get(pos).getCategoryTitle();
            final String lastCategoryTitle = categories.get(pos - 1).getCategoryTitle();
            // A null title never starts a category, while a non-null title after a null one does;
            // equal titles in a row share one header.
            return categoryTitle != null && !categoryTitle.equals(lastCategoryTitle);
        }
    }
}
