/*
 * Static HTTP helper: get and post build a request and pass it to request. request runs it with
 * the client and context taken from AsyncHttpCilentUtil, reads a 200 response body as UTF-8
 * through readString, and returns null for any other status. getHttpClient separately builds a
 * lazily created pooled client that supports both http and https. setDefaultSSLVerifier changes
 * process-wide HttpsURLConnection defaults and does not touch the Apache client.
 */
package com.torvotro.medicineAssistant.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class CustomHttpClient {
	private static final String CHARSET = HTTP.UTF_8;
	private static HttpClient customHttpClient;
	private static final String TAG = "CustomHttpClient";

	private CustomHttpClient() {

	}

	/**
	 * 使用系统默认的证书与主机名校验
	 */
	public static void setDefaultSSLVerifier() throws Exception {
		// Accepts wildcard certificate names the way browsers do.
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing null for the key and trust managers makes the context use the platform defaults.
		sslContext.init(null, null, new SecureRandom());
		if (sslContext != null) {
			// This applies to every HttpsURLConnection opened afterwards in the process.
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
	}

	/**
	 * Get请求URl
	 * 
	 * @param url
	 * @return 服务器响应字符串
	 * @throws Exception
	 */
	public static String get(String url) throws Exception {
		// Exceptions are logged and rethrown unchanged; failures inside request itself come back
		// as null, not as an exception.
		try {
			HttpGet request = new HttpGet(url);
			return request(request);
		} catch (UnsupportedEncodingException e) {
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

	/**
	 * Post请求URl
	 * 
	 * @param url
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public static String post(String url, List<NameValuePair> params)
			throws Exception {
		try {
			// A null list is replaced with an empty one, so post with no params still sends an
			// empty form body.
			if (params == null) {
				params = new ArrayList<NameValuePair>();
			}
			// The form is URL-encoded in UTF-8, so a value like "a b" is sent as a+b.
			HttpEntity entity = new UrlEncodedFormEntity(params, CHARSET);
			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
			return request(request);
		} catch (UnsupportedEncodingException e) {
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

	/**
	 * 执行请求，非200响应返回null
	 * 
	 * @param httpRequest
	 * @return
	 * @throws Exception
	 */
	private static String request(HttpUriRequest httpRequest) throws Exception {
		// 取得HttpClient
		HttpClient httpclient = AsyncHttpCilentUtil.getInstance()
				.getHttpClient();

		// resEntity, in and result are declared outside the try so that the finally block can
		// close the stream.
		HttpEntity resEntity = null;
		InputStream in = null;
		String result = null;
		try {

			// 取得HttpResponse
			HttpResponse httpResponse = httpclient.execute(httpRequest,
					AsyncHttpCilentUtil.getInstance().getHttpContext());
			// HttpStatus.SC_OK表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取得返回的字符串
				resEntity = httpResponse.getEntity();
				// A 200 response with no entity leaves result null, the same as a failed call.
				if (resEntity != null) {
					in = resEntity.getContent();
					result = readString(in);
				}
				// Aborting after the body has been read releases the connection back to the
				// client.
				httpRequest.abort();
			} else {
				Log.e("请求失败", "-----------------------------*******");
				// Any non-200 status returns null; callers must check for null rather than expect
				// an exception. Aborting releases the connection whose body is left unread.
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

	/**
	 * HttpClient
	 * 
	 * @return
	 */
	public static synchronized HttpClient getHttpClient() {
		// synchronized, together with this null check, makes concurrent first calls build a single
		// client.
		if (null == customHttpClient) {
			try {
				HttpParams params = new BasicHttpParams();
				// 设置一些基本参数
				HttpProtocolParams
						.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				// With Expect-continue on, a request with a body waits for the server's 100
				// response before sending it.
				HttpProtocolParams.setUseExpectContinue(params, true);

				// All three timeouts are in milliseconds: 2 s to get a pooled connection, 10 s to
				// connect, and 60 s of silence while reading.
				ConnManagerParams.setTimeout(params, 2000);
				/* 从连接池中取连接的超时时间 */
				HttpConnectionParams.setConnectionTimeout(params, 10000);
				/* 连接超时 */
				HttpConnectionParams.setSoTimeout(params, 60000);
				/* 请求超时 */

				// 设置我们的HttpClient支持HTTP和HTTPS两种模式
				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));

				// The library's default SSL factory checks certificates against the platform trust
				// store.
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				schReg.register(new Scheme("https", sf, 443));
				// 使用线程安全的连接管理来创建HttpClient
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
						params, schReg);
				customHttpClient = new DefaultHttpClient(conMgr, params);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
		return customHttpClient;
	}

	/**
	 * 将inputstream转化为字符串
	 * 
	 * @param in
	 * @return
	 * @throws Exception
	 */
	protected static String readString(InputStream in) throws Exception {
		// Copies the stream in chunks of up to 1024 bytes and decodes only once at the end, so a
		// multibyte UTF-8 character split across two chunks still decodes correctly. For example,
		// a 2500-byte body might arrive as 1024, 1024 and 452 bytes. The stream is not closed
		// here; request closes it.
		byte[] buffer = new byte[1024];
		int len = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return new String(bos.toByteArray(), HTTP.UTF_8);
	}
}
