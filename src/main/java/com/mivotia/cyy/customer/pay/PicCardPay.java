/*
 * Lets the user recharge with a card number and password. Pressing confirm starts a worker thread
 * that checks both fields are filled, posts them to the customerRecharge endpoint and parses the
 * reply. The thread leaves its text in the shared field rv and sends only a status code through
 * MyHandler, which shows rv as a toast on the main thread. Code 0 instead shows a success message
 * and closes the screen. initControl must run before any click, since it creates the handler that
 * sendMsg uses.
 */
package com.mivotia.cyy.customer.pay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 卡冲值界面
 *
 */
public class PicCardPay extends BaseSubmitActivity {

	EditText et_picardno_piccard;
	EditText et_picardpwd_piccard;
	Button btn_confirm_piccard;
	/**
	 * Text passed from the worker thread to the handler: a validation prompt, the server's info or
	 * the network error text, replaced by the success text once code 0 arrives.
	 */
	String rv;
	MyHandler handler;
	Thread tr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.piccard, R.string.paycard);
	}

	private void sendMsg(int flag) {
		// 我们定义一个Message实例。
		Message msg = new Message();
		// 对消息进行赋值
		msg.what = flag;
		// 调用Handler的sendMessage方法，把消息发送出去
		handler.sendMessage(msg);
	}

	/** 注册按钮事件监听器 */
	public void onClick(View v) {
		switch (v.getId()) {
		/** 返回按钮 */
		case R.id.tv_back:
			finish();
			break;

		/** 提交按钮 */
		case R.id.btn_confirm_piccard:
			tr = new Thread() {

				public void run() {
					// Empty fields are reported as code -1, and no request is made.
					if (et_picardno_piccard.getText().length() == 0) {

						rv = getString(R.string.paycardnonull);
						sendMsg(-1);
					} else if (et_picardpwd_piccard.getText().length() == 0) {
						rv = getString(R.string.paycardpwdnull);
						sendMsg(-1);
					} else {

						String url = getResources().getString(
								R.string.interfacebase)
								+ "customerRecharge";
						Map<String, String> params = new HashMap<String, String>();
						params.put("cardNo", et_picardno_piccard.getText()
								.toString());
						params.put("password", et_picardpwd_piccard.getText()
								.toString());
						try {
							rv = RequestByHttpPost.doPost(params, url,
									PicCardPay.this);
							JSONObject jso = new JSONObject(rv);
							// Only a non-zero code replaces the raw reply with the server's info,
							// since only those codes are shown to the user.
							if (jso.getInt("code") != 0) {
								rv = jso.getString("info");
							}
							sendMsg(jso.getInt("code"));
						} catch (Exception e) {
							e.printStackTrace();
							// Any failure, from the request or from a reply without a code,
							// becomes -1 with the network error text.
							rv = getString(R.string.networkerror);
							sendMsg(-1);
						}
					}
				}
			};
			tr.start();
			break;

		default:
			break;
		}
	}

	@Override
	public void initControl() {
		// 获取输入控件对象和按钮控件对象
		et_picardno_piccard = (EditText) findViewById(R.id.et_picardno_piccard);
		et_picardpwd_piccard = (EditText) findViewById(R.id.et_picardpwd_piccard);
		btn_confirm_piccard = (Button) findViewById(R.id.btn_confirm_piccard);

		// 注册提交按钮事件监听器
		btn_confirm_piccard.setOnClickListener(this);
		handler = new MyHandler();
	}

	/** 自定义Handler内部类 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			switch (msg.what) {

			/** 充值成功 */
			case 0:
				rv = getString(R.string.paycardsuc);
				ToastUtil.show(PicCardPay.this, rv);
				finish();
				break;
			default:
				ToastUtil.show(PicCardPay.this, rv);
			}
			super.handleMessage(msg);
		}
	}
}
