// Stand-in for the WeChat SDK's WXAPIFactory and the WeChat app behind it (billing). Nothing is
// ever charged: a pay request is answered as WeChat would, by starting the app's
// <package>.wxapi.WXPayEntryActivity with the answer in the intent's extras, and the answer is
// "not paid" (errCode -1) unless a test has set paid.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	/** Only tests set this, in their own calls: true makes pay requests answer paid (errCode 0). */
	public static boolean paid = false;

	static final String EXTRA_TYPE = "wxapi_resp_type";
	static final String EXTRA_ERRCODE = "wxapi_resp_errcode";
	static final String EXTRA_ERRSTR = "wxapi_resp_errstr";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		/** Answers a PayReq by starting WXPayEntryActivity; other requests are not taken. */
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof PayReq))
				return false;
			Intent it = new Intent();
			it.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
			it.putExtra(EXTRA_TYPE, req.getType());
			it.putExtra(EXTRA_ERRCODE, paid ? 0 : -1);
			it.putExtra(EXTRA_ERRSTR, paid ? null : "not paid");
			if (!(context instanceof Activity))
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || !intent.hasExtra(EXTRA_TYPE))
				return false;
			handler.onResp(new Resp(intent.getIntExtra(EXTRA_TYPE, 0),
					intent.getIntExtra(EXTRA_ERRCODE, -1), intent.getStringExtra(EXTRA_ERRSTR)));
			return true;
		}
	}

	/** WeChat's answer, of the type of the request it answers. */
	private static class Resp extends BaseResp {
		private final int type;

		Resp(int type, int errCode, String errStr) {
			this.type = type;
			this.errCode = errCode;
			this.errStr = errStr;
		}

		@Override
		public int getType() {
			return type;
		}
	}
}
