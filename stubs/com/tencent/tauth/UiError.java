// Stand-in for Tencent QQ SDK (sign-in error): the error details shown to the user.
package com.tencent.tauth;

public class UiError {
	public String errorDetail;
}
