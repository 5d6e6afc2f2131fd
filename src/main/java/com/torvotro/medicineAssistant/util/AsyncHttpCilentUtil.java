package com.torvotro.medicineAssistant.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * 全局共用的AsyncHttpClient，服务器靠会话Cookie识别用户。
 * CustomHttpClient等同步请求也用它的getHttpClient()和getHttpContext()，因此共享同一份Cookie。
 */
public class AsyncHttpCilentUtil {
	private static AsyncHttpClient client;

	/**
	 * 让Cookie保存在应用的SharedPreferences里，重启后仍然有效
	 */
	public static synchronized void setParamContext(Context ctx) {
		// Replaces the cookie store of the shared client. Call it before the first request, or
		// cookies set earlier stay only in memory.
		getInstance().setCookieStore(new PersistentCookieStore(ctx));
	}

	/**
	 * 未调用setParamContext时，Cookie只保存在内存中
	 */
	public static synchronized AsyncHttpClient getInstance() {
		// Created lazily, with one instance per process.
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}
}
