// Stand-in for Tencent QQ SDK (sign-in callbacks): completion, error or cancel.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
