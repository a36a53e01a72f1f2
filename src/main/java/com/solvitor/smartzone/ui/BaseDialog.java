/*
 * Adds helpers that style a dialog's window: its background, its placement and size, and its
 * dimming. Each helper writes to getWindow(). ActionMenuDialog uses them to pin itself to the
 * bottom and dim the screen behind it.
 */
package com.solvitor.smartzone.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * The app's dialogs: a Dialog with helpers for the window it shows in.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    protected BaseDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setWindowBackground(Drawable drawable) {
        getWindow().setBackgroundDrawable(drawable);
    }

    /**
     * Width and height are in px, or a ViewGroup.LayoutParams constant such as WRAP_CONTENT.
     */
    public void setWindowLayout(int gravity, int x, int y, int width, int height) {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // x and y are offsets from the position that gravity picks. setAttributes applies the
        // edited params to the window.
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        params.width = width;
        params.height = height;
        window.setAttributes(params);
    }

    public void setDimAmount(float amount) {
        Window window = getWindow();
        // The dim amount only shows while FLAG_DIM_BEHIND is set, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(amount);
    }
}
