/*
 * Registers a new patient account by mobile number and password. confirm validates the three
 * fields in order, marking the first bad one with an error and focus, then posts them with login
 * type 1. On success the returned user becomes the application's current user, the credentials are
 * saved in private shared preferences, and the home screen replaces this one. A number the server
 * reports as already registered is flagged on the number field.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenrorio.saf.inject.Injector;
import cn.zenrorio.saf.inject.annotation.InjectView;
import cn.zenrorio.saf.inject.annotation.OnClick;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvotro.medicineAssistant.R;
import com.torvotro.medicineAssistant.activity.BaseActivity;
import com.torvotro.medicineAssistant.activity.community.HomeActivity;
import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 用户注册Activity
 * 
 */
public class RegisterActivity extends BaseActivity {

	@InjectView
	private EditText userNameTV,passwordTV,passwordAgainTV;

	@InjectView
	protected TextView headerTitle;
	
	@InjectView
	protected TextView headerOperate;
	
	private AsyncHttpClient httpClient;
	
	private SharedPreferences sp = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		Injector.injectInto(this);
		headerTitle.setText("注册");
		httpClient = AsyncHttpCilentUtil.getInstance();
		// Opened once here; confirm's success handler writes the login code, password and type "1"
		// to these preferences.
		sp = getApplicationContext().getSharedPreferences("leyiPrefs", Context.MODE_PRIVATE);
	}

	@OnClick(id=R.id.headerBack)
	protected void back(){
		finish();
	}
	
	/**
	 * Accepts exactly 11 digits: a 1, then 3, 5, 7 or 8, then nine more digits; 13812345678
	 * passes, while 12812345678 and 1381234567 fail; null or empty returns false before the regex
	 * runs.
	 */
	public static boolean isMobileNO(String mobiles){  
		   String telRegex="[1][3578]\\d{9}";
		   if(TextUtils.isEmpty(mobiles)) return false;  
		   else return mobiles.matches(telRegex);  
	} 
	
	@OnClick(id=R.id.confirm)
	void confirm() {
		// The number and passwords are trimmed both for checking and for sending, so surrounding
		// spaces never reach the server.
		if (userNameTV.getText().toString().trim().equals("")) {
			userNameTV.setError("请输入手机号");
			userNameTV.requestFocus();
		} else if (!isMobileNO(userNameTV.getText().toString().trim())) {
			userNameTV.setError("手机号码不正确");
			userNameTV.requestFocus();
		} else if (passwordTV.getText().toString().trim().equals("")) {
			passwordTV.setError("请输入密码");
			passwordTV.requestFocus();
		} else if(passwordTV.getText().toString().trim().length() < 6) {
			passwordTV.setError("密码需要超过6个字符");
			passwordTV.requestFocus();
		} else if (!passwordTV.getText().toString().trim().equals(passwordAgainTV.getText().toString().trim())) {
			passwordAgainTV.setError("两次密码输入不一致");
			passwordAgainTV.requestFocus();
		} else {
			String url = getServerBasePath() + "/ajaxPatientRegister.action";
			RequestParams rp = new RequestParams();
			rp.add("loginCode", userNameTV.getText().toString().trim());
			rp.add("pwd",passwordTV.getText().toString().trim());
			rp.add("loginType","1");

			// parseResponse returns null, so the handler reads the raw JSON text rather than the
			// typed response.
			httpClient.post(url,rp, new BaseJsonHttpResponseHandler<String>() {
			            @Override
			            public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, String response) {
			                JSONObject resultObj = JSON.parseObject(rawJsonResponse);
			                // ok logs the new user in, exist marks the number field, and any other
			                // result or a failed request shows a toast.
			                if(resultObj.getString("result").equals("ok")){
			                	PatientApplication pa = (PatientApplication) getApplication();
			                	pa.setUser(JSON.parseObject(resultObj.getString("loginUser"),User.class));
					    		SharedPreferences.Editor editor = sp.edit();
								editor.putString("loginCode", userNameTV.getText().toString().trim());
								editor.putString("password", passwordTV.getText().toString().trim());
								editor.putString("loginType", "1");
								// commit writes the preferences synchronously, before the home
								// screen is started.
								editor.commit();
								Intent in = new Intent(getApplicationContext(),HomeActivity.class);
								startActivity(in);
							    finish();
			                 
			                } else if(resultObj.getString("result").equals("exist")){
			                	userNameTV.setError("此手机号已经被注册");
				    			userNameTV.requestFocus();
			                }else{
			                	toast("系统异常");
			                }
			            }

			            @Override
			            public void onFailure(int statusCode, Header[] headers,
			                                  Throwable throwable, String rawJsonData, String errorResponse) {
			            	toast("系统异常");
			            }

			            @Override
			            protected String parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
			                return null;
			            }
			        });
		}
	}

	@OnClick(id=R.id.cancelBtn)
	void cancel() {
		finish();
	}

}
