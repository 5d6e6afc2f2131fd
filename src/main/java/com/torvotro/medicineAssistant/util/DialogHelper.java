/*
 * Builds and shows AlertDialogs. Each public method first turns its title, message and button
 * labels into text with parseCharSequence: a String is used as it is, an Integer is looked up as a
 * string resource id, and anything else becomes empty. It then gets a builder from createDialog,
 * which leaves out an empty title or message and makes the dialog non-cancelable, adds the buttons
 * and shows the dialog at once.
 */
package com.torvotro.medicineAssistant.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.view.View;

/**
 * Dialog辅助类
 * 
 */
public class DialogHelper {

	/**
	 * 提示对话框（仅确定按钮）
	 * 
	 * @param ctx
	 * @param title
	 * @param message
	 * @param okText
	 * @param oklistener
	 */
	public static void Alert(Context ctx, Object title, Object message,
			Object okText, OnClickListener oklistener) {
		CharSequence _title = parseCharSequence(ctx, title);
		CharSequence _message = parseCharSequence(ctx, message);
		CharSequence _okText = parseCharSequence(ctx, okText);
		// Alert offers only one positive button, and the dialog is non-cancelable, so tapping that
		// button is the way it closes.
		AlertDialog.Builder builder = createDialog(ctx, _title, _message);
		builder.setPositiveButton(_okText, oklistener);
		builder.create().show();
	}

	/**
	 * 确认对话框
	 * 
	 * @param ctx
	 * @param title
	 * @param message
	 * @param okText
	 * @param oklistener
	 * @param cancelText
	 * @param cancelListener
	 */
	public static void Confirm(Context ctx, Object title, Object message,
			Object okText, OnClickListener oklistener, Object cancelText,
			OnClickListener cancelListener) {

		CharSequence _title = parseCharSequence(ctx, title);
		CharSequence _message = parseCharSequence(ctx, message);
		CharSequence _okText = parseCharSequence(ctx, okText);
		CharSequence _cancelText = parseCharSequence(ctx, cancelText);

		AlertDialog.Builder builder = createDialog(ctx, _title, _message);
		builder.setPositiveButton(_okText, oklistener);
		builder.setNegativeButton(_cancelText, cancelListener);
		builder.create().show();
	}

	/**
	 * Input Dialog
	 * 
	 * @param ctx
	 * @param title
	 * @param okText
	 * @param oklistener
	 * @param cancelText
	 * @param cancelListener
	 * @param view
	 *            这里是View(Layout)类型
	 */
	public static void InputDialog(Context ctx, Object title, Object okText,
			OnClickListener oklistener, Object cancelText,
			OnClickListener cancelListener, View view) {

		CharSequence _title = parseCharSequence(ctx, title);
		CharSequence _okText = parseCharSequence(ctx, okText);
		CharSequence _cancelText = parseCharSequence(ctx, cancelText);

		// The message is passed as null, so the dialog's body is just the supplied view.
		AlertDialog.Builder builder = createDialog(ctx, _title, null);
		builder.setView(view);
		builder.setPositiveButton(_okText, oklistener);
		builder.setNegativeButton(_cancelText, cancelListener);
		builder.create().show();
	}

	private static CharSequence parseCharSequence(Context ctx, Object object) {
		CharSequence _temp;

		// A CharSequence that is not a String, such as a SpannableString, falls into the final
		// branch and becomes empty.
		if (object instanceof String) {
			_temp = object.toString();
		} else if (object instanceof Integer) {
			// An Integer such as R.string.ok is treated as a resource id; Context.getText throws
			// Resources.NotFoundException if no such resource exists.
			_temp = ctx.getText(Integer.parseInt(object.toString()));
		} else {
			// Null and unsupported types become "", which createDialog then leaves out.
			_temp = "";
		}

		return _temp;
	}

	private static AlertDialog.Builder createDialog(Context ctx,
			CharSequence title, CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		if (message != null && !"".equals(message))
			builder.setMessage(message);
		if (title != null && !"".equals(title))
			builder.setTitle(title);
		// Non-cancelable means the back key and touches outside the dialog do not close it; only
		// its buttons can.
		builder.setCancelable(false);
		return builder;
	}
}
