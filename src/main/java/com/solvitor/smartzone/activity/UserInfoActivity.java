/*
 * Shows the signed-in user's name, phone, selected car, current house and avatar from DataManager.
 * It lets the user pick a new avatar, open house or car selection, or leave the page. A local
 * broadcast receiver reloads every field whenever a house, car or user-info change is broadcast,
 * including the broadcast this page sends itself after an avatar upload. An upload runs as one
 * chain: upload the cropped file, post the returned URL to the server, check the server's answer,
 * then store the URL in UserInfo and broadcast. The avatarUrl field carries the URL from the
 * posting step to the checking step.
 */
package com.solvitor.smartzone.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.data.DataManager;
import com.solvitor.smartzone.data.House;
import com.solvitor.smartzone.data.UserInfo;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.network.ImageUploader;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.CircleImageView;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.BroadcastActions;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
        AvatarPickComponent.PickResultListener {
  private static final String TAG = "sz.ui";
  private View navBackButton;
  private View saveButton;

  private CircleImageView avatarView;
  private TextView nameText;
  private TextView phoneText;
  private TextView carText;
  private TextView houseText;

  private View myCarButton;
  private View myHouseButton;

  /**
   * Registered in initReceiver and unregistered in onDestroy; both calls swallow exceptions.
   */
  private UserInfoRefreshReceiver userInfoReceiver;

  private AvatarPickComponent avatarPicker;
  /**
   * Created in initReceiver, and refreshUserInfo in initViews already uses it, so initReceiver has
   * to run first.
   */
  private ImageLoadingListener imageLoadingListener;

  private WaitDialog loadingDialog;
  private Subscription requestSubscription;
  /**
   * Written in uploadAvatarRequest and read in checkUploadResult; concatMap runs the steps in
   * order, so the write always comes before the read of the same upload.
   */
  private String avatarUrl;

  @Override
  protected String getPageName() {
    return UserInfoActivity.class.getSimpleName();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_info);
    initReceiver();
    initViews();
  }

  private void initReceiver() {
    userInfoReceiver = new UserInfoRefreshReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(BroadcastActions.ACTION_CHANGE_HOUSE);
    filter.addAction(BroadcastActions.ACTION_CHANGE_CAR);
    filter.addAction(BroadcastActions.ACTION_UPDATE_USER_INFO);
    try {
      LocalBroadcastManager.getInstance(this).registerReceiver(userInfoReceiver, filter);
    } catch (Exception e) {
    }
    imageLoadingListener = new ImageListeners.PlainImageListener();
  }

  private void initViews() {
    navBackButton = findViewById(R.id.nav_bar_back);
    saveButton = findViewById(R.id.btn_save);

    avatarView = (CircleImageView) findViewById(R.id.iv_avatar);
    nameText = (TextView) findViewById(R.id.tv_name);
    phoneText = (TextView) findViewById(R.id.tv_phone);
    carText = (TextView) findViewById(R.id.tv_car);
    houseText = (TextView) findViewById(R.id.tv_house);

    myCarButton = findViewById(R.id.btn_my_car);
    myHouseButton = findViewById(R.id.btn_my_house);

    loadingDialog = new WaitDialog(this);
    // The picker reports through onImageCropped and onPickFailed and needs onActivityResult
    // forwarded to it.
    avatarPicker = new AvatarPickComponent(this, this);

    navBackButton.setOnClickListener(this);
    saveButton.setOnClickListener(this);
    avatarView.setOnClickListener(this);

    myCarButton.setOnClickListener(this);
    myHouseButton.setOnClickListener(this);

    refreshUserInfo();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    CommonUtils.unsubscribeSafely(requestSubscription);
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoReceiver);
    } catch (Exception e) {
    }

    loadingDialog.dismiss();
    avatarPicker.release();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Every result is forwarded; the picker checks the request code itself.
    avatarPicker.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    // Save only closes the page, like back; the avatar is stored when its upload succeeds, and
    // house and car are chosen on other pages.
    if (v.equals(navBackButton) || v.equals(saveButton)) {
      finish();

    } else if (v.equals(avatarView)) {
      avatarPicker.show();

    } else if (v.equals(myHouseButton)) {
      Intent intent = new Intent(this, SelectHouseActivity.class);
      CommonUtils.startActivitySafely(this, intent);

    } else if (v.equals(myCarButton)) {
      Intent intent = new Intent(this, SelectCarActivity.class);
      CommonUtils.startActivitySafely(this, intent);
    }
  }

  @Override
  public void onImageCropped(String imagePath) {
    uploadAvatar(imagePath);
  }

  @Override
  public void onPickFailed() {
  }

  private void refreshUserInfo() {
    UserInfo userInfo = DataManager.getInstance().getUserInfo();
    House house = DataManager.getInstance().getCurrentHouse();

    // The result of getUserInfo is used without a null check, so it must be non-null whenever this
    // page is shown or refreshed.
    nameText.setText(userInfo.name);
    phoneText.setText(userInfo.phone);
    if (house != null) {
      // Community and room are joined with no separator; with no current house the field is
      // cleared.
      houseText.setText(house.mCommunity + house.mRoom);
    } else {
      houseText.setText(null);
    }

    carText.setText(userInfo.selectedCar);

    // Without an avatar nothing is loaded, so the view keeps whatever image it already had.
    if (userInfo.hasAvatar()) {
      ImageLoaderWrapper.displayImage(userInfo.avatar, avatarView, imageLoadingListener, null);
    }
  }

  private void uploadAvatar(String imagePath) {
    // Cancels an earlier upload that is still running, so only the latest crop gets saved.
    CommonUtils.unsubscribeSafely(requestSubscription);

    requestSubscription = ImageUploader.uploadImageAsync(imagePath, "user")
            .concatMap(new Func1() {
              @Override
              public Object call(Object o) {
                return uploadAvatarRequest((String) o);
              }

              public Observable<RemoteApi.Response> uploadAvatarRequest(String avatarUrl) {
                Observable<RemoteApi.Response> retVal;

                // Rejects an empty URL and any URL that does not start with "http" (which also
                // covers "https") by emitting an error that carries the upload_image_error text.
                if (TextUtils.isEmpty(avatarUrl) || !(avatarUrl.startsWith("http") ||
                        avatarUrl.startsWith("https"))) {
                  retVal = Observable.error(new Throwable(getResources().getString(R.string
                          .upload_image_error)));

                } else {
                  RemoteApi.Params params = RequestBuilder.buildUploadAvatarParams(AccountPrefs.getToken(),
                          AccountPrefs.getAccount(), avatarUrl);
                  // The trimmed copy is the value saved later; the request itself sends the URL
                  // exactly as the uploader returned it.
                  UserInfoActivity.this.avatarUrl = avatarUrl;
                  UserInfoActivity.this.avatarUrl = UserInfoActivity.this.avatarUrl.trim();

                  retVal = ZoneApp.getInstance().getRemoteApi().postRequest(params);
                }

                return retVal;
              }
            })
            .concatMap(new Func1() {
              @Override
              public Object call(Object o) {
                return checkUploadResult((RemoteApi.Response) o);
              }

              public Observable<String> checkUploadResult(RemoteApi.Response response) {
                Observable<String> retVal;

                // An OK head passes the stored URL on; any other head becomes an error that
                // carries the head's desc.
                if (response.head() != null && response.head().isRetOK()) {
                  retVal = Observable.just(UserInfoActivity.this.avatarUrl);
                } else {
                  retVal = Observable.error(new Throwable(response.head().desc));
                }

                return retVal;
              }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
              @Override
              public void onStart() {
                // The wait dialog covers the whole chain and is dismissed on either completion or
                // error.
                loadingDialog.show();
              }

              @Override
              public void onCompleted() {
                loadingDialog.dismiss();
              }

              @Override
              public void onError(Throwable e) {
                loadingDialog.dismiss();
                DebugLog.debug(TAG, "UserInfoActivity: upload image error: ", e);
                // The toast always shows the generic upload error text, not the message of e.
                Toast.makeText(UserInfoActivity.this, R.string.upload_image_error,
                        Toast.LENGTH_SHORT).show();
              }

              @Override
              public void onNext(Object o) {
                handleUploadedUrl((String) o);
              }

              public void handleUploadedUrl(String imageUrl) {
                if (!TextUtils.isEmpty(imageUrl)) {
                  Toast.makeText(UserInfoActivity.this, R.string.upload_image_success,
                          Toast.LENGTH_SHORT).show();
                  // Updates the cached user info and persists it; the broadcast then reaches this
                  // page's own receiver, which redraws the new avatar.
                  UserInfo userInfo = DataManager.getInstance().getUserInfo();
                  userInfo.avatar = imageUrl;
                  userInfo.save();
                  Intent intent = new Intent(BroadcastActions.ACTION_UPDATE_USER_INFO);
                  LocalBroadcastManager.getInstance(UserInfoActivity.this).sendBroadcast(intent);
                }
              }
            });
  }

  /**
   * Ignores which action arrived; each of the three registered actions triggers a full refresh.
   */
  private class UserInfoRefreshReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshUserInfo();
    }
  }
}
