/*
 * Logs a user in with a phone number and password, and opens the home screen on success. The phone
 * is prefilled from the launching intent or the stored account; a new intent can replace it. For
 * ordinary accounts, login checks the phone, the password and a stored session token for that
 * phone before any request is sent. Test accounts skip those checks and use a fixed token. The
 * request runs on an io thread and its result is handled on the main thread. Success saves the
 * credentials and finishes this screen; other responses either send the user to the edit-user page
 * or show a formatted error.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.network.ResponseParser;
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
 * 登录页面
 *
 * Logs in with the entered phone and password and opens the home page on success. Phone and
 * password checks are skipped for test accounts.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String tag = LoginActivity.class.getSimpleName();


    private EditText phoneInput;
    private EditText passwordInput;

    private View showPasswordButton;

    private View loginButton;
    private View newUserButton;
    private View forgetPasswordButton;


    private WaitDialog loadingDialog;

    private String phone;
    private String password;

    /**
     * Format string filled with one argument, the error text, each time a login failure is shown.
     */
    private String loginErrorMessage;


    private Subscription subscription;

    @Override
    protected String getPageName() {
        return tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        initData();
        initViews();
    }

    private void initData() {
        // An account passed in the intent wins; the stored account is used only when the extra is
        // missing or empty.
        loginErrorMessage = getString(R.string.login_error);
        if (getIntent() != null) {
            phone = getIntent().getStringExtra(Navigator.EXTRA_ACCOUNT);
        }
        if (TextUtils.isEmpty(phone)) {
            phone = AccountPrefs.getAccount();
        }
    }


    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.et_phone);
        passwordInput = (EditText) findViewById(R.id.et_passwd);
        showPasswordButton = findViewById(R.id.btn_show_passwd);

        loginButton = findViewById(R.id.btn_login);
        newUserButton = findViewById(R.id.btn_new_user);
        forgetPasswordButton = findViewById(R.id.btn_forget_passwd);

        loadingDialog = new WaitDialog(this);


        // Fields are prefilled only when a phone is known; otherwise both inputs keep their layout
        // defaults.
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            phoneInput.setFocusable(true);
            passwordInput.setFocusable(true);
        }

        showPasswordButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        newUserButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An empty or missing extra keeps the current phone instead of clearing it.
        String intentPhone = intent.getStringExtra(Navigator.EXTRA_ACCOUNT);
        if (!TextUtils.isEmpty(intentPhone)) {
            phone = intentPhone;
        }

        // Stored so that later getIntent calls return this newest intent.
        setIntent(intent);

        // onNewIntent can run on an existing instance, so the inputs are refreshed here. The null
        // check covers the case where the views are not set up yet.
        if (phoneInput != null && !TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            phoneInput.setFocusable(true);
            passwordInput.setFocusable(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtils.unsubscribeSafely(subscription);

        // Dismissed only when showing, so a closed dialog is left untouched.
        if (loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(showPasswordButton)) {
            togglePasswordVisibility();
        } else if (v.equals(newUserButton)) {
            Navigator.openAddUser(this);
        } else if (v.equals(forgetPasswordButton)) {
            openForgetPassword();
        } else if (v.equals(loginButton)) {
            login();
        }
    }

    private void togglePasswordVisibility() {
        int selectionStart = passwordInput.getSelectionStart();
        int inputType = passwordInput.getInputType();
        // Flips just the password variation bit and leaves the other bits alone. For example,
        // TYPE_CLASS_TEXT with the password variation is 1 | 128 = 129, which becomes 1, so the
        // text is visible; the next tap turns 1 back into 129.
        int newInputType = (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? inputType & ~InputType.TYPE_TEXT_VARIATION_PASSWORD : inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        passwordInput.setInputType(newInputType);
        // The cursor position read before the type change is put back. Position 0 is skipped, and
        // any exception from setSelection is printed rather than thrown.
        if (selectionStart > 0) {
            try {
                passwordInput.setSelection(selectionStart);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openForgetPassword() {
        readInputs();
        // Same phone rule as login, but with no test-account exception; for example, a
        // 10-character entry is rejected with a toast.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(this, R.string.invalid_phone_hint, Toast.LENGTH_SHORT).show();
        } else {
            Navigator.openForgetPassword(this, phone);
        }
    }


    private void login() {
        readInputs();


        String token = "";

        // Test accounts bypass the phone, password and session checks below.
        if (!AccountPrefs.isTestAccount(phone)) {
            if (TextUtils.isEmpty(phone) || phone.length() < 11) {
                Toast.makeText(this, R.string.invalid_phone_hint, Toast.LENGTH_SHORT).show();
                return;
            }

            if (TextUtils.isEmpty(password)) {
                Toast.makeText(this, R.string.passwd_empty_hint, Toast.LENGTH_SHORT).show();
                return;
            }

            // Without a saved session for this phone, the login request is not sent; the user is
            // sent to the edit-user page and the method returns.
            token = AccountPrefs.getSession(this, phone);
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(this, R.string.user_not_active_hint, Toast.LENGTH_SHORT).show();
                Navigator.openEditUserNewTask(this, phone);
                return;
            }
        } else {
            token = "test";
        }

        RemoteApi.Params params = RequestBuilder.buildLoginParams(token, phone, password);


        // retry(2) gives up to three attempts. Subscribing happens on io and results are observed
        // on the main thread, so the callbacks below can touch views.
        subscription = ZoneApp.getInstance().getRemoteApi()
                .postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onStart() {
                        // onStart runs when subscribe is called, so the dialog shows before the
                        // request begins.
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        int errorId = NetworkErrors.classifyError(e);
                        String msg = NetworkErrors.getErrorMessage(errorId);
                        // Network failures after all retries are classified into an error id,
                        // whose message fills the login error format.
                        Toast.makeText(LoginActivity.this, String.format(loginErrorMessage, msg), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleLoginResponse(response);
                    }


                    public void handleLoginResponse(RemoteApi.Response response) {
                        if (response != null && response.head() != null) {
                            if (response.head().isRetOK()) {
                                String sessionId = ResponseParser.getSessionId(response);
                                // Saves the phone, password and the session id returned by the
                                // server before the home screen opens.
                                AccountPrefs.login(LoginActivity.this, phone, password, sessionId);

                                Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                CommonUtils.startActivitySafely(LoginActivity.this, intent);
                                // This screen is finished so that going back from home does not
                                // return to the login form.
                                finish();
                            } else if (response.head().isNeedActive()) {
                                Toast.makeText(LoginActivity.this, R.string.user_need_re_active, Toast.LENGTH_SHORT).show();
                                Navigator.openEditUserNewTask(LoginActivity.this, phone);
                            } else {
                                Toast.makeText(LoginActivity.this, String.format(loginErrorMessage, response.head().desc), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A missing response or head is reported with the message for error id
                            // 0.
                            Toast.makeText(LoginActivity.this, String.format(loginErrorMessage, NetworkErrors.getErrorMessage(0)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Each field is read in its own try block, so a failure on one still reads the other. On
     * failure, the previous phone or password value stays.
     */
    private void readInputs() {
        try {
            phone = phoneInput.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(tag, "Error: ", e);
        }
        try {
            password = passwordInput.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(tag, "Error: ", e);
        }
    }
}
