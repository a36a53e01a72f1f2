/*
 * Lets a user activate an account, re-activate it or change its password from one form whose
 * layout and checks depend on the mode passed in the launching intent. Taps are routed through
 * onClick. The SMS button posts a verify-code request and starts a countdown animator that keeps
 * the button disabled until the countdown ends or is cancelled. The submit button copies every
 * field into the string fields, validates them and posts either an activation or a change-password
 * request. Both calls run on the io scheduler and report on the main thread, and on success the
 * user is sent to the login screen with the phone number.
 */
package com.solvitor.smartzone.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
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

public class NewUserActivity extends BaseActivity implements Animator.AnimatorListener ,
        ValueAnimator.AnimatorUpdateListener , View.OnClickListener {
    private static final String TAG = NewUserActivity.class.getSimpleName();

    private static final String PASSWORD_PATTERN = "^(?=.*[a-zA-Z])(?=.*[0-9])[a-zA-Z0-9]{6,99}$";

    /**
     * Length of the SMS resend countdown in seconds. initData overwrites it for every new
     * instance, with 5 on debuggable builds and 60 otherwise, before the animator is built from
     * it.
     */
    private static int SMS_COUNTDOWN_SECONDS = 60;

    @Override
    protected String getPageName() {
        return TAG;
    }

    private View backButton;
    private TextView titleView;
    private EditText phoneEdit , passwordEdit, repeatPasswordEdit, smsCodeEdit;
    private TextView getSmsCodeButton, policyLinkView;
    private Button activeButton;
    private View showPasswordButton, agreeContainer;
    private CheckBox agreeCheckBox;
    private WaitDialog loadingDialog;

    private ValueAnimator countdownAnimator;

    // 0 - Active, 1 - Re-Active, 2 - Change Password.
    private int mode;

    /**
     * Last whole second shown on the SMS button. onAnimationUpdate compares against it so the
     * label is rewritten only when the integer changes, and every start, end or cancel resets it
     * to 0.
     */
    private int countdownValue;

    /**
     * Snapshots of the form fields, filled by readInputs. In MODE_EDIT, smsCode holds the old
     * password typed into the repurposed code field.
     */
    private String phone, password, repeatPassword, smsCode;

    /**
     * Each string is passed to String.format with a single error text, so each is expected to
     * contain exactly one placeholder.
     */
    private String smsCodeErrorFormat, activeErrorFormat;

    /**
     * Current network calls. Each is unsubscribed before being replaced and again in onDestroy, so
     * at most one of each kind is live.
     */
    private Subscription smsSubscription, submitSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);

        // initData must run before initViews, because the view setup branches on mode and reads
        // phone.
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unsubscribing keeps the subscriber callbacks from touching the dialog, toasts and views
        // after the activity is gone.
        CommonUtils.unsubscribeSafely(smsSubscription);
        CommonUtils.unsubscribeSafely(submitSubscription);

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Cancelling fires the cancel and end callbacks while the button still exists. Removing
        // the listeners afterwards drops the animator's references to this activity.
        countdownAnimator.cancel();
        countdownAnimator.removeAllListeners();
        countdownAnimator.removeAllUpdateListeners();
    }

    private void initData() {
        if (DebugLog.isDebuggable()) {
            SMS_COUNTDOWN_SECONDS = 5;
        } else {
            SMS_COUNTDOWN_SECONDS = 60;
        }

        smsCodeErrorFormat = getString(R.string.get_sms_code_error);

        countdownValue = 0;
        // Counts down from SMS_COUNTDOWN_SECONDS to 0 over that many seconds with a linear
        // interpolator. With 60, the animated int drops by one about every 1000 ms: 60, 59, ... 0
        // over 60000 ms.
        countdownAnimator = ValueAnimator
                .ofInt(SMS_COUNTDOWN_SECONDS, 0);
        countdownAnimator.setDuration(
                (long) SMS_COUNTDOWN_SECONDS * 1000);
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.addListener(this);
        countdownAnimator.addUpdateListener(this);

        // With no intent or no extra, the screen behaves as a fresh activation.
        mode = Navigator.MODE_ADD;
        if (null != getIntent()) {
            mode = getIntent().getIntExtra(Navigator.EXTRA_EDIT_SESSION_MODE, Navigator.MODE_ADD);
            phone = getIntent().getStringExtra(Navigator.EXTRA_ACCOUNT);
        }
        // Only MODE_EDIT uses the change-password error text; every other mode shares the
        // activation text.
        if (Navigator.MODE_EDIT == mode) {
            activeErrorFormat = getString(R.string.change_passwd_error);
        } else {
            activeErrorFormat = getString(R.string.active_new_user_error);
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        titleView = (TextView) findViewById(R.id.nav_bar_title);

        phoneEdit = (EditText) findViewById(R.id.et_phone);
        passwordEdit = (EditText) findViewById(R.id.et_passwd);
        showPasswordButton = findViewById(R.id.btn_show_passwd);
        repeatPasswordEdit = (EditText) findViewById(R.id.et_repeat_passwd);
        smsCodeEdit = (EditText) findViewById(R.id.et_sms_code);
        getSmsCodeButton = (TextView) findViewById(R.id.btn_get_sms_code);
        policyLinkView = (TextView) findViewById(R.id.item_divideragree_container_content);
        activeButton = (Button) findViewById(R.id.btn_active);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
        agreeContainer = findViewById(R.id.agree_container);
        loadingDialog = new WaitDialog(this);

        // MODE_EDIT_NEW_TASK keeps the SMS flow and shows the agreement row. MODE_EDIT hides the
        // agreement row and the SMS button and turns the code field into a masked old-password
        // field. Any other mode keeps the layout as inflated.
        if (Navigator.MODE_EDIT_NEW_TASK == mode) {
            agreeContainer.setVisibility(View.VISIBLE);
            setTitle(R.string.re_active_title);
            titleView.setText(R.string.re_active_title);
            activeButton.setText(R.string.re_active_title);
        } else if (Navigator.MODE_EDIT == mode) {
            agreeContainer.setVisibility(View.GONE);
            getSmsCodeButton.setVisibility(View.GONE);
            setTitle(R.string.change_passwd_title);
            titleView.setText(R.string.change_passwd_title);
            activeButton.setText(R.string.confirm_change);
            smsCodeEdit.setHint(R.string.input_old_passwd_hint);
            smsCodeEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            smsCodeEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_input_old_passwd_blue, 0, 0, 0);
        }
        // A phone passed in the intent is shown and locked against editing; otherwise the field
        // stays editable.
        phoneEdit.setEnabled(true);
        if (!TextUtils.isEmpty(phone)) {
            phoneEdit.setEnabled(false);
            phoneEdit.setText(phone);
        }

        backButton.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
        getSmsCodeButton.setOnClickListener(this);
        policyLinkView.setOnClickListener(this);
        activeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(showPasswordButton)) {
           togglePasswordVisibility();
        } else if (v.equals(activeButton)) {
            submit();
        } else if (v.equals(getSmsCodeButton)) {
            requestSmsCode();
        } else if (v.equals(policyLinkView)) {
            openPolicy();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // Starting the countdown disables the SMS button, so no second code can be requested until
        // it stops.
        countdownValue = 0;
        getSmsCodeButton.setEnabled(false);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Called when the countdown reaches 0, and by the animator after a cancel, restoring the
        // button label and enabling it again.
        countdownValue = 0;
        getSmsCodeButton.setEnabled(true);
        getSmsCodeButton.setText(R.string.sms_code);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        countdownValue = 0;
        getSmsCodeButton.setEnabled(true);
        getSmsCodeButton.setText(R.string.sms_code);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofInt, so the value is an Integer counting down toward 0.
        int value = (int) animation.getAnimatedValue();
        if (value != countdownValue) {
            countdownValue = value;
            getSmsCodeButton.setText("" + countdownValue);
        }
    }

    /**
     * Flips only the password-variation bit of the current input type, showing or masking the
     * text. setInputType can move the cursor, so the saved selection start is put back afterwards.
     * A position of 0 is left alone, and a failed restore is only printed.
     */
    private void togglePasswordVisibility() {
        int pos = passwordEdit.getSelectionStart();
        int inputType = passwordEdit.getInputType();
        if ((inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
            inputType = inputType & ~(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        passwordEdit.setInputType(inputType);
        if (pos > 0) {
            try {
                passwordEdit.setSelection(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void submit() {
        // Fields are read again on every tap, so validation and the request use what is on screen
        // at that moment.
        readInputs();
        if (!validateInputs()) {
            return;
        }

        // Drops any earlier submit still in flight, so only the newest response is handled.
        CommonUtils.unsubscribeSafely(submitSubscription);

        // In MODE_EDIT, the stored token, the phone, the old password from the code field and the
        // new password go to the change request. Every other mode sends the phone, the new
        // password and the SMS code for activation.
        RemoteApi.Params params = (Navigator.MODE_EDIT == mode) ?
                RequestBuilder.buildChangePasswordParams(AccountPrefs.getToken(), phone, smsCode, password) :
                RequestBuilder.buildActivateParams(phone, password, smsCode);


        // retry(2) resubscribes after an error up to twice, so the post can be sent three times
        // before onError runs.
        submitSubscription = ZoneApp.getInstance().getRemoteApi()
                .postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleActivateResponse(response);
                    }

                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        int errorNo = NetworkErrors.classifyError(e);
                        String errorMessage = NetworkErrors.getErrorMessage(errorNo);
                        Toast.makeText(NewUserActivity.this,
                                String.format(activeErrorFormat, errorMessage),
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    public void handleActivateResponse(RemoteApi.Response response) {
                        if ((null != response) && (null != response.head())) {
                            if (response.head().isRetOK()) {
                                // After a password change, the stored login is cleared with logout
                                // so the user must sign in again; the phone is carried over to the
                                // login screen.
                                if(Navigator.MODE_EDIT == mode) {
                                    AccountPrefs.logout(NewUserActivity.this);

                                    Toast.makeText(NewUserActivity.this,
                                            R.string.change_passwd_success, Toast.LENGTH_SHORT).show();

                                    finish();
                                    Navigator.openLogin(NewUserActivity.this, phone);
                                } else {
                                    // Activation stores the session id from the response against
                                    // the phone before the login screen opens.
                                    String sessionid = ResponseParser.getSessionId(response);
                                    AccountPrefs.putSession(NewUserActivity.this, phone, sessionid);
                                    Toast.makeText(NewUserActivity.this,
                                            R.string.active_new_user_success, Toast.LENGTH_SHORT).show();
                                    finish();
                                    Navigator.openLogin(NewUserActivity.this, phone);
                                }
                            } else {
                                // A header that is not OK is reported with the server's desc text.
                                Toast.makeText(NewUserActivity.this,
                                        String.format(activeErrorFormat, response.head().desc),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A missing response or header is reported with the message for error
                            // number 0.
                            int errorNo = 0;
                            String errorMessage = NetworkErrors.getErrorMessage(errorNo);
                            Toast.makeText(NewUserActivity.this,
                                    String.format(activeErrorFormat, errorMessage),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void openPolicy() {
        Navigator.openWebView(this, getString(R.string.policy_url),
                getString(R.string.about_item_policy));
    }

    private void requestSmsCode() {
        readInputs();
        // Uses the same phone rule as validateInputs: an empty value or one shorter than 11
        // characters is rejected, so a 10-digit number shows the invalid-phone hint. Only the
        // length is checked.
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(this, R.string.invalid_phone_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        CommonUtils.unsubscribeSafely(smsSubscription);

        RemoteApi.Params params = RequestBuilder.buildVerifyCodeParams(phone);

        smsSubscription = ZoneApp.getInstance().getRemoteApi()
                .postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {
                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleSmsResponse(response);
                    }

                    @Override
                    public void onStart() {
                        // The countdown starts as soon as the request is subscribed, before any
                        // reply arrives. A countdown already running is cancelled first, so start
                        // begins again from the full count.
                        if (countdownAnimator.isRunning()) {
                            countdownAnimator.cancel();
                        }
                        countdownAnimator.start();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        int errorNo = NetworkErrors.classifyError(e);
                        String errorMessage = NetworkErrors.getErrorMessage(errorNo);
                        Toast.makeText(NewUserActivity.this,
                                String.format(smsCodeErrorFormat, errorMessage),
                                Toast.LENGTH_SHORT).show();
                        // Cancelling the countdown re-enables the button through
                        // onAnimationCancel, so the user can ask again at once.
                        countdownAnimator.cancel();
                    }

                    public void handleSmsResponse(RemoteApi.Response response) {
                        if ((null != response) && (null != response.head())) {
                            // On success the countdown keeps running, so the button stays disabled
                            // for the rest of the period.
                            if (response.head().isRetOK()) {
                                Toast.makeText(NewUserActivity.this,
                                        R.string.sms_code_send, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(NewUserActivity.this,
                                        String.format(smsCodeErrorFormat, response.head().desc),
                                        Toast.LENGTH_SHORT).show();
                                countdownAnimator.cancel();
                            }
                        } else {
                            int errorNo = 0;
                            String errorMessage = NetworkErrors.getErrorMessage(errorNo);
                            Toast.makeText(NewUserActivity.this,
                                    String.format(smsCodeErrorFormat, errorMessage),
                                    Toast.LENGTH_SHORT).show();
                            countdownAnimator.cancel();
                        }
                    }
                });

    }

    private void readInputs() {
        // Each field is read in its own try, so one failure does not stop the others; a failed
        // read keeps that field's previous value.
        try {
            phone = phoneEdit.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(TAG, "Error: ", e);
        }
        try {
            password = passwordEdit.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(TAG, "Error: ", e);
        }
        try {
            repeatPassword = repeatPasswordEdit.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(TAG, "Error: ", e);
        }
        try {
            smsCode = smsCodeEdit.getText().toString();
        } catch (Exception e) {
            DebugLog.debug(TAG, "Error: ", e);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure with one toast: phone, then
     * matching non-empty passwords, then password length, then old password or SMS code, then
     * agreement.
     */
    private boolean validateInputs() {
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(this, R.string.invalid_phone_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        // An empty password counts as a mismatch. For example, "abc12" typed twice passes here but
        // fails the length check below.
        if (TextUtils.isEmpty(password) || !TextUtils.equals(password, repeatPassword)) {
            Toast.makeText(this, R.string.passwd_not_same_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (password.length() < 6) {
            Toast.makeText(this, R.string.passwd_format_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (Navigator.MODE_EDIT == mode) {
            // In MODE_EDIT, the text in the code field must equal the password kept in
            // AccountPrefs before any request is sent.
            if (!TextUtils.equals(AccountPrefs.getPassword(), smsCode)) {
                Toast.makeText(this, R.string.old_passwd_error_hint, Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            if (TextUtils.isEmpty(smsCode)) {
                Toast.makeText(this, R.string.invalid_sms_code_hint, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // The checkbox is only required when its row is visible, so MODE_EDIT, which hides the
        // row, never needs it checked.
        if ((View.VISIBLE == agreeContainer.getVisibility()) && !agreeCheckBox.isChecked()) {
            Toast.makeText(this, R.string.agree_policy_hint, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }
}
