/*
 * Lets the user pick a notice type and enter text, asks for confirmation, and posts the notice for
 * the current house to the remote API. The type comes back from a separate selection screen
 * through onActivityResult and is shown in typeText. The send button validates both inputs and
 * opens a confirm dialog, whose positive button triggers the post. The request runs on the IO
 * scheduler with results on the main thread. A successful reply closes the screen with RESULT_OK,
 * and failures are shown through errorFormat.
 */
package com.solvitor.smartzone.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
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
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 发布信息
 */
public class NewPublishActivity extends BaseActivity implements DialogInterface.OnClickListener, View.OnClickListener {

    private static final String TAG = "sz.ui";

    private View backView; // 返回按钮
    private View sendView; // 完成按钮
    private View typeLine; // 类型选择行
    private TextView typeText; // 类型显示框
    private EditText contentEdit; // 内容编辑框

    private WaitDialog loadingDialog;
    private ConfirmDialog editDialog; // 确认对话框

    /**
     * Localized error template loaded once in initData and formatted with one argument, either a
     * network error message or the server's desc.
     */
    private String errorFormat;

    /**
     * type is set from the selection result and re-read from typeText in validateInput, so the
     * text shown on screen is what gets posted.
     */
    private String type, content;

    private Subscription subscription;

    @Override
    protected String getPageName() {
        return NewPublishActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_publish);

        initData();
        initViews();
    }

    private void initData() {
        type = null;
        content = null;
        errorFormat = getResources().getString(R.string.new_publish_error);
    }

    private void initViews() {
        backView = findViewById(R.id.nav_bar_back);
        sendView = findViewById(R.id.nav_bar_send);
        typeLine = findViewById(R.id.type_line);
        typeText = (TextView) findViewById(R.id.tv_type);
        contentEdit = (EditText) findViewById(R.id.et_content);

        loadingDialog = new WaitDialog(this);
        editDialog = new ConfirmDialog(this, this);
        editDialog.setTitle(R.string.add_publish_title);
        editDialog.setMessageRes(R.string.add_publish_hint);
        editDialog.setButtonTextRes(R.string.confirm, R.string.cancel);

        backView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        typeLine.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending post so its callbacks do not act on the destroyed activity, then
        // closes both dialogs.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
        editDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 502: 选择发布类型的请求码
        if (Navigator.REQUEST_SELECT_PUBLISH_TYPE == requestCode) {
            if (RESULT_OK == resultCode && data != null) {
                String s = data.getStringExtra(Navigator.EXTRA_TYPE);
                if (!TextUtils.isEmpty(s)) {
                    type = s;
                    typeText.setText(type);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Back closes without posting. The type line opens the selection screen, whose answer
        // comes to onActivityResult. Send validates first and only then asks for confirmation.
        if (view.equals(backView)) {
            finish();
        }

        // 选择类型
        else if (view.equals(typeLine)) {
            Navigator.openSelectPublishType(this);
        }

        // 完成
        else if (view.equals(sendView)) {
            if (validateInput()) {
                editDialog.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reacts only to the positive button, which starts the post; cancel or dismissal does
        // nothing.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            submitPublish();
        }
    }

    /**
     * Reads type and content from the views, checks type before content, and shows a toast for the
     * first empty one. Returns true only when both are non-empty. Content is not trimmed, so
     * whitespace alone passes.
     */
    private boolean validateInput() {
        boolean valid = false;
        try {
            type = typeText.getText().toString();
        } catch (Exception e) {
            type = null;
        }
        try {
            content = contentEdit.getText().toString();
        } catch (Exception e) {
            content = null;
        }
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(this, R.string.need_input_type, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.need_input_content, Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Cancels any earlier request so only one is tracked, then builds the post parameters from the
     * stored account, token, current house and the validated type and content.
     */
    private void submitPublish() {
        CommonUtils.unsubscribeSafely(subscription);

        String mobile = AccountPrefs.getAccount();
        String acc_token = AccountPrefs.getToken();
        String house_id = DataManager.getInstance().getCurrentHouseId();

        RemoteApi.Params params = RequestBuilder.buildNoticePostParams(
                acc_token,
                mobile,
                house_id,
                type,
                content
        );

        // retry(2) resubscribes after an error up to two times before onError is reached. onStart
        // runs on the subscribing main thread and shows the loading dialog before the request
        // starts.
        subscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RemoteApi.Response>() {

                    @Override
                    public void onNext(RemoteApi.Response response) {
                        handleResponse(response);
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
                        DebugLog.debug(TAG, "postAddPublish: error: ", e);
                        String error = NetworkErrors.getErrorMessage(NetworkErrors.classifyError(e));
                        // The classified network message fills the errorFormat template.
                        Toast.makeText(NewPublishActivity.this, String.format(errorFormat, error), Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    // A reply without a head is ignored. Success returns RESULT_OK and closes the
                    // screen. A failure shows the server's desc in errorFormat and keeps the
                    // screen open for another try.
                    public void handleResponse(RemoteApi.Response response) {
                        if (response.head() != null) {
                            if (response.head().isRetOK()) {
                                Toast.makeText(NewPublishActivity.this, R.string.publish_success, Toast.LENGTH_SHORT).show();
                                NewPublishActivity.this.setResult(RESULT_OK);
                                NewPublishActivity.this.finish();
                            } else {
                                Toast.makeText(NewPublishActivity.this, String.format(errorFormat, response.head().desc), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                });
    }
}
