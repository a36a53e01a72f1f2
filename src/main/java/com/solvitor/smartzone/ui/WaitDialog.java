/*
 * A modal, non-cancelable wait dialog with a message view, built on BaseDialog. Every constructor
 * ends in initView, which inflates the layout, turns off cancel and outside-touch, gives the
 * window a transparent background and sets a fixed centered size from dimension resources. show()
 * also sets a light dim behind the window.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvitor.smartzone.R;

/**
 * Wait dialog.
 */
public class WaitDialog extends BaseDialog {
	private static final String TAG = WaitDialog.class.getSimpleName();
	private TextView messageView;

	/**
	 * Cancel settings passed here are overridden by initView, which turns cancel off.
	 */
	public WaitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initView();
	}

	public WaitDialog(final Context context) {
		this(context, R.style.DialogStyle);
	}

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		initView();
	}

	private void initView() {
		Resources res = getContext().getResources();
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.dlg_wait, null);
		setContentView(root);

		messageView = (TextView) findViewById(R.id.wait_tv_msg);

		// Keeps the dialog up until code dismisses it; neither back nor an outside tap closes it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		// Fully transparent, so only the inflated layout is visible and not the default window
		// frame.
		Drawable bkDrawable = new ColorDrawable(0x00000000);
		setWindowBackground(bkDrawable);

		setWindowLayout(Gravity.CENTER, 0, 0, res.getDimensionPixelSize(R.dimen.wait_dlg_w), res.getDimensionPixelSize(R.dimen.wait_dlg_h));
	}

	@Override
	public void show() {
		super.show();
		// Set after super.show() on every call, so each showing gets a dim amount of 0.2.
		setDimAmount(0.2f);
	}
}
