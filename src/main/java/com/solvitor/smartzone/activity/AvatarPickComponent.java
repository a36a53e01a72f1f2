/*
 * Runs the avatar-picking flow. A two-item dialog chooses camera or gallery, the chosen image is
 * sent to CropImageActivity for a square crop, and the crop's file path goes to
 * PickResultListener.onImageCropped. The host activity must forward its onActivityResult calls
 * here, because each step starts the next through its request code. Launch failures show a toast
 * and call onPickFailed.
 */
package com.solvitor.smartzone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ui.ActionMenuDialog;
import com.solvitor.smartzone.util.CommonUtils;
import com.solvitor.smartzone.util.Navigator;

import java.io.File;

public class AvatarPickComponent implements ActionMenuDialog.ActionMenuListener {

    public interface PickResultListener {
        void onPickFailed();
        void onImageCropped(String filepath);
    };

    /**
     * Request codes the host passes back through onActivityResult; camera results arrive under
     * Navigator.REQUEST_CAPTURE_IMAGE instead.
     */
    public static final int REQUEST_PICK_IMAGE = 100;
    public static final int REQUEST_CROP_IMAGE = 101;

    private static final String TAG = "AvatarPickComponent";
    private static final String TMP_FILE_NAME = "avatar_tmp.jpg";
    private static final String CAMERA_FILE_NAME = "avatar_camera.jpg";

    private Context context;
    private Activity activity;
    private PickResultListener listener = null;
    private ActionMenuDialog pickerMenu;
    private String tmpFilePath;
    private String cameraFilePath;

    private Uri tmpUri;

    public AvatarPickComponent(Activity activity, PickResultListener listener) {
        context = activity;
        this.activity = activity;
        this.listener = listener;
        pickerMenu = new ActionMenuDialog(activity);
        pickerMenu.setMenuItems(new int[] {R.string.from_camera, R.string.from_picture}, this);
        // Both paths are in the public Downloads directory with fixed names, so each pick
        // overwrites the previous camera and crop files.
        tmpFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ File.separator+TMP_FILE_NAME;
        cameraFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator+CAMERA_FILE_NAME;

        tmpUri = Uri.fromFile(new File(tmpFilePath));
    }

    public void show() {
        pickerMenu.show();
    }

    public void dismiss() {
        pickerMenu.dismiss();
    }

    /**
     * A gallery or crop result other than RESULT_OK ends silently without calling onPickFailed;
     * only an OK pick with null data counts as a failure.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_PICK_IMAGE) {
            if(Activity.RESULT_OK == resultCode) {
                if (data != null) {
                    cropImage(data.getData());

                } else {
                    Toast.makeText(context, R.string.pick_avatar_error, Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onPickFailed();
                    }
                }
            }
        } else if(requestCode == REQUEST_CROP_IMAGE) {
            Log.d(TAG, "REQUEST_CODE_PICK_FROM_CUT ... ...  ");
            Log.d(TAG, "mCutFile: "+tmpFilePath);
            // The listener always receives the same fixed tmpFilePath, so a later crop replaces
            // the file it points to.
            if(Activity.RESULT_OK == resultCode && listener != null) {
                listener.onImageCropped(tmpFilePath);
            }
        } else if(Navigator.REQUEST_CAPTURE_IMAGE == requestCode) {
            // photo written to cameraFilePath by Navigator.captureImage
            if(resultCode == Activity.RESULT_OK) {
                                cropImage(Uri.fromFile(new File(cameraFilePath)));
                            }
        }
    }

    /**
     * Must be the last call on this object, because later menu clicks or results would use the
     * nulled activity and context.
     */
    public void release() {
        context = null;
        activity = null;
        pickerMenu.dismiss();
    }

    @Override
    public void onMenuItemClick(int itemId, ActionMenuDialog menu) {
        if(R.string.from_picture == itemId) {
            pickFromGallery();
        } else if(R.string.from_camera == itemId) {
            // The camera result comes back under Navigator's request code and is then cropped from
            // cameraFilePath.
            Navigator.captureImage(activity, cameraFilePath);
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if(!CommonUtils.startActivityForResultSafely(activity, intent, REQUEST_PICK_IMAGE)) {
            Toast.makeText(context, R.string.pick_avatar_error, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onPickFailed();
            }
        }
    }

    /**
     * Requests a 1:1 crop scaled to 256 by 256 pixels, written to tmpFilePath, with the result
     * returning under REQUEST_CROP_IMAGE.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent(context, CropImageActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);                        // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);                      // 输出图片大小
        intent.putExtra("outputY", 256);
        intent.putExtra("output", tmpFilePath);

        intent.putExtra("limit_size", true);
        if(!CommonUtils.startActivityForResultSafely(activity, intent, REQUEST_CROP_IMAGE)) {
            Toast.makeText(context, R.string.crop_avatar_error, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                listener.onPickFailed();
            }
        }
    }
}
