/*
 * Decodes a downscaled copy of an image file for use as a thumbnail.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class KFImageUtils {

	// 缩略图的最大边长
	private static final int THUMBNAIL_SIZE = 120;

	public static Bitmap loadImgThumbnail(String path, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The first pass read only the size. For example, a 1000x600 image gives 1000/120 = 8,
		// about 125 pixels wide; images under 240 pixels keep sample size 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
