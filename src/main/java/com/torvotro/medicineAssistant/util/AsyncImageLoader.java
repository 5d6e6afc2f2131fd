package com.torvotro.medicineAssistant.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络图片异步加载，带内存缓存
 */
public class AsyncImageLoader {
	/**
	 * The cache belongs to this instance only. Soft references may be cleared under memory
	 * pressure, and the image is then downloaded again.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 有缓存时直接返回缓存图片；否则返回null，在后台下载，完成后在UI线程回调imageLoaded
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback) {
		SoftReference<Drawable> ref = imageCache.get(imageUrl);
		if (ref != null && ref.get() != null) {
			return callback.returnImageLoaded(ref.get());
		}
		// Each uncached call starts its own thread, so repeated calls before a download finishes
		// each download again.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(imageUrl).openStream();
					final Drawable drawable = Drawable.createFromStream(in, imageUrl);
					in.close();
					// An undecodable stream is dropped without a callback.
					if (drawable == null) return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The cache is filled on the main thread just before the callback.
							imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
							callback.imageLoaded(drawable);
						}
					});
				} catch (Exception e) {
					// Failures are only logged, and imageLoaded is never called.
					Log.e("AsyncImageLoader", imageUrl + " " + e.toString());
				}
			}
		}.start();
		return null;
	}

	public interface ImageCallback {
		/** 设置图片为下载好的图片 */
		void imageLoaded(Drawable imageDrawable);

		/** 返回缓存图片 */
		Drawable returnImageLoaded(Drawable imageDrawable);
	}
}
