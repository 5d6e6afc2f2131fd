/*
 * Lazily created singleton that turns a Bitmap into an in-memory JPEG InputStream for upload code.
 */
package com.torvotro.medicineAssistant.util;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PicFormatUtil {
	private static PicFormatUtil instance;

	public static synchronized PicFormatUtil getInstance() {
		if (instance == null) {
			instance = new PicFormatUtil();
		}
		return instance;
	}

	/** 把图片压缩成JPEG流，供上传 */
	public InputStream Bitmap2InputStream(Bitmap bm) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 out of 100; the compressed bytes stay in memory, and the returned stream
		// reads a copy of them.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}
}
