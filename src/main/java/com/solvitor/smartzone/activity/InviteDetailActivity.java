/*
 * Shows one invite passed in the intent, along with the visitor's details and the owner's account
 * and house. It also builds the invite's QR code as a bitmap. On an io thread, the code string is
 * encoded into a square bitmap and written as a JPEG to a fixed file at the root of external
 * storage. The bitmap is then shown and the send button is turned on. Send shares that file
 * through ACTION_SEND, and update opens the invite process screen. qrcodeBitmap is shared between
 * the background step that writes it and the main-thread callback that displays it.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.Invite;
import com.solvitor.smartzone.data.UserInfo;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.BitmapUtils;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.solvitor.smartzone.util.Navigator;
import com.solvitor.smartzone.util.NetworkErrors;
import com.solvitor.smartzone.util.QrCodeUtils;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class InviteDetailActivity extends BaseActivity implements View.OnClickListener{
    private static final String LOG_TAG = InviteDetailActivity.class.getSimpleName();

    /**
     * Fixed name, so every detail screen writes its code to the same file.
     */
    private static final String QRCODE_FILE_NAME = "visitor_qrcode";

    private View backButton;
    private CircleImageView visitorAvatar;
    private CircleImageView ownerAvatar;
    private TextView visitorNameView;
    private TextView visitorPhoneView;
    private TextView visitorCarView;
    private TextView ownerPhoneView;
    private TextView ownerCityView;
    private TextView dateView;
    private ImageView qrcodeImage;
    private View sendButton;
    private View updateButton;
    private WaitDialog loadingDialog;
    /**
     * Pixel size used for both the width and the height of the QR bitmap.
     */
    private int qrcodeSize;
    private String qrcodeFilePath;
    /**
     * Written by the io-thread map step and read on the main thread in onCompleted.
     */
    private Bitmap qrcodeBitmap;
    /**
     * Format string that gets the classified error message when the code cannot be made.
     */
    private String qrcodeErrorFormat;
    private Invite invite;
    private Subscription subscription;
    private ImageListeners.PlainImageListener imageListener;

    @Override
    protected String getPageName() {
        return LOG_TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_detail);

        initData();
        initViews();
    }

    private void initData() {
        // initViews reads invite.img without a null check, so this screen needs the EXTRA_INVITE
        // extra; fillInfo does check for null.
        invite = getIntent().getParcelableExtra(Navigator.EXTRA_INVITE);
        qrcodeSize = getResources().getDimensionPixelSize(R.dimen.send_qrcode_size);
        // The full path is the external storage root plus the fixed file name.
        qrcodeFilePath = Environment.getExternalStorageDirectory() + File.separator + QRCODE_FILE_NAME;
        qrcodeErrorFormat = getResources().getString(R.string.get_qrcode_error);
        imageListener = new ImageListeners.PlainImageListener();
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);
        qrcodeImage = (ImageView)findViewById(R.id.iv_qrcode);
        dateView = (TextView)findViewById(R.id.tv_date);
        visitorAvatar = (CircleImageView)findViewById(R.id.visitor_avatar);
        ownerAvatar = (CircleImageView)findViewById(R.id.owner_avatar);
        visitorNameView = (TextView)findViewById(R.id.visitor_name);
        visitorPhoneView = (TextView)findViewById(R.id.visitor_phone);
        visitorCarView = (TextView)findViewById(R.id.visitor_car);
        ownerPhoneView = (TextView)findViewById(R.id.owner_phone);
        ownerCityView = (TextView)findViewById(R.id.owner_city);
        sendButton = findViewById(R.id.btn_send);
        updateButton = findViewById(R.id.btn_update);
        loadingDialog = new WaitDialog(this);

        // Sending waits until this invite's code is saved; the file may hold another invite's code.
        sendButton.setEnabled(false);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        fillInfo();

        ImageLoaderWrapper.displayImage(invite.img, visitorAvatar, imageListener, null);
        UserInfo userInfo = DataManager.getInstance().getUserInfo();
        // The owner avatar is loaded only when the user has one; otherwise the layout's image
        // stays.
        if (userInfo.hasAvatar()) {
            ImageLoaderWrapper.displayImage(userInfo.avatar, ownerAvatar);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the callbacks from touching this activity's views after it is
        // destroyed.
        CommonUtils.unsubscribeSafely(subscription);
        loadingDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(sendButton)) {
            shareQrcode();
        } else if (view.equals(updateButton)) {
            Navigator.openInviteProcess(this, invite);
        }
    }

    private void fillInfo() {
        // Without an invite or a current house, no fields are filled and no code is made, so send
        // stays disabled.
        if (invite != null) {
            House house = DataManager.getInstance().getCurrentHouse();
            if (house != null) {
                dateView.setText(DateUtil.formatDateKey(invite.visitdate) + " "
                        + DateUtil.formatTime(invite.visittime));
                visitorNameView.setText(invite.visitname);
                visitorPhoneView.setText(invite.visitphonenumber);
                // A null or empty vehicle number shows the no_car text.
                if (TextUtils.isEmpty(invite.vehicleno)) {
                    visitorCarView.setText(R.string.no_car);
                } else {
                    visitorCarView.setText(invite.vehicleno);
                }
                ownerPhoneView.setText(AccountPrefs.getAccount());
                ownerCityView.setText(house.mCity + " " + house.mCommunity);

                // Runs last, once the fields above are filled.
                generateQrcode();
            }
        }
    }

    private void generateQrcode() {
        // Any earlier generation is dropped before a new one starts.
        CommonUtils.unsubscribeSafely(subscription);
        subscription = Observable.just(invite.qrcode)
                .map(new Func1<String, Uri>() {
                    @Override
                    public Uri call(String inviteCode) {
                        String code = QrCodeUtils.buildOrderCode(inviteCode, false);
                        qrcodeBitmap = QrCodeUtils.createQrCode(code, qrcodeSize, qrcodeSize);
                        // A failed save throws, which skips onNext, so the send button stays
                        // disabled and onError reports it.
                        if (!BitmapUtils.saveBitmapToFile(qrcodeBitmap, Bitmap.CompressFormat.JPEG, qrcodeFilePath)) {
                            throw Exceptions.propagate(new Throwable("save qrcode error"));
                        }
                        // The file URI goes to onNext, which enables sending.
                        return Uri.fromFile(new File(qrcodeFilePath));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onStart() {
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                        // The bitmap is shown only after onNext has already enabled send.
                        qrcodeImage.setImageBitmap(qrcodeBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.debug("sz.net", "Error: ", e);
                        int type = NetworkErrors.classifyError(e);
                        String errMsg = NetworkErrors.getErrorMessage(type);
                        // The classified message is put into the code-error format for the toast.
                        String errStr = String.format(qrcodeErrorFormat, errMsg);
                        Toast.makeText(InviteDetailActivity.this, errStr,
                                Toast.LENGTH_SHORT).show();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Object o) {
                        onQrcodeSaved((Uri)o);
                    }

                    public void onQrcodeSaved(Uri uri) {
                        sendButton.setEnabled(true);
                    }
                });
    }

    private void shareQrcode() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // Shares the saved JPEG as a file URI; the send button is enabled only after the save
        // succeeded.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(qrcodeFilePath)));
        // When no app can take the share, a toast says so.
        if (!CommonUtils.startActivitySafely(this, intent)) {
            Toast.makeText(this, "can't find a app to send", Toast.LENGTH_SHORT).show();
        }
    }
}
