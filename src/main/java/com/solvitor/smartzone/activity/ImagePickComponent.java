/*
 * Lets the user pick an image from the system gallery and turns it into a size-limited JPEG for
 * the callback. pickImage launches the picker. The owner forwards the result, which is resolved to
 * a file path through the media store. loadPickedImage then decodes that file on an IO thread and
 * rewrites it to one fixed temp file in the public Downloads directory. The bitmap and that path
 * reach the callback on the main thread. While this runs, a WaitDialog is shown and the job is
 * kept in subscription, so a new pick or release unsubscribes the earlier one.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.image.FileUtils;
import com.solvitor.smartzone.ui.WaitDialog;
import com.solvitor.smartzone.util.AppInfo;
import com.solvitor.smartzone.util.BitmapUtils;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.DebugLog;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 用于从相册选取图片，并封装了流程。
 * Note:
 * 要在所属Activity的onActivityResult()方法中调用当前类的onActivityResult方法
 */
public class ImagePickComponent {
    private static final String TAG = "sz.img";

    /**
     * onActivityResult ignores every other request code, so the owning activity must not reuse 100
     * for another request.
     */
    public static final int REQUEST_PICK_IMAGE = 100;

    /**
     * Every processed image overwrites this same file, so a path delivered earlier now holds the
     * newest image.
     */
    private static final String TEMP_FILE_NAME = "image_tmp.jpg";

    private Context context;
    private Activity activity;
    private WaitDialog dialog;
    /**
     * The decode-and-save job currently running; it is replaced on each load and unsubscribed in
     * release.
     */
    private Subscription subscription;

    private Uri imageUri;
    private String imagePath;
    /**
     * May be null; each use of it is null-checked, so a null callback simply drops the results.
     */
    private PickCallback callback = null;

    /**
     * onPickCancelled fires when the picker cannot be started, or when decoding or saving fails or
     * the pipeline errors. A user cancel or an unresolved path does not call it.
     */
    public interface PickCallback {
        void onImageReady(Bitmap bitmap, String imgFile);
        void onPickCancelled();
    }

    public ImagePickComponent(Activity activity, PickCallback callback) {
        this.context = activity;
        this.activity = activity;
        this.callback = callback;

        dialog = new WaitDialog(context);
        imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                + File.separator + TEMP_FILE_NAME;
        imageUri = Uri.fromFile(new File(imagePath));
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);// 设置Action
        intent.setType("image/*");// 设置数据类型

        // startActivityForResultSafely returns false when the intent could not be started; the
        // caller is then told the pick was cancelled rather than left waiting.
        if(!CommonUtils.startActivityForResultSafely(activity, intent, REQUEST_PICK_IMAGE)) {
            Toast.makeText(context, R.string.pick_avatar_error, Toast.LENGTH_SHORT).show();
            if(callback != null) {
                callback.onPickCancelled();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A pick the user backs out of returns here silently, without calling onPickCancelled.
        if(Activity.RESULT_OK != resultCode) {
            return;
        }
        if(requestCode == REQUEST_PICK_IMAGE && data != null) {
            Uri uri = data.getData();
            // Asks the media store for the DATA column, which holds the file path behind the
            // returned content URI.
            String[] proj = {MediaStore.Images.Media.DATA};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, proj, null, null, null);

                // Only the first row is read; an empty or null cursor shows the error toast
                // instead.
                if(cursor != null && cursor.getCount() >= 0 && cursor.moveToFirst()) {
                    String imgFile = cursor.getString(0);
                    loadPickedImage(imgFile);
                } else {
                    Toast.makeText(context, R.string.pick_picture_error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                DebugLog.debug(TAG, "ImagePickComponent: pick picture error: ", e);
                Toast.makeText(context, R.string.pick_picture_error, Toast.LENGTH_SHORT).show();
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Call when the owner goes away; unsubscribing stops a pending bitmap from being delivered,
     * and dismiss closes the dialog if it is still showing.
     */
    public void release() {
        context = null;
        activity = null;
        CommonUtils.unsubscribeSafely(subscription);
        dialog.dismiss();
    }

    /**
     * Checks that the resolved file exists before starting background work; a missing file only
     * shows a toast.
     */
    private void loadPickedImage(String imgFile) {
        DebugLog.debug(TAG, "ImagePickComponent: imgFile=" + imgFile);
        if(!FileUtils.exists(imgFile)) {
            Toast.makeText(context, R.string.pick_picture_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops any earlier job so only the latest pick reaches the callback.
        CommonUtils.unsubscribeSafely(subscription);
        Observable<String> obs = Observable.just(imgFile);
        subscription = obs.map(new Func1<String, Bitmap>() {
            @Override
            public Bitmap call(String imgFile) {
                return decodeAndSave(imgFile);
            }

            public Bitmap decodeAndSave(String imgFile) {
                // Decodes within AppInfo.IMAGE_MAX_SIZE; a null result means the file could not be
                // decoded.
                Bitmap bitmap = BitmapUtils.loadBitmapWithLimit(imgFile, AppInfo.IMAGE_MAX_SIZE);
                if(bitmap != null) {
                    boolean saved = BitmapUtils.saveBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, imagePath);
                    // If the JPEG could not be written, the bitmap is recycled and null is
                    // returned. The callback therefore never receives a bitmap without a matching
                    // file at imagePath.
                    if(!saved) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
                return bitmap;
            }
        }).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Bitmap>() {
                @Override
                public void onStart() {
                    // onStart runs on the subscribing thread before the work is scheduled, so the
                    // dialog appears at once.
                    dialog.show();
                }

                @Override
                public void onNext(Bitmap bitmap) {
                    deliverBitmap(bitmap);
                }

                @Override
                public void onCompleted() {
                    // Dismissal happens after onNext has delivered the bitmap; onError dismisses
                    // it on the failure path.
                    dialog.dismiss();
                }

                @Override
                public void onError(Throwable e) {
                    dialog.dismiss();
                    DebugLog.debug(TAG, "ImagePickComponent: postProcessImage error: ", e);
                    Toast.makeText(context, R.string.process_picture_error, Toast.LENGTH_SHORT).show();
                    if(callback != null) {
                        callback.onPickCancelled();
                    }
                }

                // A null bitmap means decoding or saving failed, and it is reported as a
                // cancellation.
                public void deliverBitmap(Bitmap bitmap) {
                    if(callback != null) {
                        if(bitmap != null) {
                            callback.onImageReady(bitmap, imagePath);
                        } else {
                            callback.onPickCancelled();
                        }
                    }
                }
            });
    }
}
