/*
 * Startup screen that routes the user. When offline it only shows network tips. Otherwise a
 * background task asks UpdateManager about an update and shows its notice dialog if one exists; if
 * not, it attempts a silent login with credentials kept in the "leyiPrefs" preferences. A
 * successful reply stores the returned User in PatientApplication and opens HomeActivity, while a
 * rejected or failed request opens LoginActivity, and both paths finish this activity.
 */
package com.torvotro.medicineAssistant.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import cn.zenrorio.saf.inject.Injector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.activity.user.LoginActivity;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.NetWork;
import com.torvotro.medicineAssistant.util.UpdateManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class MainActivity extends BaseActivity {
	private AsyncHttpClient httpClient;
	private SharedPreferences sp = null;
	private UpdateManager update;

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		Injector.injectInto(this);
		AsyncHttpCilentUtil.setParamContext(getApplicationContext());
		httpClient = AsyncHttpCilentUtil.getInstance();
		sp = getApplicationContext().getSharedPreferences("leyiPrefs",
				Context.MODE_PRIVATE);
		NetWork nw = new NetWork(this.getApplicationContext());
		// When offline, neither the update check nor auto-login runs.
		if (!nw.CheckNetworkState()) {
			nw.showNoNetworkTips(this);
		} else {
			// 程序自动更新
			update = new UpdateManager(this);
			// update is assigned first because doInBackground reads it on a worker thread.
			new CheckTask().execute();
		}
	}

	/**
	 * 启动时，自动登录
	 */
	public void autoSignin() {

		String loginedCode = sp.getString("loginCode", "");
		String pwd = sp.getString("password", "");
		String loginType = sp.getString("loginType", "");

		// An empty loginCode goes to LoginActivity; otherwise loginType must hold a decimal
		// integer string for Integer.valueOf to parse.
		if ("".equals(loginedCode) || loginType == null) {// 如果没有登陆过成功的就进登陆页面
			Intent in = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(in);
			this.finish();
		} else {
			this.commitLoginData(loginedCode, pwd, Integer.valueOf(loginType));
		}
	}

	private void commitLoginData(final String loginCode, String pwd,
			final Integer loginType) {
		String url = getServerBasePath() + "/ajaxUserLogin.action";
		// Sends loginCode, pwd, loginType and type=1 as form fields to the server root plus
		// /ajaxUserLogin.action.
		RequestParams rp = new RequestParams();
		rp.add("loginCode", loginCode);
		rp.add("pwd", pwd);
		rp.add("loginType", loginType.toString());
		rp.add("type", "1");
		this.httpClient.post(url, rp,
				new BaseJsonHttpResponseHandler<String>() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String rawJsonResponse, String response) {
						// The raw text is parsed here because parseResponse returns null, which
						// leaves the typed response null. For example, result "ok" with a
						// loginUser object leads to HomeActivity, and any other result leads to
						// LoginActivity.
						JSONObject resultObj = JSON.parseObject(rawJsonResponse);
						if (resultObj.getString("result").equals("ok")) {
							PatientApplication pa = (PatientApplication) getApplication();
							User tempUser = JSON.parseObject(
									resultObj.getString("loginUser"),
									User.class);
							pa.setUser(tempUser);
							// 登录成功
							// 转向社区
							Intent in = new Intent(getApplicationContext(),
									HomeActivity.class);
							startActivity(in);
							finish();
						} else {
							// 登录失败
							Intent in = new Intent(getApplicationContext(),
									LoginActivity.class);
							startActivity(in);
							finish();
						}
					}

					// Transport or HTTP errors are handled like a rejected login.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, String rawJsonData,
							String errorResponse) {
						// 登录失败
						Intent in = new Intent(getApplicationContext(),
								LoginActivity.class);
						startActivity(in);
						finish();
					}

					@Override
					protected String parseResponse(String rawJsonData,
							boolean isFailure) throws Throwable {
						return null;
					}
				});
	}

	/**
	 * isUpdate runs in doInBackground, off the main thread; onPostExecute runs on the main thread
	 * to show the dialog or start login.
	 */
	private class CheckTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return update.isUpdate() ? "update" : "ok";
		}

		@Override
		protected void onPostExecute(String result) {
			// Auto-login is skipped while an update is offered.
			if (result.equals("update")) {
				update.showNoticeDialog();
			} else {
				autoSignin();
			}
		}

	}

}
