// Stand-in for the WeChat SDK's IWXAPI: the app's link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** Registers the app id with WeChat. */
	boolean registerApp(String appId);

	/** Sends a request; false when WeChat cannot take it. */
	boolean sendReq(BaseReq req);

	/** Hands WeChat's answer carried by intent to handler; false when intent carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
