/*
 * Builds a centered dialog from the dlg_input layout. init wires both buttons to this class's
 * onClick and sizes the window. The setters then fill the title, message and hint before show. A
 * caller reads the typed text with getInputText from inside its listener, since onClick reports
 * before it dismisses.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solvitor.smartzone.R;

/**
 * A dialog with a title, an optional message and one text input. Either button reports to the
 * listener, with this dialog as the DialogInterface, and then dismisses.
 */
public class InputDialog extends BaseDialog implements View.OnClickListener {

    private TextView titleView;
    private TextView messageView;
    private EditText input;
    private View confirmButton;
    private View cancelButton;
    /**
     * May be null; the buttons then only dismiss.
     */
    private OnClickListener listener;

    public InputDialog(final Context context, OnClickListener l) {
        super(context, R.style.DialogStyle);
        init(l);
    }

    private void init(OnClickListener l) {
        final Resources resources = getContext().getResources();
        // The content is set first because every findViewById below searches it.
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dlg_input, null));

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        input = (EditText) findViewById(R.id.et_input);
        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Back and a touch outside also close the dialog, but they do not go through onClick, so
        // the listener is not told.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The transparent window background leaves only the layout's own background visible. The
        // width comes from confirm_dlg_w and the height wraps the content.
        setWindowBackground(new ColorDrawable(0x00000000));
        setWindowLayout(Gravity.CENTER, 0, 0, resources.getDimensionPixelSize(R.dimen.confirm_dlg_w),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.listener = l;
    }

    @Override
    public void setTitle(int resTitle) {
        titleView.setText(resTitle);
    }

    /**
     * The layout hides the message until one is set.
     */
    public void setMessageRes(int messageRes) {
        messageView.setText(messageRes);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setHint(int hintRes) {
        input.setHint(hintRes);
    }

    public String getInputText() {
        return input.getText().toString();
    }

    @Override
    public void show() {
        super.show();
        // The dim amount is applied after super.show(), on every show.
        setDimAmount(0.2f);
    }

    @Override
    public void onClick(final View view) {
        // The listener runs before dismiss, so it can still read getInputText.
        if (view.equals(confirmButton)) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            dismiss();
        } else if (view.equals(cancelButton)) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            dismiss();
        }
    }
}
