/*
 * Row of child views acting as page tabs, with one of them marked selected. After inflation the
 * first child is selected and every child gets this view as its click listener. A click selects
 * the tapped child and forwards its index to the PageClickListener. goToPage selects a page
 * without notifying anyone.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class IconTextPageIndicator extends LinearLayout implements View.OnClickListener {

    private PageClickListener listener;

    public IconTextPageIndicator(final Context context) {
        super(context);
        init(context);
    }

    public IconTextPageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IconTextPageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present at inflation are wired; views added later get no click handling.
        setCurrentPage(0);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.setOnClickListener(this);
        }
    }


    private void init(final Context context) {
        listener = null;
    }

    public void goToPage(final int index) {
        setCurrentPage(index);
    }

    public interface PageClickListener {
        void onPageClicked(int index);
    }

    public void setPageIndicatorClickListener(final PageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        final int index = findChildIndex(v);
        // findChildIndex gives -1 for a view that is not a direct child. setCurrentPage ignores
        // that value, but the listener still receives -1.
        setCurrentPage(index);
        if (listener != null) {
            listener.onPageClicked(index);
        }
    }

    private void setCurrentPage(final int index) {
        final int count = getChildCount();
        // An out-of-range index leaves the current selection untouched instead of clearing it.
        if (index < 0 || index >= count) {
            return;
        }
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (i == index) {
                child.setSelected(true);

            } else {
                child.setSelected(false);

            }
        }
    }

    private int findChildIndex(final View child) {
        for (int i = 0, count = getChildCount(); i < count; i++) {
            if (child.equals(getChildAt(i))) {
                return i;
            }
        }
        return -1;
    }
}
