/*
 * Shows the splash layout while asking the server for app info, then moves on to the home page
 * when logged in or the login page otherwise. onCreate builds the main-thread handler and the
 * update dialog before it starts the request, because every request outcome posts a message to
 * that handler. MSG_GO_HOME leads to goToNextPage, which finishes the splash. MSG_SHOW_UPDATE
 * carries the update type, download URL and text in a Bundle to showUpdateDialog. The static
 * hasLaunched flag is shared by every instance in the process and decides whether fade transitions
 * are applied.
 */
package com.solvitor.smartzone.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.ui.ConfirmDialog;
import com.solvitor.smartzone.util.CommonUtils;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SplashActivity extends BaseActivity{
  private static final String TAG = SplashActivity.class.getSimpleName();
  private static final int MSG_GO_HOME = 100;
  private static final int MSG_SHOW_UPDATE = 101;
  private static final long DELAY_MILLIS = 1500;

  /**
   * Bundle keys written in handleResponse and read in the handler; both sides use these constants,
   * so the strings only have to agree with themselves.
   */
  private static final String KEY_TYPE = "type";
  private static final String KEY_URL = "url";
  private static final String KEY_MSG = "msg;";

  /**
   * Static, so it lasts for the process lifetime; goToNextPage sets it after the first routing,
   * and from then on a logged-in user gets no fade.
   */
  private static boolean hasLaunched = false;

  private Handler handler = null;
  private Subscription requestSubscription;
  private ConfirmDialog updateDialog = null;
  private Context context;

  @Override
  protected String getPageName() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    context = this;
    // The handler must exist before checkAppUpdate runs, since every outcome of the request posts
    // to it.
    initHandler();
    // The dialog carries the download URL set in showUpdateDialog. The
    // positive button opens that URL and closes the splash. Any other button moves on to the next
    // page after 750 ms (DELAY_MILLIS / 2).
    updateDialog = new ConfirmDialog(context,new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
          String url = updateDialog.getUrl();
          Intent intent = new Intent(Intent.ACTION_VIEW,
                  Uri.parse(url));
          startActivity(intent);
          finish();
        } else {
          handler.sendEmptyMessageDelayed(MSG_GO_HOME, DELAY_MILLIS / 2);
        }
      }
    });

    // An error or a bad head goes home at once; appupdate > 0 shows the dialog; any other value
    // goes home after 750 ms.
    checkAppUpdate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Fades are applied unless a splash has already routed once and the user is logged in.
    if(!hasLaunched || !AccountPrefs.isLoggedIn()) {
      SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
              android.R.anim.fade_out);
    }
  }

  private void initHandler() {
    // Bound to the main looper, so goToNextPage and the dialog run on the UI thread whichever
    // thread posts the message.
    handler = new Handler(getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        boolean retVal = false;

        switch (msg.what) {
          case MSG_GO_HOME:
            retVal = true;
            goToNextPage();
            break;

          case MSG_SHOW_UPDATE: {
            Bundle args = msg.getData();
            int updateType = args.getInt(KEY_TYPE);
            String url = args.getString(KEY_URL);
            String text = args.getString(KEY_MSG);
            showUpdateDialog(updateType, url, text);
          }break;

          default:
            break;
        }

        return retVal;
      }
    });
  }

  private void goToNextPage() {
    if(AccountPrefs.isLoggedIn()) {
      CommonUtils.startActivitySafely(this, new Intent(this, HomeActivity.class));

      if(!hasLaunched) {
        SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
      }
    } else {
      CommonUtils.startActivitySafely(this, new Intent(this, LoginActivity.class));
      SplashActivity.this.overridePendingTransition(android.R.anim.fade_in,
              android.R.anim.fade_out);
    }

    // Set before finish so a later splash in the same process skips the home fade for a logged-in
    // user.
    hasLaunched = true;
    finish();
  }

  private void checkAppUpdate() {
    RemoteApi.Params params = RequestBuilder.buildAppInfoParams();

    // retry(1) resubscribes once after a failure, so the request is tried at most twice before
    // onError; the work runs on the io scheduler and the results arrive on the main thread.
    requestSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
            .retry(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
              @Override
              public void onStart() {
              }

              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                // A failure that survives the retry skips the update check and moves on with no
                // delay.
                handler.sendEmptyMessage(MSG_GO_HOME);
              }

              @Override
              public void onNext(Object responseObj) {
                RemoteApi.Response response = (RemoteApi.Response) responseObj;
                handleResponse(response);
              }

              public void handleResponse(RemoteApi.Response response) {
                // A missing response or head, or a head that is not OK, counts as "no update" and
                // goes home immediately.
                if(response == null || response.head() == null || !response.head().isRetOK()) {
                  handler.sendEmptyMessage(MSG_GO_HOME);
                  return;
                }
                // For example, appupdate 2 shows a dialog that cannot be cancelled, 1 shows a
                // cancelable one, and 0 or less goes home after DELAY_MILLIS / 2.
                int updateType = response.body().get("appupdate").getAsInt();
                if(updateType > 0) {
                  Message msg = new Message();
                  Bundle bundle = new Bundle();
                  msg.what = MSG_SHOW_UPDATE;
                  bundle.putInt(KEY_TYPE,updateType);
                  bundle.putString(KEY_URL,response.body().get("downurl").getAsString());
                  bundle.putString(KEY_MSG,response.body().get("msg").getAsString());
                  msg.setData(bundle);
                  handler.sendMessage(msg);
                } else {
                  handler.sendEmptyMessageDelayed(MSG_GO_HOME, DELAY_MILLIS / 2);
                }
              }
            });
  }

  private void showUpdateDialog(int type,String url, String msg) {
        updateDialog.setTitle(R.string.find_new_version);
        updateDialog.setMessage(msg);
        updateDialog.setUrl(url);
    // Only type 2 turns cancelling off; every other type passed in leaves it on.
    if(type == 2)
        updateDialog.setCancelEnabled(false);
    else
        updateDialog.setCancelEnabled(true);
     updateDialog.show();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(handler != null) {
      // Drops a pending delayed MSG_GO_HOME so goToNextPage does not run after the activity is
      // destroyed.
      handler.removeMessages(MSG_GO_HOME);
    }
    // Unsubscribing stops any late response from posting to the handler.
    CommonUtils.unsubscribeSafely(requestSubscription);
    if(updateDialog != null) {
      updateDialog.dismiss();
    }
  }
}
