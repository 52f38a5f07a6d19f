/*
 * Drives a verification-code button. Given a phone number, it disables itself and counts down once
 * a second while a second thread posts the number to the code endpoint. The worker threads only
 * set the shared secs and isstop fields and post codes to a handler that changes the button. Code
 * 0 shows the remaining seconds, 1 restores the button, 2 starts both threads, and 3 stops the
 * countdown and shows a network error.
 */
package com.mivotia.cyy.customer.controls;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReciprocalButton extends Button {

	private MyHandler handler = null;
	Thread tr = null;
	int secs;
	boolean isstop = false;

	String url;
	String tel;
	Context context;

	public ReciprocalButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		initRButton();
	}

	public ReciprocalButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initRButton();
	}

	public ReciprocalButton(Context context) {
		this(context, null);
	}

	/**
	 * The handler binds to the looper of the thread that constructs the view, so every button
	 * change happens on that thread.
	 */
	void initRButton() {
		handler = new MyHandler();

		url = this.getResources().getString(R.string.interfacebase) + "code";

	}

	void RButtonClick() {

		tr = new Thread() {
			public void run() {
				isstop = false;

				// For i from 59 to 1, secs is set to i, code 0 is sent, and the thread sleeps one
				// second. At i == 0 code 1 is sent, so a full run lasts about 59 seconds. If
				// isstop is set by code 3, the next pass sends code 1 and leaves the loop.
				for (int i = 59; i >= 0; i--) {

					if (isstop) {
						secs = 59;
						sendMsg(1);

						break;
					}

					if (i == 0) {
						secs = 59;
						sendMsg(1);

						break;
					} else {
						secs = i;

						sendMsg(0);
					}

					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		tr.start();

		Thread tr1 = new Thread() {
			boolean issuc = false;

			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("phone", tel);

				String returnv = "";
				try {
					returnv = RequestByHttpPost.doPost(params, url, null);
				} catch (Exception e) {
					secs = 59;
					sendMsg(3);

					return;
				}

				// A thrown exception or an empty reply sends code 3. A reply whose "code" is
				// non-zero, or that fails to parse, leaves issuc false and sends code 1.
				if (returnv.length() == 0) {
					secs = 59;
					sendMsg(3);
				} else {

					try {
						JSONObject json = new JSONObject(returnv);
						if (json.getInt("code") == 0)
							issuc = true;
						else
							issuc = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (!issuc) {
						secs = 59;
						sendMsg(1);

					}
				}
			}
		};
		tr1.start();

	}

	/**
	 * Ignores an empty tel. The context stored here is the one the code-3 toast uses, so this must
	 * have been called before a network error is handled.
	 */
	public void sendMsg(int flag, String tel, Context context) {
		if (tel.length() == 0)
			return;

		this.context = context;
		Message msg = new Message();
		msg.what = flag;

		Bundle bdl = new Bundle();
		bdl.putString("tel", tel);

		msg.setData(bdl);

		handler.sendMessage(msg);
	}

	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;

		handler.sendMessage(msg);
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					setEnabled(false);
					setBackgroundDrawable(getResources().getDrawable(
							R.drawable.yuanjiao_gray));
					setText(secs
							+ getResources()
									.getString(R.string.getvcodeagain));

					break;
				case 1:
					setEnabled(true);
					setBackgroundDrawable(getResources().getDrawable(
							R.drawable.yuanjiao));
					setText(getResources().getString(
							R.string.getvcode));

					break;
				case 2: {
					tel = msg.getData().getString("tel");
					RButtonClick();
				}

					break;
				case 3: {
					isstop = true;
					ToastUtil.show(context, context.getString(R.string.networkerror));
				}
					break;
				}

				super.handleMessage(msg);
			}
		}
	}
}
