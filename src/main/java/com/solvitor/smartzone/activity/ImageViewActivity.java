/*
 * Shows one image full screen from a URL passed in the intent, with a title above it, and drops
 * that URL from the memory cache when the screen is destroyed. The activity is also the image
 * loader's listener, so the loader's callbacks set the view's zoom limit and scale type. While
 * loading, or after a failure, a small placeholder is centred and zoom is locked at 1. A loaded
 * bitmap is fitted to the view and can be zoomed up to MAX_ZOOM.
 */
package com.solvitor.smartzone.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.ui.TouchImageView;
import com.solvitor.smartzone.util.Navigator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener, ImageLoadingListener{
    private static final String LOG_TAG = "sz.ui";
    /**
     * Zoom limit that is used only once a real bitmap has arrived.
     */
    private static final float MAX_ZOOM = 3.0f;

    private View backButton;
    /**
     * Kept as a field so onDestroy evicts the same URL that initViews loaded.
     */
    private String imageUrl=null;

    @Override
    protected String getPageName() {
        return ImageViewActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);

        initData();
        initViews();
    }

    private void initData() {
    }

    private void initViews() {
        backButton = findViewById(R.id.nav_bar_back);

        String title=null;
        // Without an intent, the title and URL both stay null.
        if (getIntent()!=null) {
            title = getIntent().getStringExtra(Navigator.EXTRA_TITLE);
            imageUrl = getIntent().getStringExtra(Navigator.EXTRA_URL);
        }
        TextView titleView = (TextView)findViewById(R.id.tv_title);
        ImageView  image = (ImageView)findViewById(R.id.image_view);
        titleView.setText(title);
        // Passing this activity as the listener makes the loader call the onLoading callbacks
        // below for this view.
        ImageLoaderWrapper.displayImage(imageUrl, image, this, null);

        backButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoaderWrapper.removeFromMemoryCache(imageUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            finish();
        }
    }


    @Override
    public void onLoadingStarted(String imageUri, View view) {
        // Only a TouchImageView gets its zoom and scale changed; any other view is left as the
        // loader sets it.
        if (view instanceof TouchImageView) {
            TouchImageView imageView = (TouchImageView)view;
            imageView.setMaxZoom(1);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.ic_img_loading);
        }
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (view instanceof TouchImageView) {
            TouchImageView imageView = (TouchImageView)view;
            imageView.setMaxZoom(1);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.ic_img_error);
        }

    }

    @Override
    public void onLoadingComplete(String imageUri, View view,Bitmap bitmap) {
        if (view instanceof TouchImageView) {
            TouchImageView imageView = (TouchImageView)view;
            // A null bitmap leaves the loading placeholder and its zoom lock in place.
            if (bitmap != null) {
                imageView.setMaxZoom(MAX_ZOOM);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * A cancelled load leaves the view as onLoadingStarted set it.
     */
    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
