/*
 * Shows short toasts and a result alert whose handle is kept in a static field; only the latest
 * alert is remembered, so dismissDialog closes that one and earlier ones stay open.
 */
package com.torvotro.medicineAssistant.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

/**
 * QQ登录用的提示
 */
public class Util {
	private static Dialog dialog;

	public static void showResultDialog(Context ctx, String msg, String title) {
		dialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton("确定", null).show();
	}

	public static void toastMessage(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/** 关闭showResultDialog打开的对话框，没有时什么也不做 */
	public static void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
