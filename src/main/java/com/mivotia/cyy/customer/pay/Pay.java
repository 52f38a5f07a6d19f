/*
 * Pays an order or recharges the account. The screen is set up from the launching intent, and the
 * order details are copied into PayOrderInfo. Balance and Alipay payments run on worker threads,
 * which store their results in shared fields and then post a message to MyHandler on the main
 * thread. The handler opens a result screen and reports paystatus (0 for success, -1 for failure)
 * to the caller. WeChat Pay hands over to the WeChat client and closes this screen immediately.
 */
package com.mivotia.cyy.customer.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.alipay.AliPayEntryActivity;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.controls.MyDialog;
import com.mivotia.cyy.customer.fundpay.FundPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付界面：订单（余额、支付宝、微信）或账户充值（支付宝、微信）
 */
public class Pay extends BaseSubmitActivity {

	TextView tv_amount_pay;
	TextView tv_orderno_pay;
	Button btn_fundpay_pay;
	Button btn_alipay_pay;
	Button btn_wxpay_pay;

	/**
	 * Written by the worker threads and read in the handler: the raw Alipay result, or the
	 * backend's error text shown as a toast.
	 */
	String rv;
	String purpose;
	String orderNo = "";
	int orderId;
	int version;
	double totalAmt;
	/**
	 * Set by the Alipay thread before it posts alipayTAG, so the handler reads the value for the
	 * same attempt.
	 */
	int paysuccess;
	MyHandler handler;

