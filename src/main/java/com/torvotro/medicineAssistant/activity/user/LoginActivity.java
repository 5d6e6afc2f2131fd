/*
 * Handles sign-in either by phone number and password or by QQ through the Tencent SDK, and both
 * routes end in commitLoginData. That method posts the login code with a loginType of 1 for
 * password or 2 for a QQ openid. It keeps the values in fields so that saveSP can write them to
 * the "leyiPrefs" preferences once the server answers "ok". It then stores the returned User in
 * PatientApplication and opens HomeActivity. onCreate must run first, because it creates mTencent,
 * the HTTP client and the preferences.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	/**
	 * Static so the static initOpenidAndToken can reach it; each onCreate replaces it with a new
	 * instance.
	 */
	public static Tencent mTencent;
	private @InjectView
	EditText userNameTV;
	private @InjectView
	EditText passwordTV;

	private SharedPreferences sp = null;
	/**
	 * loginCode, pwd and loginType keep the arguments of the latest commitLoginData call for
	 * saveSP; a second call made before the first answer arrives overwrites them.
	 */
	private String loginCode;
	private String pwd;
	private Integer loginType;
	protected @InjectView
	TextView headerTitle;
	protected @InjectView
	TextView headerBack;
	private AsyncHttpClient httpClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Injector.injectInto(this);
		AsyncHttpCilentUtil.setParamContext(getApplicationContext());
		headerTitle.setText("登录");
		headerBack.setVisibility(View.GONE);

		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		httpClient = AsyncHttpCilentUtil.getInstance();
		sp = getApplicationContext()
				.getSharedPreferences("leyiPrefs", MODE_PRIVATE);

	}

	@OnClick(id = R.id.loginBtn)
	void login() {
		// Both fields are trimmed, so input of only spaces counts as empty. The user name is
		// checked first, so only one field shows an error at a time.
		if (userNameTV.getText().toString().trim().equals("")) {
			userNameTV.setError("请输入手机号");
			userNameTV.requestFocus();
			return;
		} else if (passwordTV.getText().toString().trim().equals("")) {
			passwordTV.setError("请输入密码");
			passwordTV.requestFocus();
			return;
		}
		commitLoginData(userNameTV.getText().toString().trim(), passwordTV
				.getText().toString().trim(), 1);
	}

	// 保存登录账号、密码和登录类型到sp
	private void saveSP() {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("loginCode", loginCode);
		editor.putString("password", pwd);
		// Stored as the string "1" or "2", not as an int, so anything reading it back must parse
		// it.
		editor.putString("loginType", loginType.toString());
		// commit writes synchronously, so the values are saved before HomeActivity is started.
		editor.commit();
	}

	// 后台异步提交登录数据
	private void commitLoginData(String loginCode, String pwd, Integer loginType) {
		String url = getServerBasePath() + "/ajaxUserLogin.action";
		RequestParams rp = new RequestParams();
		rp.add("loginCode", loginCode);
		rp.add("pwd", pwd);
		rp.add("loginType", loginType.toString());
		// Every login sends a fixed "type" of "1", separate from loginType; a "typeErr" reply is
		// shown as an account that cannot log into the patient side.
		rp.add("type", "1");
		this.loginCode = loginCode;// 给外部保存sp使用
		this.pwd = pwd;
		this.loginType = loginType;
		httpClient.post(url, rp, new BaseJsonHttpResponseHandler<String>() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String rawJsonResponse, String response) {
				com.alibaba.fastjson.JSONObject resultObj = JSON
						.parseObject(rawJsonResponse);
				// There are three outcomes: "ok" logs in, "typeErr" flags the user name, and any
				// other result is shown as a login error on the password field.
				if (resultObj.getString("result").equals("ok")) {
					saveSP();
					PatientApplication pa = (PatientApplication) getApplication();
					// The loginUser JSON becomes the User held by PatientApplication, the same
					// object MedicineService later reads with getCurrentUser.
					User tempUser = JSON.parseObject(
							resultObj.getString("loginUser"), User.class);
					pa.setUser(tempUser);
					Intent in = new Intent(getApplicationContext(),
							HomeActivity.class);
					startActivity(in);
					// Finishing removes the login screen from the back stack, so pressing back on
					// HomeActivity does not return here.
					finish();
				} else if (resultObj.getString("result").equals("typeErr")) {
					userNameTV.setError("此用户名不能登录患者端");
					userNameTV.requestFocus();
				} else {
					passwordTV.setError(getString(R.string.login_error));
					passwordTV.requestFocus();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, String rawJsonData,
					String errorResponse) {
				// HTTP or network failures only show a toast and set no field error.
				toast(R.string.login_error);
			}

			@Override
			protected String parseResponse(String rawJsonData,
					boolean isFailure) throws Throwable {
				return null;
			}
		});
	}

	// 注册
	@OnClick(id = R.id.registerBtn)
	void register() {
		Intent in = new Intent(getApplicationContext(), RegisterActivity.class);
		startActivity(in);
	}

	// 微信登录
	@OnClick(id = R.id.loginWeixin)
	void loginByWeixin() {
		toast("loginWeixin");
	}

	// QQ登录
	@OnClick(id = R.id.loginQQ)
	void loginByQQ() {
		// The shake animation plays on the QQ button on each tap, before the SDK login screen
		// opens.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);// 加载动画资源文件
		findViewById(R.id.loginQQ).startAnimation(shake); // 给组件播放动画效果

		mTencent.login(this, "all", loginListener);
	}

	// 定义QQ登录监听器
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
			// The token and openid are set on mTencent before the server call, so the SDK session
			// exists whatever the server answers.
			initOpenidAndToken(values);
			try {
				// 给服务器发送Openid，type=2
				commitLoginData(values.getString("openid"), "", 2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// 将qq登录的 token,openId设置到mTencent
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
		}
	}

	// qq登录监听器基类
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// A null response shows a failure dialog; any other response is cast to JSONObject and
			// passed to doComplete.
			if (null == response) {
				Util.showResultDialog(LoginActivity.this, "返回为空", "登录失败");
				return;
			}

			doComplete((JSONObject) response);
		}

		/**
		 * An empty hook that does nothing; loginListener overrides it to carry on with the login.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Util.toastMessage(LoginActivity.this,
					"onError: " + e.errorDetail);
			Util.dismissDialog();
		}

		@Override
		public void onCancel() {
			Util.toastMessage(LoginActivity.this, "onCancel: ");
			Util.dismissDialog();
		}
	}

}
