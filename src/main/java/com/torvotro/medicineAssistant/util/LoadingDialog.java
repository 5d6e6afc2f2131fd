package com.torvotro.medicineAssistant.util;

import android.app.Dialog;
import android.content.Context;

import com.torvotro.medicineAssistant.R;

/**
 * 加载中对话框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		setContentView(R.layout.custom_loadingdialog);
		// A touch outside does not dismiss it, but it stays cancelable.
		setCanceledOnTouchOutside(false);
	}
}
