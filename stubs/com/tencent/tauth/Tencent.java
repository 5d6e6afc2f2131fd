// Stand-in for Tencent QQ SDK (QQ sign-in): signs in at once as this install's own QQ user.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
	private String accessToken;
	private String expiresIn;
	private String openId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * scope is ignored; the real SDK opens QQ authorization for it, while here a random token and
	 * stored openid come back.
	 */
	public void login(Activity activity, String scope, final IUiListener listener) {
		SharedPreferences sp = activity.getSharedPreferences("tencent_standin", Context.MODE_PRIVATE);
		String id = sp.getString("openid", null);
		if (id == null) {
			id = hex();
			sp.edit().putString("openid", id).commit();
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("openid", id);
		values.put("access_token", hex());
		values.put("expires_in", "7776000");
		final JSONObject response = new JSONObject(values);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(response);
			}
		});
	}

	private static String hex() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
		this.expiresIn = expiresIn;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
