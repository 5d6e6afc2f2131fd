/*
 * Reads the classpath resource /application.properties the first time either getter needs it,
 * keeps it in a static Properties, and caches each of the two URL strings after the first lookup.
 * Both getters share that one Properties object, so the file is loaded at most once per class
 * loader when calls do not overlap.
 */
package com.torvotro.medicineAssistant.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BaseProperties {
	private static Properties properties;
	private static String serverBasePath;
	private static String picFilePath;


	/**
	 * Returns a new Properties loaded from the resource; if loading throws an IOException, the
	 * error is logged and the object is returned with whatever was read before the failure.
	 */
	private static Properties getProp(String path) {
		InputStream in = null;
		Properties p = null;
		try {
			in = BaseProperties.class.getResourceAsStream(path);
			p = new Properties();
			p.load(in);
		} catch (IOException e) {
			Log.e("BaseProperties", e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("BaseProperties", e.toString());
				}
			}
		}
		return p;
	}

	public static String getServerBasePath() {
		if (serverBasePath == null) {
			// Either getter may trigger the load, and the other then reuses the same object.
			if (properties == null) {
				properties = getProp("/application.properties");
			}
			serverBasePath = properties.get("leyi.android.web.url").toString();
		}
		return serverBasePath;
	}

	public static String getPicFilePath() {
		if (picFilePath == null) {
			if (properties == null) {
				properties = getProp("/application.properties");
			}
			picFilePath = properties.get("leyi.android.picFile.url").toString();
		}
		return picFilePath;
	}
}
