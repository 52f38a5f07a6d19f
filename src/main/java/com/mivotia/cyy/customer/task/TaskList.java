/*
 * Shows the current user's tasks and reloads them from the server each time the screen resumes.
 * initTaskList posts the customer id on a worker thread, keeps the reply or an error text in rv,
 * and sends the reply code to MyHandler. On success MyHandler builds a TaskListAdapter from
 * data.list; on failure it toasts rv.
 */
package com.mivotia.cyy.customer.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.PublicComm;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务列表
 */
public class TaskList extends BaseSubmitActivity {
	
	ListView lv_tasklist_tasklist;
	MyHandler handler;
	
	
	String rv;

	JSONArray jarr;
	
	@Override
	protected void onResume() {
		super.onResume();
		initTaskList();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.tasklist, R.string.tasklist);
	}
	
	/**
	 * Runs on every onResume, so returning to the screen fetches the list again. handler must
	 * already be set by initControl before this runs.
	 */
	private void initTaskList() {
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "taskList";
				Map< String, String> params = new HashMap< String, String>();
				params.put("customerId", PublicComm.appUserId+"");
				try {
					rv = RequestByHttpPost.doPost(params, url, TaskList.this);
					JSONObject jso = new JSONObject(rv);
					// On a non-zero code, rv is replaced by the server's info text, which case -1
					// below shows directly.
					if (jso.getInt("code") != 0) {
						rv = jso.getString("info");
					}
					sendMsg(jso.getInt("code"));
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.error);
					sendMsg(-1);
				}
			}
		};
		tr.start();
	}
	
	
	private void sendMsg(int flag)
	{
		Message msg = new Message();
		msg.what=flag;
		handler.sendMessage(msg);
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}



	@Override
	public void initControl() {
		lv_tasklist_tasklist = (ListView)findViewById(R.id.lv_tasklist_tasklist);
		handler = new MyHandler();
	}

	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){//如果线程没有停止
				switch (msg.what) {
				// A reply code of 200 also arrives here and starts another request.
				case 200:
					initTaskList();
					break;
				
				case 0:
					JSONObject json;
					try {
						json = new JSONObject(rv);
						jarr = json.getJSONObject("data").getJSONArray("list");
						TaskListAdapter pa = new TaskListAdapter(TaskList.this,jarr);
						lv_tasklist_tasklist.setAdapter(pa);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Non-zero codes other than -1 and 200 are dropped without a message.
				case -1:
					ToastUtil.show(TaskList.this, rv);
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	}
}
