package com.torvotro.medicineAssistant.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
	/** 本地保存图片的目录 */
	public static String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/medicineAssistant/";

	/**
	 * 读取assets中的头像，如"avatar/a1.png"；读不到时返回null
	 */
	public static Drawable getAvatarFile(Context ctx, String path) {
		try {
			InputStream in = ctx.getAssets().open(path);
			Drawable drawable = new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeStream(in));
			in.close();
			return drawable;
		} catch (IOException e) {
			// Missing assets are logged and reported as null.
			Log.e("FileUtil", path + " " + e.toString());
			return null;
		}
	}
}
