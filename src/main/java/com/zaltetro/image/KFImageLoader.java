/*
 * Displays images from URLs and caches each download as a file in the app cache directory, named
 * after the URL's hash. A cached file is decoded straight onto the view. Otherwise a two-thread
 * pool downloads the file, and the main-thread handler sets it on the view afterward. The view's
 * tag holds the last URL requested for it, so a late download only lands if the view still wants
 * that URL.
 */
package com.zaltetro.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zaltetro.lib.utils.KFFileUtils;
import com.zaltetro.lib.utils.KFLog;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片：下载一次存入缓存文件，之后从缓存显示
 */
public class KFImageLoader {

	private static KFImageLoader s_imageLoader;

	private File m_cacheDir;

	private ExecutorService m_executor = Executors.newFixedThreadPool(2);

	private Handler m_handler = new Handler(Looper.getMainLooper());

	private KFImageLoader(Context context) {
		m_cacheDir = new File(context.getCacheDir(), "zaltetro_images");
	}

	public static synchronized KFImageLoader getInstance(Context context) {
		if (s_imageLoader == null) {
			s_imageLoader = new KFImageLoader(context);
		}
		return s_imageLoader;
	}

	// url对应的缓存文件
	public File getImageFile(String url) {
		// The name is the hex form of String.hashCode, so the same URL always maps to the same
		// file.
		return new File(m_cacheDir, Integer.toHexString(url.hashCode()));
	}

	public void DisplayImage(final String url, final ImageView imageView, boolean isLoadOnlyFromCache) {
		if (url == null || url.trim().length() == 0) {
			return;
		}
		final File file = getImageFile(url);
		// The tag must be set before the early return and the background work, so the check in the
		// posted runnable sees the newest URL.
		imageView.setTag(url);
		if (file.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			return;
		}
		m_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					KFFileUtils.download(url, file);
				} catch (Exception e) {
					KFLog.d("download image failed:" + url + " " + e);
					return;
				}
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						// 列表项已被复用显示其它图片时不再设置
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
						}
					}
				});
			}
		});
	}
}
