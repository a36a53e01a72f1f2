/*
 * Dialog that asks for a name and a phone number, inflated from dlg_contacts_input. Confirm and
 * cancel clicks go to onClick, which reports BUTTON_POSITIVE or BUTTON_NEGATIVE to the listener.
 * The listener reads the entries back through getName and getPhone.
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

import com.solvitor.smartzone.R;

public class ContactsInputDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = ContactsInputDialog.class.getSimpleName();

    private EditText nameInput;
    private EditText phoneInput;
    private View confirmButton;
    private View cancelButton;
    private OnClickListener listener;

    public ContactsInputDialog(final Context context, OnClickListener l) {
        this(context, R.style.DialogStyle, l);
    }


    public ContactsInputDialog(final Context context, int themeResId, OnClickListener l) {
        super(context, themeResId);
        init(l);
    }

    private void init(OnClickListener l) {
        final Resources resources = getContext().getResources();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        setContentView(inflater.inflate(R.layout.dlg_contacts_input, null));

        nameInput = (EditText) findViewById(R.id.et_input_name);
        phoneInput = (EditText) findViewById(R.id.et_input_phone);
        confirmButton = findViewById(R.id.btn_confirm);
        cancelButton = findViewById(R.id.btn_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Unlike ConfirmDialog, the back key and an outside touch close this dialog. That path
        // does not reach the listener, which only onClick calls.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setWindowBackground(new ColorDrawable(0x00000000));
        setWindowLayout(Gravity.CENTER, 0, 0, resources.getDimensionPixelSize(R.dimen.confirm_dlg_w),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.listener = l;
    }

    public String getName() {
        // An empty field returns an empty string, not null; null comes only when getText itself
        // gives null.
        if (nameInput.getText() != null) {
            return nameInput.getText().toString();
        }
        return null;
    }

    public String getPhone() {
        if (phoneInput.getText() != null) {
            return phoneInput.getText().toString();
        }
        return null;
    }

    @Override
    public void show() {
        super.show();
        setDimAmount(0.2f);
    }

    @Override
    public void onClick(final View view) {
        if (view.equals(confirmButton)) {
            // The confirm button leaves the dialog open; the listener decides when to dismiss it.
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
        } else if (view.equals(cancelButton)) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            // Cancel dismisses after telling the listener, so the entered text is still readable
            // during the callback.
            dismiss();
        }
    }
}
