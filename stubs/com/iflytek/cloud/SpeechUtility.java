// Stand-in for iFlytek MSC (speech service setup): there is no cloud service to register with.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
