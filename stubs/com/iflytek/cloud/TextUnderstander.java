// Stand-in for iFlytek MSC (text understanding): answers every text as small talk that repeats it.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

public class TextUnderstander {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;

	/**
	 * The init listener is never called here, while iFlytek reports the init result to it.
	 */
	public static TextUnderstander createTextUnderstander(Context context, InitListener listener) {
		return new TextUnderstander();
	}

	public int understandText(String text, final TextUnderstanderListener listener) {
		final String answer = "您说的是“" + text + "”，我记下了，有需要随时叫我。";
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				listener.onResult(new UnderstanderResult("{\"rc\":0,\"service\":\"chat\",\"answer\":{\"text\":" + JSON.toJSONString(answer) + "}}"));
			}
		};
		handler.post(pending);
		return ErrorCode.SUCCESS;
	}

	public boolean isUnderstanding() {
		return pending != null;
	}

	public void cancel() {
		handler.removeCallbacks(pending);
		pending = null;
	}

	public void destroy() {
		cancel();
	}
}
