package com.solvitor.smartzone.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 生成image drawable://，assets://，content://，file://地址格式的String
 */
public class ImageUri
{
	// ResourceImageDownloader.java
	public static final String DRAWABLE_TYPE = "drawable";
	public static final String ASSETS_TYPE = "assets";

	public static String buildUri(String prefix, String packageName, String name){
		StringBuilder builder = new StringBuilder();
		builder.append(prefix);
		builder.append("://");
		builder.append(packageName);
		builder.append("+");
		builder.append(name);
		return builder.toString();
	}

	public static String buildResourceUri(Context context, String prefix, String packageName, int resId){
		StringBuilder builder = new StringBuilder();
		builder.append(prefix);
		builder.append("://");
		builder.append(packageName);
		builder.append("+");
		// The name is whatever Resources.getResourceName returns, of the form package:type/entry.
		// A failed lookup appends the text null.
		builder.append(ResourceLookup.getResourceName(context, resId, packageName));
		return builder.toString();
	}

	public static String buildFileUri(String filePath){
		StringBuilder builder = new StringBuilder();
		builder.append("file://");
		builder.append(filePath);
		return builder.toString();
	}


	/** Returns a copied drawable, used for memory leaks avoid */
	public static Drawable copyDrawable(Context context, Drawable orig) {
	    Drawable.ConstantState constantState;
	    Drawable res = orig;
	    if (orig != null) {
	        constantState = orig.getConstantState();
	        if (constantState != null) {
	           // mutate gives the copy its own state, so changing the copy leaves orig as it was.
	           // Without a constant state, orig itself is returned.
	           res = constantState.newDrawable(context.getResources()).mutate();
	        }
	    }
	    return res;
	}
}
