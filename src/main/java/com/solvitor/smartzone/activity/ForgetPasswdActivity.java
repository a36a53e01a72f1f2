/*
 * Lets the user choose between a password sent by SMS and contact details for the property
 * management. The account from the Navigator.EXTRA_ACCOUNT extra is shown on the page and is also
 * sent to the server as the phone number. Tapping yes posts forget-password params on an io thread
 * and handles the answer on the main thread. A wait dialog stays up from subscribe until the
 * request completes or fails. The subscription is kept so that onDestroy can drop it.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 忘记密码页面
 * Asks whether the phone can receive an SMS. Yes has the server send a new password to it; no
 * shows how to reach the property management instead.
 */
public class ForgetPasswdActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ForgetPasswdActivity.class.getSimpleName();

    private View backButton;
    private View receiveSmsView;
    private View notReceiveSmsView;
    private View yesButton;
    private View noButton;
    private View linkView;
    private View exitButton;

    private WaitDialog loadingDialog;

    private String phone;

    private Subscription subscription;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_passwd);
        phone = getIntent().getStringExtra(Navigator.EXTRA_ACCOUNT);
        // This must follow setContentView and the phone read, because initViews looks up the views
        // and writes the phone into tv_phone.
        initViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.forget_passwd_title);
        // Two alternative panels share one layout. No hides the first and shows the second, and
        // nothing here switches back.
        receiveSmsView = findViewById(R.id.receive_sms_ui);
        notReceiveSmsView = findViewById(R.id.not_receive_sms_ui);
        ((TextView) findViewById(R.id.tv_phone)).setText(phone);
        yesButton = findViewById(R.id.btn_yes);
        noButton = findViewById(R.id.btn_no);
        linkView = findViewById(R.id.tv_link);
        exitButton = findViewById(R.id.btn_exit);

        loadingDialog = new WaitDialog(this);

        backButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
        linkView.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing keeps onNext and onError from showing toasts or calling finish after the
        // page is gone.
        CommonUtils.unsubscribeSafely(subscription);

        // A dialog still showing when its activity is destroyed leaks its window, so it is closed
        // here.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Back and exit both close the page without contacting the server.
        if (v.equals(backButton) || v.equals(exitButton)) {
            finish();
        } else if (v.equals(yesButton)) {
            requestPassword();
        } else if (v.equals(noButton)) {
            receiveSmsView.setVisibility(View.GONE);
            notReceiveSmsView.setVisibility(View.VISIBLE);
        } else if (v.equals(linkView)) {
            // Opens the wuyelist_url string resource in the in-app web view, titled like this
            // page.
            Navigator.openWebView(this, getString(R.string.wuyelist_url), getString(R.string.forget_passwd_title));
        }
    }

    private void requestPassword() {
        // The phone from the intent is the only input; RequestBuilder turns it into the post
        // parameters.
        RemoteApi.Params params = RequestBuilder.buildForgetPasswordParams(phone);

        // subscribeOn runs the post on an io thread. observeOn brings every callback back to the
        // main thread, where dialogs and toasts may be touched.
        subscription = ZoneApp.getInstance().getRemoteApi()
                .postRequest(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onStart() {
                        // RxJava calls onStart inside subscribe, on the calling main thread,
                        // before the request starts. The dialog is therefore up for the whole
                        // request.
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        // onCompleted follows onNext on success. onError ends the stream instead,
                        // which is why that path dismisses the dialog too.
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        // The throwable is classified first, and its class is mapped to a message
                        // that fills the get_passwd_error string.
                        String msg = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
                        Toast.makeText(ForgetPasswdActivity.this, getString(R.string.get_passwd_error, msg), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        // On success the new password is on its way by SMS, so the user goes back
                        // to the login page.
                        if (response != null && response.head() != null && response.head().isRetOK()) {
                            Toast.makeText(ForgetPasswdActivity.this, R.string.passwd_send, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // When the response or its head is missing, this falls back to the
                            // NetworkErrors message for code 0. Otherwise it shows the server's
                            // own desc. The page stays open so the user can try again.
                            String desc = response != null && response.head() != null ? response.head().desc : NetworkErrors.getErrorMessage(0);
                            Toast.makeText(ForgetPasswdActivity.this, getString(R.string.get_passwd_error, desc), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
}
