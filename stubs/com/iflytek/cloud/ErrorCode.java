// Stand-in for iFlytek MSC (error codes): the success code the app compares with.
package com.iflytek.cloud;

public class ErrorCode {
	public static final int SUCCESS = 0;
}
