/*
 * Collects free-text feedback and posts it to the server's feedback endpoint. A click on the
 * submit button starts a worker thread that checks the text, sends the request and stores the
 * message to show in the shared field rv. It then passes the response code to MyHandler, which
 * closes the screen with a success toast on code 0 and otherwise shows rv. rv must be written
 * before sendMsg, because the handler only reads it.
 */
package com.mivotia.cyy.customer.personalcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Feedback extends BaseSubmitActivity {
	Button btn_feedback;
	EditText et_feedback;
	String rv;
	MyHandler handler;
	Thread tr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.feedback, R.string.yijia);
	}

	// 发送消息
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback:
			tr = new Thread() {
				@Override
				public void run() {
					// The text is read on the worker thread, and an empty field never reaches the
					// network but is reported as -1.
					if(et_feedback.getText().length() == 0){
						rv = getString(R.string.feedbackfeild);
						sendMsg(-1);
					}else{
						String url = getResources().getString(R.string.interfacebase) + "feedback";
						Map<String,String> params = new HashMap<String,String>();
						params.put("userType", "customer");
						params.put("userName", PublicComm.nickName);
						params.put("content", et_feedback.getText().toString());
						params.put("appVersion", PublicComm.getVersion(Feedback.this));
						try {
							rv = RequestByHttpPost.doPost(params, url,Feedback.this);
							JSONObject jso = new JSONObject(rv);
							// Only code -1 swaps in the server's info text. Any other non-zero
							// code leaves rv as the raw response body, which the handler shows as
							// it is.
							if(jso.getInt("code") == -1){
								rv = jso.getString("info");
							}
							sendMsg(jso.getInt("code"));
						} catch (Exception e) {
							e.printStackTrace();
							rv = getString(R.string.networkerror);
							sendMsg(-1);
						}
					}
				}
			};
			tr.start();
			break;
		case R.id.tv_back:
			finish();
			break;
		}

	}

	@Override
	public void initControl() {
		et_feedback = (EditText) findViewById(R.id.et_feedback);
		PublicComm.setValTextET(et_feedback, 260);
		btn_feedback = (Button) findViewById(R.id.btn_feedback);
		btn_feedback.setOnClickListener(this);
		handler = new MyHandler();
	}

	// 定义一个Handler,用于接受消息,并更新UI
	class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					rv = getString(R.string.feedbacksuccess);
					ToastUtil.show(Feedback.this, rv);
					finish();
					break;
					default:
						ToastUtil.show(Feedback.this, rv);
						break;
				}
				super.handleMessage(msg);
			}
		}
	}
	
}
