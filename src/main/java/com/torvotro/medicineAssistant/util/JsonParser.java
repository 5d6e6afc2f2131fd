package com.torvotro.medicineAssistant.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 讯飞听写结果解析
 */
public class JsonParser {

	/** 取一段听写结果的文字（ws[].cw[0].w依次拼接），JSON有误时返回"" */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// Only the first candidate of each word is used.
				text.append(words.getJSONObject(i).getJSONArray("cw").getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			// Any missing key discards text already collected.
			return "";
		}
		return text.toString();
	}
}
