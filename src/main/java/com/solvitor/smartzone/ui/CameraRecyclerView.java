/*
 * Grid list that hands its own measured width to its adapter so item sizes can follow it. The
 * constructors read a preview ratio, a column count and two paddings from resources once. Every
 * onMeasure then passes the width and those values to CameraFragment.CameraAdapter.updateItemSize.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.activity.CameraFragment;

public class CameraRecyclerView extends RecyclerView {
    private float previewRatio;

    private int columnCount;

    private int horizontalPadding;

    private int verticalPadding;

    public CameraRecyclerView(final Context context) {
        super(context);
        loadAttributes(context);
    }

    public CameraRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context);
    }

    public CameraRecyclerView(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context);
    }

    private void loadAttributes(final Context context) {
        final Resources resources = context.getResources();
        final TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.camera_preview_ratio, typedValue, true);
        // The ratio is a dimen resource holding a float, so it is read through a TypedValue with
        // references resolved, not as a pixel size.
        previewRatio = typedValue.getFloat();
        columnCount = resources.getInteger(R.integer.camera_col_count);
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.camera_list_padding_h);
        verticalPadding = resources.getDimensionPixelSize(R.dimen.camera_list_padding_v);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring first makes getMeasuredWidth valid for the adapter call below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any exception is swallowed, including a ClassCastException when the adapter is another
        // type. Measuring then completes and the item sizes are simply not updated.
        try {
            final CameraFragment.CameraAdapter adapter = (CameraFragment.CameraAdapter) getAdapter();
            if (adapter != null) {
                adapter.updateItemSize(getMeasuredWidth(), columnCount, previewRatio, horizontalPadding,
                        verticalPadding);
            }
        } catch (final Exception e) {
        }
    }
}
