/*
 * Debug screen with two buttons that share one subscription. The first button encodes a fixed text
 * into a QR code bitmap with ZXing and shows it in the image view. The second sends a login
 * request built from the stored account and session and logs the response. Each button cancels
 * whatever subscription the other started before it starts its own, and onDestroy unsubscribes
 * whatever is still running.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.data.AccountPrefs;
import com.solvitor.smartzone.network.RemoteApi;
import com.solvitor.smartzone.network.RequestBuilder;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DateUtil;
import com.solvitor.smartzone.util.DebugLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TestActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "test";

  /**
   * Holds whichever of the two operations was started last; onDestroy checks isUnsubscribed before
   * unsubscribing.
   */
  private Subscription requestSubscription;

  private View btnTest1;
  private View btnTest2;
  private ImageView qrCodeImage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test);
    btnTest1 = findViewById(R.id.btn_test1);
    btnTest2 = findViewById(R.id.btn_test2);
    qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code);
    btnTest1.setOnClickListener(this);
    btnTest2.setOnClickListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if(requestSubscription != null && !requestSubscription.isUnsubscribed()) {
      requestSubscription.unsubscribe();
    }
  }

  @Override
  public void onClick(View v) {
    if(v.equals(btnTest1)) {
      generateQrCode();

    } else if(v.equals(btnTest2)) {
      sendTestRequest();
    }
  }

  private void generateQrCode() {
    CommonUtils.unsubscribeSafely(requestSubscription);
    // No subscribeOn is set, so the encoding and the display both run synchronously on the calling
    // main thread during subscribe.
    requestSubscription = Observable.just("8E854879011610101108502F6E9C54A9909B6C01A8325C3DA893DF")
            .map(new Func1() {
              @Override
              public Object call(Object o) {
                String text = (String)o;
                return toBitmap(text);
              }

              // Returns null when encoding throws; the exception is only printed, so the
              // subscriber then receives a null bitmap.
              public Bitmap toBitmap(String text) {
                Bitmap bm = null;
                int sizeWidth = 200;
                int sizeHeight = 200;

                try {
                  QRCodeWriter writer = new QRCodeWriter();
                  // Asks for a 200 x 200 matrix, then reads the actual width and height back from
                  // the matrix instead of assuming them.
                  BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE,
                          sizeWidth, sizeHeight);

                  int width = matrix.getWidth();
                  int height = matrix.getHeight();

                  int totalSize = width * height;
                  int[] pixels = new int[totalSize];
                  int offset;
                  // Fills the array in row-major order, index = y * width + x; for example y = 2,
                  // x = 5 and width 200 give index 405. Set modules become black and clear ones
                  // white.
                  for (int y = 0; y < height; y++) {
                    offset = y * width;
                    for (int x = 0; x < width; x++) {
                      pixels[offset + x] = matrix.get(x, y) ?
                              Color.BLACK : Color.WHITE;
                    }
                  }
                  // RGB_565 has no alpha channel and uses 2 bytes per pixel, which is enough for
                  // two opaque colours.
                  bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                  bm.setPixels(pixels, 0, sizeWidth, 0, 0, width, height);

                } catch (Exception e) {
                  e.printStackTrace();
                }
                return bm;
              }
            })
            .subscribe(new Subscriber() {
              @Override
              public void onStart() {
                // Clears the previous image before a new result arrives.
                qrCodeImage.setImageBitmap(null);
              }

              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
              }

              @Override
              public void onNext(Object o) {
                // A null bitmap from a failed encode leaves the view empty.
                showBitmap((Bitmap)o);
              }

              public void showBitmap(Bitmap bitmap) {
                qrCodeImage.setImageBitmap(bitmap);
              }
            });
  }

  private void sendTestRequest() {
    CommonUtils.unsubscribeSafely(requestSubscription);

    final String username = AccountPrefs.getAccount();
    final String sessionId = AccountPrefs.getSession(this, username);
    DateUtil.formatDateKey(System.currentTimeMillis());
    DateUtil.weekAgoDateKey();

    // Login parameters come from the session that is stored for the current account.
    RemoteApi.Params params = RequestBuilder.buildLoginParams(sessionId, username, "123456");

    // Unlike the splash request, there is no retry here, so one failure goes straight to onError.
    requestSubscription = ZoneApp.getInstance().getRemoteApi().postRequest(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber() {
              @Override
              public void onStart() {
                DebugLog.debug(TAG, "onStart: test2");
              }

              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                // Errors are only logged; the screen does not change.
                DebugLog.debug(TAG, "Error: ", e);
              }

              @Override
              public void onNext(Object responseObj) {
                RemoteApi.Response response = (RemoteApi.Response) responseObj;
                handleResponse(response);
              }

              public void handleResponse(RemoteApi.Response response) {
                if(response != null) {
                  // Only a non-null response is logged, through its toString.
                  DebugLog.debug(TAG, "response: " + response.toString());
                }
              }
            });
  }
}
