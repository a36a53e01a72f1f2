/*
 * A form for filing a complaint with a title and content for the current house. As the user types,
 * each field's watcher shows its tick icon when the field has text and hides it when empty. Send
 * first calls validateInput, which copies both fields into mTitle and mContent, and shows the
 * confirm dialog only if both have text. The dialog's positive button calls submitComplain, which
 * posts those copied values. A successful response shows a toast, sets RESULT_OK and closes the
 * screen.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.NetworkErrors;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Handles both view clicks and confirm-dialog buttons through the two onClick overloads.
 */
public class NewComplainActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener {
    private static final String TAG = "sz.ui";

    private View mBackButton;
    private View mSendButton;

    private EditText mTitleEdit;
    private EditText mContentEdit;

    private View mTitleOkIcon;
    private View mContentOkIcon;

    /**
     * Kept in fields so onDestroy can remove the same watcher instances that were added.
     */
    private RequiredFieldWatcher mTitleWatcher;
    private RequiredFieldWatcher mContentWatcher;

    private WaitDialog mLoadingDialog;
    private ConfirmDialog mConfirmDialog;

    private Subscription mSubscription;

    private String mLoadErrorMsg;

    /**
     * Copies of the field text made in validateInput; submitComplain sends these, so the request
     * carries the text that was checked.
     */
    private String mTitle;
    private String mContent;

    @Override
    protected String getPageName() {
        return NewComplainActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_complain);
        initData();
        initView();
    }

    private void initData() {
        mTitle = null;
        mContent = null;
        mLoadErrorMsg = getResources().getString(R.string.add_complain_error);
    }

    private void initView() {
        mBackButton = findViewById(R.id.nav_bar_back);
        mSendButton = findViewById(R.id.nav_bar_send);

        mTitleEdit = (EditText) findViewById(R.id.et_title);
        mContentEdit = (EditText) findViewById(R.id.et_content);

        mTitleOkIcon = findViewById(R.id.iv_title_ok);
        mContentOkIcon = findViewById(R.id.iv_content_ok);

        mLoadingDialog = new WaitDialog(this);

        // The dialog reports its buttons to this activity's DialogInterface onClick.
        mConfirmDialog = new ConfirmDialog(this, this);
        mConfirmDialog.setTitle(R.string.send_complain);
        mConfirmDialog.setMessageRes(R.string.send_complain_hint);
        mConfirmDialog.setButtonTextRes(R.string.send, R.string.cancel);

        mBackButton.setOnClickListener(this);
        mSendButton.setOnClickListener(this);

        mTitleWatcher = new RequiredFieldWatcher(mTitleOkIcon);
        mContentWatcher = new RequiredFieldWatcher(mContentOkIcon);

        mTitleEdit.addTextChangedListener(mTitleWatcher);
        mContentEdit.addTextChangedListener(mContentWatcher);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtils.unsubscribeSafely(mSubscription);
        mLoadingDialog.dismiss();
        mConfirmDialog.dismiss();
        mTitleEdit.removeTextChangedListener(mTitleWatcher);
        mContentEdit.removeTextChangedListener(mContentWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(mBackButton)) {
            finish();
        } else if (v.equals(mSendButton)) {
            if (validateInput())
                mConfirmDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button submits; any other button just lets the dialog close.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            submitComplain();
        }
    }

    /**
     * Reports only the first empty field, title before content, and returns true only when both
     * have text. TextUtils.isEmpty checks length, so text of only spaces passes.
     */
    private boolean validateInput() {
        boolean result = false;

        try {
            mTitle = mTitleEdit.getText().toString();
        } catch (Exception e) {
            mTitle = null;
        }

        try {
            mContent = mContentEdit.getText().toString();
        } catch (Exception e) {
            mContent = null;
        }

        if (TextUtils.isEmpty(mTitle)) {
            Toast.makeText(this, R.string.need_input_title, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(mContent)) {
            Toast.makeText(this, R.string.need_input_content, Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }

        return result;
    }

    private void submitComplain() {
        // Drops the subscriber of any earlier submission so only the latest request shows its
        // result.
        CommonUtils.unsubscribeSafely(mSubscription);
        String account = AccountPrefs.getAccount();
        RemoteApi.Params params = RequestBuilder.buildComplainSubmitParams(AccountPrefs.getToken(), account, DataManager.getInstance().getCurrentHouseId(), mTitle, mContent);
        // The request runs on an IO thread and the callbacks on the main thread; onStart runs on
        // the calling thread when subscribe is called.
        mSubscription = ZoneApp.getInstance().getRemoteApi().
                postRequest(params).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onStart() {
                        mLoadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        mLoadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug(TAG, "postAddComplain: error: ", e);
                        int errorType = NetworkErrors.classifyError(e);
                        String errorMsg = NetworkErrors.getErrorMessage(errorType);
                        Toast.makeText(NewComplainActivity.this, String.format(mLoadErrorMsg, errorMsg), Toast.LENGTH_SHORT).show();
                        mLoadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        if (null != response.head()) {
                            if (response.head().isRetOK()) {
                                Toast.makeText(NewComplainActivity.this, R.string.send_success, Toast.LENGTH_SHORT).show();
                                // RESULT_OK lets the caller tell a sent complaint from a screen
                                // closed with Back.
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(NewComplainActivity.this, String.format(mLoadErrorMsg, response.head().desc), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Sets only visibility: INVISIBLE keeps the icon's layout space, so the row does not shift as
     * the field changes between empty and filled.
     */
    private class RequiredFieldWatcher implements TextWatcher {

        private View indicatorView;

        public RequiredFieldWatcher(View indicatorView) {
            this.indicatorView = indicatorView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                indicatorView.setVisibility(View.INVISIBLE);
            } else {
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }
}
