/*
 * Shows the wallet. Each time the screen resumes, a worker thread posts the user's id to
 * getCustomerInfo, and MyHandler fills in the active and not-yet-activated balances from the
 * reply. The worker stores the raw reply or an error text in the shared field rv and sends only
 * the status code. The handler reads rv back: it parses it as JSON for code 0, ignores code 1 and
 * toasts it for any other code. The buttons open the order list, wallet recharge, card recharge,
 * pay password and wallet detail screens.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;
import com.mivotia.cyy.customer.pay.PicCardPay;
import com.mivotia.cyy.customer.task.TaskList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包信息
 *
 */
public class Account extends BaseSubmitActivity {

	Button btn_paycard_account;
	RelativeLayout rl_paypwd_account;
	RelativeLayout rl_detail_account;
	Button btn_accountin_account;
	/**
	 * Holds the full JSON reply when the code is 0, and otherwise an error or info text; the
	 * handler reads it after the message arrives.
	 */
	String rv;
	MyHandler handler;
	TextView tv_myaccount_account;
	TextView tv_notmyaccount_account;
	TextView tv_tasklist_account;

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the balances when the user comes back from the
		// screens this one opens.
		initAccount();
	}

	private void initAccount() {

		Thread tr = new Thread() {

			public void run() {
				String url = getResources().getString(R.string.interfacebase)
						+ "getCustomerInfo";
				Map<String, String> params = new HashMap<String, String>();
				params.put("customerId", "" + PublicComm.appUserId);
				try {
					rv = RequestByHttpPost.doPost(params, url, Account.this);
					// An empty reply is treated as an error before any JSON parsing.
					if (rv.length() == 0) {
						rv = getString(R.string.error);
						sendMsg(-1);
					} else {
						JSONObject jso = new JSONObject(rv);
						// A non-zero code swaps the reply for the server's info, which the handler
						// then shows.
						if (jso.getInt("code") != 0) {
							rv = jso.getString("info");
							sendMsg(jso.getInt("code"));
						} else {
							sendMsg(jso.getInt("code"));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.error);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}

	private void sendMsg(int flag) {
		// 我们定义一个Message实例。
		Message msg = new Message();
		// 对消息进行赋值
		msg.what = flag;
		// 调用Handler的sendMessage方法，把消息发送出去
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.account, R.string.account);
	}

	/** 注册按钮事件监听器 */
	public void onClick(View v) {
		switch (v.getId()) {

		/** 订单信息 */
		case R.id.tv_tasklist_account:
			Intent it_tasklist = new Intent(Account.this, TaskList.class);
			startActivity(it_tasklist);
			break;
		/** 钱包充值按钮 */
		case R.id.btn_accountin_account:
			Intent it_accountin = new Intent(Account.this, AccountIn.class);
			startActivity(it_accountin);
			break;

		/** 卡充值按钮 */
		case R.id.btn_paycard_account:
			Intent it_piccardpay = new Intent(Account.this, PicCardPay.class);
			startActivity(it_piccardpay);
			break;

		/** 钱包密码按钮 */
		case R.id.rl_paypwd_account:
			Intent it_paypwd = new Intent(Account.this, PayPassword.class);
			startActivity(it_paypwd);
			break;

		/** 钱包详情按钮 */
		case R.id.rl_detail_account:
			Intent it_detail = new Intent(Account.this, AccountDetail.class);
			startActivity(it_detail);
			break;

		/** 返回按钮 */
		case R.id.tv_back:
			Account.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initControl() {
		// 获取按钮控件对象
		btn_paycard_account = (Button) findViewById(R.id.btn_paycard_account);
		rl_paypwd_account = (RelativeLayout) findViewById(R.id.rl_paypwd_account);
		rl_detail_account = (RelativeLayout) findViewById(R.id.rl_detail_account);
		btn_accountin_account = (Button) findViewById(R.id.btn_accountin_account);

		tv_myaccount_account = (TextView) findViewById(R.id.tv_myaccount_account);
		tv_notmyaccount_account = (TextView) findViewById(R.id.tv_notmyaccount_account);
		tv_tasklist_account = (TextView) findViewById(R.id.tv_tasklist_account);

		// 注册按钮事件监听器
		btn_paycard_account.setOnClickListener(this);
		rl_paypwd_account.setOnClickListener(this);
		rl_detail_account.setOnClickListener(this);
		btn_accountin_account.setOnClickListener(this);
		tv_tasklist_account.setOnClickListener(this);
		// The handler is created here, so initAccount, which sends through it, relies on
		// initControl having run first.
		handler = new MyHandler();
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			// The reply is parsed again here because only the code crossed the thread; balance and
			// notActivationBalance come from its data object.
			case 0:

				try {
					JSONObject jobj = new JSONObject(rv);
					JSONObject json = jobj.getJSONObject("data");
					double balance = json.getDouble("balance");
					double notActivationBalance = json
							.getDouble("notActivationBalance");
					tv_myaccount_account.setText(PublicComm
							.getCompleteMoneyString(balance, Account.this));
					tv_notmyaccount_account.setText(PublicComm
							.getCompleteMoneyString(notActivationBalance,
									Account.this));

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			// Code 1 is ignored: the balances keep their previous text and nothing is shown.
			case 1:
				break;
			default:
				ToastUtil.show(Account.this, rv);
				break;
			}
			super.handleMessage(msg);
		}
	}
}
