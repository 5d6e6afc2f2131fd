/*
 * A background Service that, from one second after creation and every ten seconds after that,
 * reads the current user from PatientApplication and starts a new thread. That thread posts an
 * empty form to ajaxSaveUserInfo.action. The request runs synchronously through post, then
 * request, then readString, using the HttpClient and HttpContext from
 * AsyncHttpCilentUtil.getInstance(), and commitLoginData discards the reply. onDestroy cancels the
 * timer, and onBind returns null, so the service cannot be bound.
 */
package com.torvotro.medicineAssistant.activity.user;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.torvotro.medicineAssistant.entity.User;
import com.torvotro.medicineAssistant.monitor.PatientApplication;
import com.torvotro.medicineAssistant.util.AsyncHttpCilentUtil;
import com.torvotro.medicineAssistant.util.BaseProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public class MedicineService extends Service {
	public static final String ACTION = "com.torvotro.medicineAssistant.activity.user.MedicineService";
	private static final String TAG = "CustomHttpClient";
	private static final String CHARSET = "UTF-8";// 编码

	/**
	 * The timer thread only starts a new thread for each network call, so a slow request does not
	 * hold up later ticks.
	 */
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			PatientApplication pa = (PatientApplication) getApplication();
			// The user is only read to log its login code after the request thread has started.
			User u = pa.getCurrentUser();
			new Thread(productData).start();
			Log.e("test ", u.getLoginCode());
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// A 1000 ms first delay and a 10000 ms period give ticks at about 1 s, 11 s and 21 s. With
		// schedule, a tick that runs late moves every later tick by the same amount.
		timer.schedule(task, 1000, 10000);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	
	/**
	 * Reads 1024-byte chunks until read returns -1, then decodes all the bytes together as UTF-8,
	 * so a multi-byte character split between chunks still decodes correctly. The stream is closed
	 * by request's finally block, not here.
	 */
	protected static String readString(InputStream in) throws Exception {

		byte[] data = new byte[1024];
		int length = -1;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();

		while ((length = in.read(data)) != -1) {

			bout.write(data, 0, length);

		}
		return new String(bout.toByteArray(), "UTF-8");

	}

	/**
	 * Returns the body only for HTTP 200 and null for any other status. An exception inside the
	 * try is printed and leaves result null, so callers see null rather than an exception.
	 */
	private static String request(HttpUriRequest httpRequest) throws Exception {
		HttpClient client = AsyncHttpCilentUtil.getInstance().getHttpClient();
		String result = null;
		InputStream in = null;
		try {
			HttpResponse response = client.execute(httpRequest,
					AsyncHttpCilentUtil.getInstance().getHttpContext());

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {

					in = resEntity.getContent();
					result = readString(in);

				}
				// Abort is called only after the whole body has been read into result.
				httpRequest.abort();
			} else {

				Log.v("请求失败", "-----------------------------*******");
				httpRequest.abort();
				return null;

			}

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			if (in != null) {

				try {
					in.close();
				} catch (IOException e) {

					e.printStackTrace();
				}

			}
		}

		return result;

	}

	// 以UTF-8表单方式发送POST请求，返回响应内容
	public static String post(String url, List<NameValuePair> params)
			throws Exception {

		try {

			// A null list becomes an empty one, so UrlEncodedFormEntity builds an empty form body;
			// commitLoginData passes null and depends on this.
			if (params == null) {

				params = new ArrayList<NameValuePair>();

			}

			HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);

			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
			return request(request);

		} catch (UnsupportedEncodingException e) {

			// Each catch logs under TAG and rethrows the same exception. Because request handles
			// its own exceptions, these mostly see failures in building the entity or the request.
			Log.e(TAG, e.getMessage());

			throw e;

		} catch (ClientProtocolException e) {

			Log.e(TAG, e.getMessage());

			throw e;

		} catch (IOException e) {

			Log.e(TAG, e.getMessage());

			throw e;

		} catch (Exception e) {

			Log.e(TAG, e.getMessage());

			throw e;

		}

	}
	
	Runnable productData = new Runnable() {
		@Override
		public void run() {
			commitLoginData();	
		}
	};
	
	private void commitLoginData() {
		try {
			// The body returned by post is ignored, and any exception is only printed, so a failed
			// tick does not stop later ones.
			post(BaseProperties.getServerBasePath() + "/ajaxSaveUserInfo.action",null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
