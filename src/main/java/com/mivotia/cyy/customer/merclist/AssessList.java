/*
 * Shows every comment for one merchant. A worker thread posts the merchant id, page and row count
 * to the comment-list endpoint. MyHandler, on the thread that built it, turns the reply into an
 * AssessListAdapter for the list. The shared rv field carries either the raw reply or the text to
 * toast, and the message code says which it is. The merchant id and header score come from the
 * launching intent in initControl, which must run before initAssessList.
 */
package com.mivotia.cyy.customer.merclist;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.RatingBar;

import com.mivotia.cyy.customer.R;
import com.mivotia.cyy.customer.common.BaseSubmitActivity;
import com.mivotia.cyy.customer.common.RequestByHttpPost;
import com.mivotia.cyy.customer.common.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssessList extends BaseSubmitActivity {
	
	/** 评论列表 */
	ListView lv_assesslist_assesslist; 
	
	/** 数据信息  */
	String rv;  
	
	/** 评论详情 */
	JSONArray jarr;
	
	MyHandler handler;
	
	/** 第几页 */
	int page = 1;
	/**  每页多少条数据 */
	int rows = 999;
	
	/**
	 * Read from the intent; it is -1 when the extra is absent and is still sent as "-1".
	 */
	int merchantId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.assesslist,R.string.assesslist);
		
		initAssessList();
	}

	/**
	 * 初始化评论列表
	 */
	private void initAssessList() {
		// Clears the old list before reloading, so lv_assesslist_assesslist must already be set by
		// initControl.
		lv_assesslist_assesslist.setAdapter(null);
		Thread tr = new Thread(){
			@Override
			public void run() {
				String url = getResources().getString(R.string.interfacebase) + "merchantCommentList";
				Map<String,String> params = new HashMap<String,String>();
				params.put("merchantId", merchantId+"");
				params.put("page", page+"");
				params.put("rows", rows+"");
				try {
					// rv is written here on the worker thread and parsed again by the handler on
					// the main thread. On a refusal it becomes the server's info; if the request or
					// parse throws, -1 is sent with the error text.
					rv = RequestByHttpPost.doPost(params, url, AssessList.this);
					JSONObject jso = new JSONObject(rv);
					int flag = jso.getInt("code");
					if(flag != 0){
						rv = jso.getString("info");
					}
					sendMsg(flag);
				} catch (Exception e) {
					e.printStackTrace();
					rv = getString(R.string.error);
					sendMsg(-1);
				} 
			}
		};
		tr.start(); 
	}

	/**
	 * handler must exist before this runs; what carries the server code, 0 meaning success.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	@Override
	public void initControl() {
		lv_assesslist_assesslist = (ListView) this.findViewById(R.id.lv_assesslist_assesslist);
		ratingbar_assesslist = (RatingBar) this.findViewById(R.id.ratingbar_assesslist);
		
		// Defaults to 5 when the caller passed no score.
		merchantScore = getIntent().getFloatExtra("merchantScore", 5);
		ratingbar_assesslist.setRating(merchantScore);
		
		// Built with no looper argument, so it binds to the thread that runs initControl, and
		// handleMessage runs there.
		handler = new MyHandler();
		merchantId = getIntent().getIntExtra("merchantId", -1);
	}
	
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()){
				switch (msg.what) {
				case 0:

					try{
						// On code 0, rv still holds the whole reply: data.list gives the rows and
						// data.domain the image host prefix. A missing key is only logged, and the
						// list stays empty.
						JSONObject jso = new JSONObject(rv);
						JSONObject dataobj = jso.getJSONObject("data");
						jarr = dataobj.getJSONArray("list");
						String domain = dataobj.getString("domain");
						AssessListAdapter aad = new AssessListAdapter(AssessList.this,jarr,domain);
						lv_assesslist_assesslist.setAdapter(aad);
					}catch(JSONException e){
						e.printStackTrace();
					}
					break;
					
				default:
					// Any nonzero code toasts the server's info, or the error text.
					ToastUtil.show(AssessList.this, rv);
					break;
				}
				
				super.handleMessage(msg);
			}
		}
	}
	
	Float merchantScore;
	RatingBar ratingbar_assesslist;
}
