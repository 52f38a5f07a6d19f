// Stand-in for Alipay's PayTask (billing). Nothing is ever charged: pay() answers the result string
// of an unpaid payment (resultStatus 6001) unless a test has set paid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;

public class PayTask {

	/** Only tests set this, in their own calls: true makes pay() answer paid (resultStatus 9000). */
	public static boolean paid = false;

	/** The stand-in shows no screen of its own, so it does not keep the activity. */
	public PayTask(Activity activity) {
	}

	/**
	 * Pays the signed order string and returns "resultStatus={..};memo={..};result={..}". It blocks,
	 * so it must not run on the main thread.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("PayTask.pay must not run on the main thread");
		if (paid)
			return "resultStatus={9000};memo={};result={" + orderInfo + "}";
		// Unless a test sets paid, this always answers unpaid, unlike Alipay's PayTask, which
		// shows its own payment screen and reports the real outcome.
		return "resultStatus={6001};memo={not paid};result={}";
	}
}
