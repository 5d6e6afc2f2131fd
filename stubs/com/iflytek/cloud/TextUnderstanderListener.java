// Stand-in for iFlytek MSC (text understanding callbacks): the answer or an error.
package com.iflytek.cloud;

public interface TextUnderstanderListener {
	void onResult(UnderstanderResult result);

	void onError(SpeechError error);
}
