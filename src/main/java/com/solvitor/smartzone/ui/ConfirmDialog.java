/*
 * Two-button confirmation dialog inflated from dlg_confirm, with a title, a message and confirm
 * and cancel buttons. init wires both buttons to onClick and blocks closing by back key or outside
 * touch. Each click reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the stored listener and then
 * dismisses. The setters change texts after construction, and an optional url string rides along
 * for the listener to read.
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
import android.widget.TextView;

import com.solvitor.smartzone.R;

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = ConfirmDialog.class.getSimpleName();

    private TextView titleView;
    private TextView messageView;
    private TextView confirmButton;
    private TextView cancelButton;
    private String url;
    private OnClickListener listener;

    public ConfirmDialog(final Context context, OnClickListener l) {
        // Only this constructor calls setCancelEnabled(true); the themed constructor leaves the
        // cancel button's enabled state as the layout sets it. The call must come after init,
        // because cancelButton is only found there.
        this(context, R.style.DialogStyle, l);
        setCancelEnabled(true);
    }


    public ConfirmDialog(final Context context, int themeResId, OnClickListener l) {
        super(context, themeResId);
        init(l);
    }

    private void init(OnClickListener l) {
        final Resources resources = getContext().getResources();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflater.inflate(R.layout.dlg_confirm, null));


        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        confirmButton = (TextView) findViewById(R.id.btn_confirm);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // With both off, the user can close the dialog only through the buttons, so user dismissal
        // always passes through onClick and the listener.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        setWindowBackground(new ColorDrawable(0x00000000));
        setWindowLayout(Gravity.CENTER, 0, 0, resources.getDimensionPixelSize(R.dimen.confirm_dlg_w),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.listener = l;
    }

    public void setUrl(String url) {
        // This is only stored, for the listener to read back; the dialog does not show it.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A null text hides the title instead of showing an empty line.
     */
    public void setTitleText(String text) {
        if (titleView != null) {
            if (text == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(text);
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void setTitle(int resTitle) {
        if (titleView != null) {
            // Zero or a negative value hides the title, since valid resource ids are positive.
            if (resTitle <= 0) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(resTitle);
                titleView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageRes(int messageRes) {
        if (messageView != null) {
            messageView.setText(messageRes);
        }
    }

    public void setButtonTexts(String button1, String button2) {
        if (confirmButton != null) {
            confirmButton.setText(button1);
        }
        if (cancelButton != null) {
            cancelButton.setText(button2);
        }
    }

    public void setButtonTextRes(int button1, int button2) {
        if (confirmButton != null) {
            confirmButton.setText(button1);
        }
        if (cancelButton != null) {
            cancelButton.setText(button2);
        }
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    @Override
    public void show() {
        super.show();
        setDimAmount(0.2f);
    }

    @Override
    public void onClick(final View view) {
        // The listener runs before dismiss, so it can still read getUrl and other dialog state
        // during the callback.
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
