/*
 * Two loading listeners for the image loader that paint an ImageView through each load: a loading
 * placeholder while the load runs, an error picture when it fails, and the bitmap when it
 * succeeds. Placeholders are centred without being scaled up, while a loaded bitmap is cropped to
 * fill the view. TagImageListener also keeps the uri of the shown bitmap in the view's tag, and
 * PlainImageListener leaves the tag alone.
 */
package com.solvitor.smartzone.image;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.solvitor.smartzone.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageListeners {
    /**
     * After a failure the tag is null, and after a success it holds the uri. A start or cancel
     * leaves the earlier tag in place, so the tag can name a picture the view no longer shows.
     */
    public static class TagImageListener implements  ImageLoadingListener {
        public TagImageListener(){}
    	
    	@Override
    	public void onLoadingStarted(String imageUri, View view) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			imageView.setScaleType(ScaleType.CENTER_INSIDE);
    			imageView.setImageResource(R.drawable.ic_img_loading);
    		}
    	}
    	
    	@Override
    	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			imageView.setScaleType(ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.ic_img_error);
                imageView.setTag(null);
    		}
    	}
    	
    	@Override
    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			// A null bitmap leaves the loading placeholder and the old tag as they were.
    			if( loadedImage != null ){
    			    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
                    imageView.setTag(imageUri);
    			}
    		}
    	}
    	
    	/**
    	 * Nothing is reset here, so a cancelled view keeps showing the loading placeholder.
    	 */
    	@Override
    	public void onLoadingCancelled(String imageUri, View view) {
    		
    	}
    }
    
    public static class PlainImageListener implements ImageLoadingListener{
    	@Override
    	public void onLoadingStarted(String imageUri, View view) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			imageView.setScaleType(ScaleType.CENTER_INSIDE);
    			imageView.setImageResource(R.drawable.ic_img_loading);
    		}
    	}
    	
    	@Override
    	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			imageView.setScaleType(ScaleType.CENTER_INSIDE);
                imageView.setImageResource(R.drawable.ic_img_error);
    		}
    	}
    	
    	@Override
    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    		if( view instanceof ImageView ){
    			ImageView imageView = (ImageView)view;
    			if( loadedImage != null ){
    			    imageView.setScaleType(ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(loadedImage);
    			}
    		}
    	}
    	
    	@Override
    	public void onLoadingCancelled(String imageUri, View view) {
    		
    	}
    }
}
