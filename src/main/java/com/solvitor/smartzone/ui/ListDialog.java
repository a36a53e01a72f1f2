/*
 * Shows a titled, centered list built from string resources. Each item is a view inflated into
 * pay_list and tagged with its resource id, so a tap can report which item it was. onClick serves
 * both the items and the buttons. Whichever listener setItems stored decides whether a tap reports
 * at once or only moves the check mark, with checkedItem holding the one checked view. setItems is
 * meant to be called once, before show, because each call appends items.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.solvitor.smartzone.R;

/**
 * A titled list of string items. With an ItemSelectListener a tap on an item closes the dialog and
 * reports that item. With an ActionListener a tap only checks the item; the positive button then
 * closes the dialog and reports the checked item, and the negative button only closes it.
 */
public class ListDialog extends BaseDialog implements View.OnClickListener {

    public interface ItemSelectListener {
        /**
         * Receives the tapped item's string resource id; by then the dialog is already dismissed.
         */
        void onPayMethodSelected(int stringId, ListDialog dialog);
    }

    public interface ActionListener {
        /**
         * Receives the checked item's string resource id when the positive button is pressed,
         * after the dialog is dismissed.
         */
        void onDialogAction(int stringId, ListDialog dialog);
    }

    private TextView titleView;
    private TextView messageView;
    private ViewGroup itemList;
    private View buttonBar;
    private TextView confirmButton;
    private TextView cancelButton;
    private ItemSelectListener selectListener;
    private ActionListener actionListener;
    /**
     * The one item currently checked; it stays null until the first item tap in the ActionListener
     * form.
     */
    private CheckedTextView checkedItem;

    public ListDialog(final Context context) {
        super(context, R.style.DialogStyle);
        init();
    }

    private void init() {
        final Resources resources = getContext().getResources();
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dlg_select, null));

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        itemList = (ViewGroup) findViewById(R.id.pay_list);
        buttonBar = findViewById(R.id.confirm_dlg_btn);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setWindowBackground(new ColorDrawable(0x00000000));
        // The width comes from pay_select_dlg_w; the height wraps the items.
        setWindowLayout(Gravity.CENTER, 0, 0, resources.getDimensionPixelSize(R.dimen.pay_select_dlg_w),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The layout hides the buttons, so this form shows only the items.
     */
    public void setItems(int[] stringIds, ItemSelectListener l) {
        // Items are appended, so a second call adds a second set below the first.
        addItems(stringIds);
        selectListener = l;
    }

    public void setItems(int[] stringIds, ActionListener l, int positiveTextRes, int negativeTextRes) {
        addItems(stringIds);
        actionListener = l;
        confirmButton.setText(positiveTextRes);
        cancelButton.setText(negativeTextRes);
        // Shows the button bar that the layout hides.
        buttonBar.setVisibility(View.VISIBLE);
    }

    private void addItems(int[] stringIds) {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int stringId : stringIds) {
            // Inflated with itemList as parent but not attached, so the layout's params apply and
            // addView below attaches it exactly once.
            TextView item = (TextView) inflater.inflate(R.layout.list_item_pay_menu, itemList, false);
            item.setText(stringId);
            // The tag holds the string resource id as an Integer; onClick casts it back to report
            // the item.
            item.setTag(stringId);
            item.setOnClickListener(this);
            itemList.addView(item);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setTitle(int resTitle) {
        titleView.setText(resTitle);
    }

    /**
     * null hides the message.
     */
    public void setMessageText(String text) {
        messageView.setText(text);
        messageView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        setDimAmount(0.2f);
    }

    @Override
    public void onClick(final View view) {
        if (view.equals(confirmButton)) {
            // Nothing checked yet: the dialog stays open.
            if (checkedItem != null) {
                dismiss();
                // The callback gets the checked item's resource id only after dismiss.
                actionListener.onDialogAction((Integer) checkedItem.getTag(), this);
            }
        } else if (view.equals(cancelButton)) {
            dismiss();
        } else if (actionListener != null) {
            if (checkedItem != null) {
                checkedItem.setChecked(false);
            }
            // The cast requires list_item_pay_menu to inflate a CheckedTextView.
            checkedItem = (CheckedTextView) view;
            checkedItem.setChecked(true);
        } else if (selectListener != null) {
            dismiss();
            selectListener.onPayMethodSelected((Integer) view.getTag(), this);
        }
    }
}
