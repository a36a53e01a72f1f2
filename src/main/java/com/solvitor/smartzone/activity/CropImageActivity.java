/*
 * Loads the image at the intent's data uri, shows it in a CropImageView, and writes the confirmed
 * crop to a file. onCreate reads the output extras and applies a ratio only when both aspect
 * extras are positive. It then loads the bitmap, and finishes with a toast if decoding fails.
 * Rotate turns the bitmap by 90 degrees, which resets the crop rectangle. Confirm crops at the
 * bitmap's own resolution, scales the result if an output size was given, and saves it.
 */
package com.solvitor.smartzone.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.third.cropper.CropImageView;
import com.solvitor.smartzone.util.BitmapUtils;
import com.solvitor.smartzone.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片页面
 * Crops the image given as the intent data. Extras: aspectX/aspectY fix the crop ratio, the crop
 * is saved scaled to outputX x outputY as a JPEG at the path "output", and limit_size decodes a
 * large source at reduced size. Answers RESULT_OK once the file is written.
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CropImageActivity.class.getSimpleName();

    /**
     * With limit_size, the source is decoded at no more than this many pixels on its longer side.
     */
    private static final int IMAGE_LIMIT = 1024;

    private View backButton;
    private View rotateButton;
    private View confirmButton;
    private CropImageView cropView;

    /**
     * These are 0 when the extra is absent, and then the crop is saved at its own size.
     */
    private int outputX;
    private int outputY;
    private String outputPath;

    @Override
    protected String getPageName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Intent intent = getIntent();
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        outputPath = intent.getStringExtra("output");

        backButton = findViewById(R.id.nav_bar_back);
        rotateButton = findViewById(R.id.btn_rotate);
        confirmButton = findViewById(R.id.btn_confirm);
        cropView = (CropImageView) findViewById(R.id.image_view);

        backButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        if (aspectX > 0 && aspectY > 0) {
            // The ratio is set before it is fixed. Both calls reset the crop rectangle, which
            // waits for layout while the view has no size yet.
            cropView.setAspectRatio(aspectX, aspectY);
            cropView.setFixedAspectRatio(true);
        }

        Bitmap bitmap = loadImage(intent.getData(), intent.getBooleanExtra("limit_size", false));
        if (bitmap == null) {
            Toast.makeText(this, R.string.crop_avatar_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cropView.setImageBitmap(bitmap);
    }

    /**
     * Reads a content:// or file:// uri. Returns null if it can't be read or decoded.
     */
    private Bitmap loadImage(Uri uri, boolean limitSize) {
        // An inSampleSize of 1 decodes at full size; it is raised only when limitSize is set.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (limitSize) {
            options.inJustDecodeBounds = true;
            // This first pass only fills outWidth and outHeight. decode closes each stream it
            // opens, so the real decode below opens the uri again.
            decode(uri, options);
            // Doubles the sample size until the longer side fits. A 4000 x 3000 image goes through
            // 1, 2 and 4, and is decoded at about 1000 x 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > IMAGE_LIMIT) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        return decode(uri, options);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) {
        InputStream is = null;
        try {
            is = getContentResolver().openInputStream(uri);
            // decodeStream gives null for data it cannot decode, and open errors land in the
            // catch, so both cases give null.
            return BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            DebugLog.debug(TAG, "decode error: ", e);
            return null;
        } finally {
            // Closing runs on both paths, and a failure to close is ignored because the result is
            // already decided.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(rotateButton)) {
            cropView.rotateImage(90);
        } else if (v.equals(confirmButton)) {
            saveCroppedImage();
        }
    }

    private void saveCroppedImage() {
        Bitmap cropped = cropView.getCroppedImage();
        if (outputX > 0 && outputY > 0) {
            // Scales to exactly outputX x outputY whatever the crop's shape, so the picture is
            // undistorted only when the crop ratio matches.
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        if (BitmapUtils.saveBitmapToFile(cropped, Bitmap.CompressFormat.JPEG, outputPath)) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.crop_avatar_error, Toast.LENGTH_SHORT).show();
        }
    }
}
