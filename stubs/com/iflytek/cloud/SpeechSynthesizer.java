// Stand-in for iFlytek MSC (speech synthesis): logs each utterance with its voice instead of playing sound.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
	private final Map<String, String> params = new HashMap<String, String>();

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer();
	}

	public void setParameter(String key, String value) {
		if (SpeechConstant.PARAMS.equals(key) && value == null) {
			params.clear();
		} else {
			params.put(key, value);
		}
	}

	public String getParameter(String key) {
		return params.get(key);
	}

	/**
	 * Calls back at once without audio; iFlytek's synthesizer plays the speech and calls back
	 * later.
	 */
	public int startSpeaking(String text, SynthesizerListener listener) {
		Log.i("SpeechSynthesizer", getParameter(SpeechConstant.VOICE_NAME) + ": " + text);
		listener.onSpeakBegin();
		listener.onCompleted(null);
		return ErrorCode.SUCCESS;
	}

	public void stopSpeaking() {
	}

	public void destroy() {
	}
}
