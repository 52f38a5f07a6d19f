/*
 * Shows the wallet's expense and income records in two lists, one visible at a time.
 * bindAccountOut and bindAccountIn each post to getAccountDetail on a worker thread, with
 * tradeSign set to - or +, page 1 and up to 999 rows. Each hands the reply string itself to
 * MyHandler, tagging its code with ACOUTTAG or ACINTAG. The handler builds a fresh
 * AccountDetailAdapter for the matching list, shows that list and hides the other, and failures
 * are shown as toasts. Expenses load when the screen opens, and each tab tap restyles both tabs
 * and reloads that list from the server.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钱包收支信息
 *
 */
public class AccountDetail extends BaseSubmitActivity {

	TextView tv_accountout_accountdetail;
	TextView tv_accountin_accountdetail;
	ListView lv_accountout_accountdetail;
	ListView lv_accountin_accountdetail;
	/**
	 * Sent as request fields, so the screen only ever asks for a single first page of at most 999
	 * rows.
	 */
	int page = 1;
	int rows = 999;
	MyHandler handler;
	/**
	 * Holds whichever list arrived last, income or expense; each adapter gets its own reference
	 * when it is created.
	 */
	JSONArray jarr;

	/**
	 * These tags are added to the server code so the handler can tell which list a reply belongs
	 * to. Code 0 becomes 100 for income and 200 for expenses. Other codes, such as 1 becoming 101
	 * or 201, fall to default, which shows the server's info.
	 */
	final int ACINTAG = 100;
	final int ACOUTTAG = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.accountdetail,
				R.string.accountdetail);
		// Expenses are the list loaded first.
		bindAccountOut();
	}

	private void sendMsg(int flag) {
		// 我们定义一个Message实例。
		Message msg = new Message();
		// 对消息进行赋值
		msg.what = flag;
		// 调用Handler的sendMessage方法，把消息发送出去
		handler.sendMessage(msg);
	}

	/**
	 * 钱包支出数据绑定
	 */
	private void bindAccountOut() {
		// Creating the handler here gives the worker a target even if this runs before
		// initControl; a later call swaps in a new MyHandler, which handles replies the same way.
		handler = new MyHandler();
		Thread bnder = new Thread() {
			public void run() {
				String url = getResources().getString(R.string.interfacebase)
						+ "getAccountDetail";
				Map<String, String> params = new HashMap<String, String>();
				params.put("tradeSign", "-");
				params.put("page", "" + page);
				params.put("rows", "" + rows);
				try {
					// each request hands its own reply to the handler
					String rv = RequestByHttpPost.doPost(params, url,
							AccountDetail.this);
					// A reply without a numeric code throws here and is reported as -1 with the
					// network error text.
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
					}
					handler.obtainMessage(jso.getInt("code") + ACOUTTAG, rv).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
				}
			}
		};
		bnder.start();
	}

	/**
	 * 钱包收入数据绑定
	 */
	private void bindAccountIn() {
		// Unlike bindAccountOut, this does not create the handler, so it relies on one set by
		// initControl or bindAccountOut; it runs only from a tab tap.
		Thread bnder = new Thread() {
			public void run() {
				String url = getResources().getString(R.string.interfacebase)
						+ "getAccountDetail";
				Map<String, String> params = new HashMap<String, String>();
				params.put("tradeSign", "+");
				params.put("page", "" + page);
				params.put("rows", "" + rows);
				try {
					// each request hands its own reply to the handler
					String rv = RequestByHttpPost.doPost(params, url,
							AccountDetail.this);
					JSONObject jso = new JSONObject(rv);
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
					}
					handler.obtainMessage(jso.getInt("code") + ACINTAG, rv).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(-1, getString(R.string.networkerror)).sendToTarget();
				}
			}
		};
		bnder.start();

	}

	/** 注册按钮事件监听器 */
	public void onClick(View v) {
		switch (v.getId()) {
		/** 钱包支出按钮 */
		case R.id.tv_accountout_accountdetail:
			// The tapped tab gets a border drawable and white text, and the other goes transparent
			// with loginbutton text; the list itself changes only when the reply arrives.
			tv_accountout_accountdetail
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.border_ordertype_notcplt));
			tv_accountout_accountdetail.setTextColor(getResources().getColor(
					R.color.white));
			tv_accountin_accountdetail.setBackgroundColor(getResources()
					.getColor(R.color.transparent));
			tv_accountin_accountdetail.setTextColor(getResources().getColor(
					R.color.loginbutton));
			bindAccountOut();
			break;

		/** 钱包收入按钮 */
		case R.id.tv_accountin_accountdetail:
			tv_accountin_accountdetail
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.border_ordertype_cplt));
			tv_accountin_accountdetail.setTextColor(getResources().getColor(
					R.color.white));
			tv_accountout_accountdetail.setBackgroundColor(getResources()
					.getColor(R.color.transparent));
			tv_accountout_accountdetail.setTextColor(getResources().getColor(
					R.color.loginbutton));
			bindAccountIn();
			break;

		/** 返回按钮 */
		case R.id.tv_back:
			AccountDetail.this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initControl() {
		// 获取按钮  Id 和布局控件 id
		tv_accountout_accountdetail = (TextView) findViewById(R.id.tv_accountout_accountdetail);
		tv_accountin_accountdetail = (TextView) findViewById(R.id.tv_accountin_accountdetail);
		lv_accountout_accountdetail = (ListView) findViewById(R.id.lv_accountout_accountdetail);
		lv_accountin_accountdetail = (ListView) findViewById(R.id.lv_accountin_accountdetail);
		// 注册点击事件监听器
		tv_accountout_accountdetail.setOnClickListener(this);
		tv_accountin_accountdetail.setOnClickListener(this);
		handler = new MyHandler();
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case ACINTAG:
				try {
					// If data lacks accountDetailList or holds null there, the adapter is left as
					// it was but the list is still shown, so older rows may stay on screen.
					JSONObject json = new JSONObject((String) msg.obj);
					JSONObject jobj_adlist = json.getJSONObject("data");
					if (jobj_adlist.has("accountDetailList")
							&& !jobj_adlist.isNull("accountDetailList")) {
						jarr = json.getJSONObject("data").getJSONArray(
								"accountDetailList");
						AccountDetailAdapter pa = new AccountDetailAdapter(
								AccountDetail.this, jarr);
						lv_accountin_accountdetail.setAdapter(pa);
					}
					lv_accountin_accountdetail.setVisibility(View.VISIBLE);
					lv_accountout_accountdetail.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case ACOUTTAG:
				try {
					JSONObject json = new JSONObject((String) msg.obj);
					JSONObject jobj_adlist = json.getJSONObject("data");
					if (jobj_adlist.has("accountDetailList")
							&& !jobj_adlist.isNull("accountDetailList")) {
						jarr = json.getJSONObject("data").getJSONArray(
								"accountDetailList");
						AccountDetailAdapter pa = new AccountDetailAdapter(
								AccountDetail.this, jarr);
						lv_accountout_accountdetail.setAdapter(pa);
					}
					lv_accountout_accountdetail.setVisibility(View.VISIBLE);
					lv_accountin_accountdetail.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			// A failure: the message carries the server's info or the network error.
			case -1:
			default:
				ToastUtil.show(AccountDetail.this, (String) msg.obj);
				break;
			}
			super.handleMessage(msg);
		}
	}
}
