// Stand-in for iFlytek MSC (text understanding result): one answer as a JSON string.
package com.iflytek.cloud;

public class UnderstanderResult {
	private final String result;

	public UnderstanderResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
