// Stand-in for iFlytek MSC (speech error): an error code with a plain description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
	private final int errorCode;

	public SpeechError(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The same text for every code, unlike iFlytek, which describes each code.
	 */
	public String getPlainDescription(boolean withCode) {
		return withCode ? "语音服务出错（错误码：" + errorCode + "）" : "语音服务出错";
	}
}
