/*
 * Reports whether the stored Context sees a connected active network, and shows a one-button alert
 * for the offline case; callers check first, then show the tips.
 */
package com.torvotro.medicineAssistant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWork {
	private Context context;

	public NetWork(Context context) {
		this.context = context;
	}

	/** 是否有已连接的网络 */
	public boolean CheckNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Null means there is no active network at all, which also counts as offline.
		return info != null && info.isConnected();
	}

	public void showNoNetworkTips(Context ctx) {
		new AlertDialog.Builder(ctx).setTitle("没有可用的网络").setMessage("当前网络不可用，请检查网络设置后重试").setPositiveButton("确定", null).show();
	}
}
