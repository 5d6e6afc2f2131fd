// Stand-in for iFlytek MSC (dictation dialog): a text field in place of the microphone, sent as one final result.
package com.iflytek.cloud.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;

public class RecognizerDialog {
	private final Context context;
	private RecognizerDialogListener listener;

	/**
	 * initListener is ignored and never called, unlike iFlytek, which reports the engine's init
	 * result to it.
	 */
	public RecognizerDialog(Context context, InitListener initListener) {
		this.context = context;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context).setTitle("请输入您要说的话").setView(input)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String json = "{\"sn\":1,\"ls\":true,\"ws\":[{\"cw\":[{\"w\":" + JSON.toJSONString(input.getText().toString()) + "}]}]}";
						listener.onResult(new RecognizerResult(json), true);
					}
				}).show();
	}
}
