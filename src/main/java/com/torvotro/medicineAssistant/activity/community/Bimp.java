package com.torvotro.medicineAssistant.activity.community;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 待发送的图片及图片缩放
 */
public class Bimp {
	/**
	 * Static list shared by every screen that uses it.
	 */
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	/**
	 * 压缩图片用于上传：长边不超过1000像素
	 */
	public static Bitmap revisionImageSize(String path) throws IOException {
		if (!new File(path).canRead()) {
			throw new FileNotFoundException(path);
		}
		return decode(path, 1000);
	}

	/**
	 * Decodes the file with a power-of-two sample size so that its longer side is at most max.
	 */
	static Bitmap decode(String path, int max) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the bounds and allocates no pixels.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Integer division. Example: 4000x3000 with max 1000 gives 4000, 2000 and then 1000, which
		// is not above max, so sample is 4 and the result is about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sample > max) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
