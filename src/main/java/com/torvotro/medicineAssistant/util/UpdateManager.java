/*
 * Asks the server for the latest version, then prompts the user. It downloads the package on a
 * worker thread while the main-thread Handler moves the progress bar, and finally opens the system
 * installer. isUpdate must run first, off the main thread, because it stores apkName, which the
 * download uses as both URL path and file name. The volatile cancelUpdate flag is shared by the
 * cancel button and the download thread. Declining, cancelling and a failed download each call
 * MainActivity.autoSignin, so the context must be a MainActivity.
 */
package com.torvotro.medicineAssistant.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新：向服务器查询最新版本，有新版本时提示下载安装
 */
public class UpdateManager {
	private Context mContext;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String apkName;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Volatile so the download thread sees the cancel button's write at its next loop check.
	 */
	private volatile boolean cancelUpdate;

	/** context为MainActivity */
	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 在后台线程调用：服务器版本号大于已安装版本号时返回true */
	public boolean isUpdate() {
		try {
			JSONObject result = JSON.parseObject(CustomHttpClient.post(BaseProperties.getServerBasePath() + "/ajaxFindLatestVersion.action", null));
			// Any result other than ok counts as no update, and so does any exception below.
			if (!"ok".equals(result.getString("result"))) return false;
			apkName = result.getString("apkName");
			int versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			// Only integer version codes are compared; an equal code is not an update.
			return result.getIntValue("versionCode") > versionCode;
		} catch (Exception e) {
			Log.e("UpdateManager", e.toString());
			return false;
		}
	}

	/** 更新提示：更新则下载安装，稍后更新则继续自动登录 */
	public void showNoticeDialog() {
		// Not cancelable, so the user has to choose one of the two buttons.
		new AlertDialog.Builder(mContext).setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_download_tip)
				.setPositiveButton(R.string.soft_update_updatebtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showDownloadDialog();
					}
				})
				.setNegativeButton(R.string.soft_update_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) mContext).autoSignin();
					}
				}).setCancelable(false).show();
	}

	private void showDownloadDialog() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.activity_update, null);
		mProgress = (ProgressBar) view.findViewById(R.id.updateProgress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.soft_updating).setView(view)
				.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdate = true;
						((MainActivity) mContext).autoSignin();
					}
				}).setCancelable(false).show();
		// The dialog is shown before the thread starts, so mProgress and mDownloadDialog are
		// already set when the thread's posted tasks run.
		downloadApk();
	}

	private void downloadApk() {
		new Thread() {
			@Override
			public void run() {
				final File apkFile = new File(FileUtil.SDPATH, apkName);
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(BaseProperties.getServerBasePath() + "/" + apkName).openConnection();
					// Can be -1 when the server sends no length; progress then stays at 0 and
					// nothing is posted.
					final int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					apkFile.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(apkFile);
					byte[] buffer = new byte[4096];
					int count = 0, lastProgress = 0;
					for (int len; !cancelUpdate && (len = in.read(buffer)) != -1;) {
						out.write(buffer, 0, len);
						count += len;
						// Long arithmetic keeps count times 100 from overflowing int: 3,000,000 of
						// 6,000,000 bytes gives 50.
						final int progress = length > 0 ? (int) (count * 100L / length) : 0;
						// Posts only when the whole percent changes, so at most a hundred updates
						// reach the main thread.
						if (progress == lastProgress) continue;
						lastProgress = progress;
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mProgress.setProgress(progress);
							}
						});
					}
					out.close();
					in.close();
					conn.disconnect();
					// After a cancel nothing more is posted, because the cancel button has already
					// closed the dialog and resumed sign-in.
					if (cancelUpdate) return;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadDialog.dismiss();
							installApk(apkFile);
						}
					});
				} catch (Exception e) {
					Log.e("UpdateManager", e.toString());
					// A read that fails after a cancel is not reported, so sign-in is not resumed
					// twice.
					if (cancelUpdate) return;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mDownloadDialog.dismiss();
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
							((MainActivity) mContext).autoSignin();
						}
					});
				}
			}
		}.start();
	}

	private void installApk(File apkFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
