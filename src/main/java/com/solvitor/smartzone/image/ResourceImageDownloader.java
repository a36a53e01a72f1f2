package com.solvitor.smartzone.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.InputStream;

/**
 * Resource image downloader which provides support for content specified like
 * "drawable://"
 */
public class ResourceImageDownloader extends BaseImageDownloader {
    public ResourceImageDownloader(Context context) {
        super(context);
    }
    /**
     * The timeouts go to the base downloader for its network reads.
     */
    public ResourceImageDownloader(Context context, int connectTimeout,int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
        String packageAndName = Scheme.DRAWABLE.crop(imageUri);
        if( packageAndName == null ){
            return super.getStreamFromDrawable(imageUri, extra);
        }
        
        //packageName+drawableName
        int i = packageAndName.indexOf('+');
        if( i > -1 ){
            try{
                String packageName = packageAndName.substring(0, i);
                String drawableName = packageAndName.substring(i + 1, packageAndName.length());
                
                //get special package resource
                PackageManager pm = context.getPackageManager();
                // This throws when the package is not installed, and the catch below handles it.
                Resources resources = pm.getResourcesForApplication(packageName);
                // getIdentifier returns 0 for an unknown name, and openRawResource then throws,
                // which the catch turns into the base fallback.
                int id = resources.getIdentifier(drawableName, "drawable", packageName);
                
                return resources.openRawResource(id);
            }catch(Exception e){
                e.printStackTrace();
                return super.getStreamFromDrawable(imageUri, extra);
            }
        }else{
            return super.getStreamFromDrawable(imageUri, extra);
        }
    }
}
