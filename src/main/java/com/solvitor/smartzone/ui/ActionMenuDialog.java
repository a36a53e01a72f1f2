/*
 * Builds a menu pinned to the bottom at full width, with rows made from string ids, and routes
 * taps back through ActionMenuListener. setMenuItems may be called again to replace the rows.
 * Tapping outside, pressing back or tapping the cancel row closes the menu without a callback.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitor.smartzone.R;

/**
 * A menu at the bottom of the screen: one row per item and a cancel row. Tapping an item closes the
 * menu and reports the item's string id.
 */
public class ActionMenuDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Receives the tapped row's string id and this dialog, which is already dismissed by then.
     */
    public interface ActionMenuListener {
        void onMenuItemClick(int stringId, ActionMenuDialog dialog);
    }

    private ViewGroup menuList;
    private View cancelButton;
    private ActionMenuListener listener;

    public ActionMenuDialog(final Context context) {
        super(context, R.style.DialogStyle);
        init();
    }

    private void init() {
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dlg_popup_menu, null));

        menuList = (ViewGroup) findViewById(R.id.menu_list);
        cancelButton = findViewById(R.id.menu_cancel);
        cancelButton.setOnClickListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // A transparent window background leaves only the inflated layout visible.
        setWindowBackground(new ColorDrawable(0x00000000));
        setWindowLayout(Gravity.BOTTOM, 0, 0, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each string id is shown as a row and handed back to the listener when that row is tapped.
     */
    public void setMenuItems(int[] stringIds, ActionMenuListener l) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        // Old rows are cleared first, so the last call decides what the menu shows.
        menuList.removeAllViews();
        for (int stringId : stringIds) {
            TextView item = (TextView) inflater.inflate(R.layout.list_item_popup_menu, menuList, false);
            item.setText(stringId);
            // The id is kept in the tag so onClick can read it back.
            item.setTag(stringId);
            item.setOnClickListener(this);
            menuList.addView(item);
        }
        listener = l;
    }

    @Override
    public void show() {
        super.show();
        // Once the window is showing, dims the screen behind by 0.2, on a scale where 0 is no
        // dimming and 1 is fully dark.
        setDimAmount(0.2f);
    }

    @Override
    public void onClick(final View view) {
        // The menu closes first, so the listener may open another screen or dialog.
        dismiss();
        if (!view.equals(cancelButton) && listener != null) {
            // Any view other than cancel that reaches this listener is a row, so its tag is the
            // boxed id set in setMenuItems.
            listener.onMenuItemClick((Integer) view.getTag(), this);
        }
    }
}
