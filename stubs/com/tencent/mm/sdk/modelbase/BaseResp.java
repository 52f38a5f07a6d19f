// Stand-in for the WeChat SDK's BaseResp: WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	/** 0 success, -1 error (not paid), -2 cancelled by the user. */
	public int errCode;
	public String errStr;

	/** The kind of request answered (5: pay). */
	public abstract int getType();
}
