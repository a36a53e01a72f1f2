/*
 * Draws a thin gray bar under rows of a vertical RecyclerView and reserves exactly that much space
 * for it. getItemOffsets adds dividerHeight to a row's bottom, and onDraw paints a bar into that
 * gap. Both ask hasDivider, so the space and the bar always agree. hasDivider reads titles from
 * the shared categories list by layout position, so that list must stay in step with the adapter's
 * rows.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solvitor.smartzone.R;

import java.util.List;

/**
 * RecyclerView 分割线: a line below each row of a vertical list, except below the last row of a
 * group, where CategoryDecoration draws the next group's title, and below the last row.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * The same list, indexed by adapter layout position, that CategoryDecoration groups by title.
     */
    private List<? extends CategoryTitleProvider> categories;

    /**
     * Pixel height of both the bar and the bottom offset reserved for it, read once from
     * resources.
     */
    private int dividerHeight;
    private Paint paint;

    /**
     * The only caller passes a vertical orientation (1), which is the one drawn.
     */
    public DividerDecoration(Context context, int orientation, List<? extends CategoryTitleProvider> categories) {
        // The list is held by reference, not copied, so rows added to it later are seen on the
        // next layout and draw.
        this.categories = categories;

        Resources res = context.getResources();
        dividerHeight = res.getDimensionPixelSize(R.dimen.divider_h);
        paint = new Paint();
        paint.setColor(res.getColor(R.color.divider_gray));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The bar spans the list's width inside its horizontal padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (hasDivider(params.getViewLayoutPosition())) {
                // The bar starts below the child's bottom margin, which is where the offset from
                // getItemOffsets begins.
                final int top = child.getBottom() + params.bottomMargin;
                c.drawRect(left, top, right, top + dividerHeight, paint);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();
        outRect.set(0, 0, 0, hasDivider(pos) ? dividerHeight : 0);
    }

    /**
     * The next row starts a group the way CategoryDecoration decides it: its title is not null and
     * differs from this row's.
     */
    private boolean hasDivider(int pos) {
        // Out-of-range positions such as RecyclerView.NO_POSITION (-1), and the last row, get no
        // bar. With three rows only positions 0 and 1 can have one, and an empty or one-row list
        // has none.
        if (pos < 0 || pos >= categories.size() - 1) {
            return false;
        }
        final String nextTitle = categories.get(pos + 1).getCategoryTitle();
        // A null next title continues the group, so the row keeps its bar. For titles A, A, B, row
        // 0 gets a bar, row 1 does not because B starts a group, and row 2 is last.
        return nextTitle == null || nextTitle.equals(categories.get(pos).getCategoryTitle());
    }
}
