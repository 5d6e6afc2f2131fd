// Stand-in for iFlytek MSC (engine init callback): told the init result code.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
