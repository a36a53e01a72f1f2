/*
 * Routes taps on the settings screen to the about, password change, log-off and update-check
 * actions. Log-off and an available update share one ConfirmDialog. The hasUpdate flag tells the
 * dialog's positive button which to perform: open the download url, or log out and open login. The
 * update check posts an app-info request on an io thread, resubscribes up to two more times on
 * error, and shows the wait dialog from subscription until completion or error. onDestroy cancels
 * the subscription and dismisses both dialogs.
 */
package com.solvitor.smartzone.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SettingActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener {

    private final static String TAG =  SettingActivity.class.getSimpleName();

    private View backButton;
    private View updateButton;
    private View aboutButton;
    private View changePasswordButton;
    private View logoffButton;
    private WaitDialog progressDialog;
    private ConfirmDialog messageDialog;
    private Subscription subscription;
    /**
     * Holds this activity for the toast, logout and login calls made from inside callbacks.
     */
    private Context context;

    /**
     * True only after a response reports an update and until the next dialog button press; the
     * log-off tap clears it so the shared dialog logs out.
     */
    private boolean hasUpdate;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        hasUpdate = false;
        initData();
        initViews();
    }

    private void initData() {

    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        aboutButton = findViewById(R.id.item_about);
        changePasswordButton = findViewById(R.id.item_change_passwd);
        logoffButton = findViewById(R.id.item_logoff);
        updateButton = findViewById(R.id.item_update);
        progressDialog = new WaitDialog(this);
        // The activity is the dialog's button listener, so presses arrive in
        // onClick(DialogInterface, int) below.
        messageDialog = new ConfirmDialog(this, this);
        messageDialog.setTitle(0);
        backButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        logoffButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtils.unsubscribeSafely(subscription);
        messageDialog.dismiss();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(logoffButton)) {
            // Clearing the flag makes the shared dialog's positive button log out rather than open
            // a download.
            hasUpdate = false;
            messageDialog.setTitle(R.string.setting_item_logoff);
            messageDialog.setMessageRes(R.string.confirm_logoff);
            // Log-off can always be cancelled, unlike a mandatory update.
            messageDialog.setCancelEnabled(true);
            messageDialog.show();
        } else if (v.equals(changePasswordButton)) {
            Navigator.openEditUser(this, AccountPrefs.getAccount());
        } else if (v.equals(aboutButton)) {
            CommonUtils.startActivitySafely(this, new Intent(this, AboutActivity.class));
        } else  if (v.equals(updateButton)) {
            RemoteApi.Params params = RequestBuilder.buildAppInfoParams();
            // retry(2) resubscribes up to two more times after an error, so one tap can send up to
            // three requests; the callbacks run on the main thread.
            subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                    .retry(2)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<RemoteApi.Response>() {
                        @Override
                        public void onCompleted() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(Throwable e) {
                            DebugLog.debug("sz.net", "Error: ", e);
                            String msg = NetworkErrors.getErrorMessage(
                                    NetworkErrors.classifyError(e));
                            Toast.makeText(SettingActivity.this,
                                    msg, Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onNext(RemoteApi.Response response) {
                            handleUpdateResponse(response);
                        }

                        @Override
                        public void onStart() {
                            // onStart runs on the thread that calls subscribe, here the main
                            // thread of the click handler, so the wait dialog can be shown
                            // directly.
                            progressDialog.show();
                        }

                        public void handleUpdateResponse(RemoteApi.Response response) {
                            // A missing response, a missing head or a non-OK result is ignored
                            // without a message; onCompleted still dismisses the wait dialog.
                            if (response != null && response.head() != null && response.head().isRetOK()) {
                                // A positive value means an update exists and is passed on as the
                                // dialog flag. Zero or below only shows the latest-version toast.
                                int appUpdate = response.body().get("appupdate").getAsInt();
                                if (appUpdate > 0) {
                                    // The flag is set before the dialog is shown, so its positive
                                    // button opens the download instead of logging out.
                                    hasUpdate = true;
                                    String url = response.body().get("downurl").getAsString();
                                    String msg = response.body().get("msg").getAsString();
                                    showUpdateDialog(appUpdate, url, msg);
                                } else {
                                    Toast.makeText(context, R.string.latest_version, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        }
    }

    // flag 2 means the update is mandatory and cannot be cancelled
    private void showUpdateDialog(int flag, String url, String msg) {
        messageDialog.setTitle(R.string.find_new_version);
        // The download url is kept in the dialog, so the positive button can read it back.
        messageDialog.setUrl(url);
        messageDialog.setMessage(msg);
        if (flag == 2) {
            messageDialog.setCancelEnabled(false);
        } else {
            // Any other positive flag, for example 1, leaves the cancel button enabled.
            messageDialog.setCancelEnabled(true);
        }
        messageDialog.show();
    }

    // the same dialog confirms either an update download or a log-off
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. For an update, the url stored in the dialog is opened
        // with an ACTION_VIEW intent; otherwise the account is logged out, login is opened and
        // this screen finishes.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            if (hasUpdate) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageDialog.getUrl()));
                startActivity(intent);
            } else {
                AccountPrefs.logout(context);
                Navigator.openLogin(context, AccountPrefs.getAccount());
                finish();
            }
        }
        // Reset after every button press, so the dialog falls back to log-off unless a new update
        // response sets the flag again.
        hasUpdate = false;
    }
}
