package com.torvotro.medicineAssistant.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 表情转换：assets/emoji每行"表情图片名,表情代码"，如"emoji_1,[微笑]"
 */
public class FaceConversionUtil {
	private static FaceConversionUtil instance;
	/** 表情代码 -> drawable名 */
	private Map<String, String> emojiMap = new HashMap<String, String>();

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/** 将表情map装进内存（只读一次） */
	public synchronized void getFileText(Context ctx) {
		// Loads only once. If reading fails the map stays empty, and the next call tries again.
		if (!emojiMap.isEmpty()) return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open("emoji"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int comma = line.indexOf(',');
				// Lines with no comma, or starting with one, are skipped. The code is everything
				// after the first comma, and later duplicates overwrite earlier ones.
				if (comma > 0) {
					emojiMap.put(line.substring(comma + 1).trim(), line.substring(0, comma).trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e("FaceConversionUtil", e.toString());
		}
	}

	/** 替换表情代码为表情图片 */
	public SpannableString getExpressionString(Context ctx, String text) {
		// getFileText must have run first, or the text comes back with no images.
		SpannableString spannable = new SpannableString(text);
		// Example: 20 sp at density 2 with font scale 1 gives 40 px square icons.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, ctx.getResources().getDisplayMetrics());
		for (Map.Entry<String, String> entry : emojiMap.entrySet()) {
			String code = entry.getKey();
			int start = text.indexOf(code);
			if (start < 0) continue;
			int resId = ctx.getResources().getIdentifier(entry.getValue(), "drawable", ctx.getPackageName());
			// A code whose drawable name does not exist stays as plain text.
			if (resId == 0) continue;
			// Marks every occurrence, resuming the search after each match, so matches never
			// overlap.
			for (; start >= 0; start = text.indexOf(code, start + code.length())) {
				Drawable drawable = ctx.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + code.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