	/**
	 * Message codes: 100 for a successful balance payment, 200 for a finished Alipay call. Any
	 * other value, including the -1 sent on a backend error, takes the handler's default branch.
	 */
	private final int fundpayTAG = 100;
	private final int alipayTAG = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.pay, R.string.pay);
	}

	@Override
	public void initControl() {
		tv_amount_pay = (TextView) findViewById(R.id.tv_amount_pay);
		tv_orderno_pay = (TextView) findViewById(R.id.tv_orderno_pay);
		btn_fundpay_pay = (Button) findViewById(R.id.btn_fundpay_pay);
		btn_alipay_pay = (Button) findViewById(R.id.btn_alipay_pay);
		btn_wxpay_pay = (Button) findViewById(R.id.btn_wxpay_pay);
		handler = new MyHandler();

		purpose = getIntent().getStringExtra("purpose");
		// In recharge mode orderId and version stay 0 and orderNo stays empty. Example: a fee of
		// 1050 becomes 10.5.
		if (getString(R.string.purposerecharge).equals(purpose)) {
			// 充值：金额以分传入，不能用余额支付
			totalAmt = getIntent().getIntExtra("fee", 0) / 100.0;
			tv_orderno_pay.setVisibility(View.GONE);
			btn_fundpay_pay.setVisibility(View.GONE);
		} else {
			// -1 is the default when the extra is missing. If the order JSON is missing or
			// invalid, the exception is printed and orderNo and totalAmt keep "" and 0.
			orderId = getIntent().getIntExtra("orderId", -1);
			version = getIntent().getIntExtra("version", -1);
			try {
				JSONObject jobj_order = new JSONObject(getIntent().getStringExtra("orderdetail"));
				orderNo = jobj_order.getString("orderNo");
				totalAmt = jobj_order.getDouble("totalAmt");
			} catch (Exception e) {
				e.printStackTrace();
			}
			tv_orderno_pay.setText(getString(R.string.payorderno) + "：" + orderNo);
		}
		tv_amount_pay.setText(getString(R.string.payamount) + "："
				+ PublicComm.getCompleteMoneyString(totalAmt, this));

		// 支付开始前保存订单信息，微信支付结果界面读取
		PayOrderInfo.orderNo = orderNo;
		PayOrderInfo.orderId = orderId;
		PayOrderInfo.totalAmt = totalAmt;
		PayOrderInfo.version = version;
		PayOrderInfo.purpose = purpose;

		btn_fundpay_pay.setOnClickListener(this);
		btn_alipay_pay.setOnClickListener(this);
		btn_wxpay_pay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fundpay_pay:
			// The dialog collects the payment password, and fundPay runs only from its confirm
			// button.
			MyDialog md = new MyDialog(this);
			md.setDialogButtonPressedWithValue(new MyDialog.IDialogButtonPressedWithValueCallBack() {
				@Override
				public void confirmPressed(DialogInterface dialog, String value) {
					dialog.dismiss();
					fundPay(value);
				}

				@Override
				public void cancelPressed(DialogInterface dialog, String value) {
					dialog.dismiss();
				}
			});
			md.resetPwdDialog();
			break;
		case R.id.btn_alipay_pay:
			aliPay();
			break;
		case R.id.btn_wxpay_pay:
			// 微信客户端支付完成后打开WXPayEntryActivity显示结果
			IWXAPI api = WXAPIFactory.createWXAPI(this, Constants.appId);
			api.registerApp(Constants.appId);
			PayReq req = new PayReq();
			req.appId = Constants.appId;
			// The order number is sent as the prepay id. Nonce and timestamp come from the clock:
			// milliseconds for the nonce and seconds for the timestamp.
			req.prepayId = orderNo;
			req.nonceStr = "" + System.currentTimeMillis();
			req.timeStamp = "" + System.currentTimeMillis() / 1000;
			req.packageValue = "Sign=WXPay";
			api.sendReq(req);
			// Closes right after sending, without setting a result for the caller.
			finish();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * 余额支付
	 */
	private void fundPay(final String paypwd) {
		Thread tr = new Thread() {
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "balancePay";
				Map<String, String> params = new HashMap<String, String>();
				params.put("orderId", orderId + "");
				params.put("version", version + "");
				// Sends the lower-case hex MD5 of the password, never the plain text.
				params.put("payPassword", PublicComm.stringToMD5(paypwd).toLowerCase());
				try {
					rv = RequestByHttpPost.doPost(params, url, Pay.this);
					JSONObject jso = new JSONObject(rv);
					// A non-zero code replaces rv with the backend's info text for the toast. If
					// an exception occurs, no message is posted and the screen stays as it is.
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
						sendMsg(-1);
						return;
					}
					// Keeps the version returned by the backend, so showResult passes the updated
					// version on.
					version = jso.getJSONObject("data").getInt("version");
					sendMsg(fundpayTAG);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tr.start();
	}

	/**
	 * 支付宝支付，须在子线程中调用
	 */
	private void aliPay() {
		Thread tr = new Thread() {
			@Override
			public void run() {
				// Example: a totalAmt of 12.5 gives total_fee=12.50. PayTask.pay blocks until the
				// Alipay flow ends, which is why it runs on this thread.
				String orderInfo = "out_trade_no=" + orderNo + "&total_fee="
						+ new DecimalFormat("0.00").format(totalAmt);
				rv = new PayTask(Pay.this).pay(orderInfo, true);
				// Only a result containing status 9000 counts as success (0); anything else is -1.
				paysuccess = rv.contains("resultStatus={9000}") ? 0 : -1;
				sendMsg(alipayTAG);
			}
		};
		tr.start();
	}

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * 打开支付结果界面，并把支付状态返回给调用界面
	 */
	private void showResult(Class<?> cls, int paystatus) {
		// The result screen receives the order details and the status, and the formatted amount
		// travels as a string.
		Intent it = new Intent(this, cls);
		it.putExtra("paysuccess", paystatus);
		it.putExtra("orderNo", orderNo);
		it.putExtra("str_totalAmt", PublicComm.getCompleteMoneyString(totalAmt, this));
		it.putExtra("orderId", orderId);
		it.putExtra("version", version);
		it.putExtra("purpose", purpose);
		startActivity(it);

		// Reports the status to the caller with RESULT_OK whether the payment succeeded or failed,
		// then closes this screen.
		Intent it_result = new Intent();
		it_result.putExtra("paystatus", paystatus);
		setResult(RESULT_OK, it_result);
		finish();
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case fundpayTAG:
					showResult(FundPayEntryActivity.class, 0);
					break;
				case alipayTAG:
					showResult(AliPayEntryActivity.class, paysuccess);
					break;
				// On failure the caller's result is set to -1 and the error is shown, but the
				// screen stays open so the user can try another method.
				default:
					Intent it_result = new Intent();
					it_result.putExtra("paystatus", -1);
					setResult(RESULT_OK, it_result);
					ToastUtil.show(Pay.this, rv);
					break;
				}
			}
			super.handleMessage(msg);
		}
	}
}
